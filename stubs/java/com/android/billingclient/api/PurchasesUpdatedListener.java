// Stand-in for PurchasesUpdatedListener of Google Play Billing (com.android.billingclient:billing), an outside SDK that can't be had here.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
