// Stand-in for ConsumeResponseListener of Google Play Billing (com.android.billingclient:billing), an outside SDK that can't be had here.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
