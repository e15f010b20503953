// Stand-in for AcknowledgePurchaseResponseListener of Google Play Billing (com.android.billingclient:billing), an outside SDK that can't be had here.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
