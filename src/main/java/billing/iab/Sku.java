/*
 * Serializable description of one store item, passed to IabActivity as its EXTRA_SKU extra: an id,
 * plus a Type whose dick_type() gives the billing library's SKU type string.
 */
package billing.iab;

import com.android.billingclient.api.BillingClient;

import java.io.Serializable;

public class Sku
    implements Serializable
{
  /**
   * A fixed serial version keeps serialized Sku extras readable when this class is rebuilt.
   */
  private static final long serialVersionUID = 0L;

  public enum Type
  {
    PRODUCT,        // in-app item
    SUBSCRIPTION;   // subscription item

    public String dick_type()
    {
      switch( this ) {
        case PRODUCT:
          return BillingClient.SkuType.INAPP;
        case SUBSCRIPTION:
          return BillingClient.SkuType.SUBS;
        default:
          return null;
      }
    }
  }

  public final String id;
  public final Type type;

  public Sku(String id, Type type) {
    this.id = id;
    this.type = type;
  }

  public String generate_developer_payload() {
    return null;
  }

  public boolean verify_developer_payload(String developer_payload) {
    return false;
  }
}
