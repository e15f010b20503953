// Stand-in for PurchaseHistoryRecord of Google Play Billing (com.android.billingclient:billing), an outside SDK that can't be had here.
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {
    private final String sku;

    PurchaseHistoryRecord(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
