/*
 * Wraps an in-app product identifier, lowercasing the given name before handing it to the base
 * class as a product type, and exposes one shared instance, REMOVE_ADS.
 */
package app.play_store;

import java.io.Serializable;

public final class Sku extends billing.iab.Sku implements Serializable {

    private static final String DEVELOPER_PAYLOAD_SEPARATOR = ":";

    public final static Sku REMOVE_ADS = new Sku("remove_ads");

    private final static long serialVersionUID = 0;

    public Sku(String sku) {
        super(sku.toLowerCase(), Type.PRODUCT);
    }

    @Override
    public boolean verify_developer_payload(String devPayload) {
        return true;
    }

}
