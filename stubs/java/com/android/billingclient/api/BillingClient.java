// Stand-in for BillingClient of Google Play Billing (com.android.billingclient:billing), an outside SDK that can't be had here.
// It connects and finds every SKU asked for, but owns nothing and lets no purchase go through: launchBillingFlow
// ends with USER_CANCELED to the purchases listener. Only test code may make an SKU owned, through PURCHASED_SKUS.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BillingClient {
    /**
     * Test-only hook: the SKU ids the account owns. Empty; main code never adds to it, only a test may.
     */
    public static final Set<String> PURCHASED_SKUS = Collections.synchronizedSet(new HashSet<>());

    private static final String TOKEN_PREFIX = "stand-in-token:";

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always answers OK; unlike Play Billing, connecting never fails and
     * onBillingServiceDisconnected is never called.
     */
    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus)
            details.add(new SkuDetails(sku, params.type));
        handler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    /**
     * The activity is ignored and no purchase screen is shown, unlike Play Billing.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (PURCHASED_SKUS.contains(params.skuDetails.getSku()))
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "No purchase can be made here."), null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (String sku : owned())
            records.add(new PurchaseHistoryRecord(sku));
        handler.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""), records));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        final List<Purchase> purchases = new ArrayList<>();
        for (String sku : owned())
            purchases.add(new Purchase(sku, TOKEN_PREFIX + sku));
        return new Purchase.PurchasesResult(BillingResponseCode.OK, purchases);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        final boolean owned = PURCHASED_SKUS.remove(skuOf(params.purchaseToken));
        handler.post(() -> listener.onConsumeResponse(
                new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""),
                params.purchaseToken));
    }

    /**
     * Nothing is recorded: an owned SKU answers OK, any other ITEM_NOT_OWNED.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        final boolean owned = PURCHASED_SKUS.contains(skuOf(params.purchaseToken));
        handler.post(() -> listener.onAcknowledgePurchaseResponse(
                new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "")));
    }

    private static List<String> owned() {
        synchronized (PURCHASED_SKUS) {
            return new ArrayList<>(PURCHASED_SKUS);
        }
    }

    private static String skuOf(String token) {
        return (token != null && token.startsWith(TOKEN_PREFIX)) ? token.substring(TOKEN_PREFIX.length()) : null;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Play Billing's build() throws when no purchases listener was set or pending purchases
         * were not enabled; this stub builds either way.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {}
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }
}
