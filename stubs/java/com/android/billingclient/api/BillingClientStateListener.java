// Stand-in for BillingClientStateListener of Google Play Billing (com.android.billingclient:billing), an outside SDK that can't be had here.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
