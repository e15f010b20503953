// Stand-in for Purchase of Google Play Billing (com.android.billingclient:billing), an outside SDK that can't be had here.
// Made only for SKUs the account owns (see BillingClient.PURCHASED_SKUS).
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final String sku;
    private final String purchaseToken;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        // Never PENDING here, unlike a real purchase awaiting payment.
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        // Always true here; Play Billing reports false until the purchase is acknowledged.
        return true;
    }

    /** Unknown here: 0. */
    public long getPurchaseTime() {
        return 0L;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {}
    }

    public static final class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
