/*
 * Runs one Play Billing operation chosen by the intent action (buy, check ownership of, or consume
 * a single SKU) and reports the outcome through setResult() before finishing. onCreate validates
 * the intent and starts a background clock check, and the billing connection starts only if the
 * device clock is within a day of a server's HTTP Date header. From there control passes through a
 * chain of callbacks: setup, a SKU details query, then either the purchase flow or a purchase
 * history lookup followed by an ownership check or a consumption. The stage listeners catch any
 * throwable, log it and finish with RESULT_ERROR, or RESULT_TIME_VERIFICATION_FAILED for the clock
 * check.
 */
package billing.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class IabActivity
    extends Activity
{
  /**
   * Prefix shared by the actions, extras and log lines, so their names stay unique to this
   * activity.
   */
  private static final String ID = "d:iab:0.2.0:IabActivity";
  public static final String ACTION_PURCHASE_ITEM    = ID + ".PURCHASE_ITEM";
  public static final String ACTION_VERIFY_PURCHASE  = ID + ".VERIFY_PURCHASE";
  public static final String ACTION_CONSUME_PURCHASE = ID + ".CONSUME_PURCHASE";
  public static final String EXTRA_OLD_PURCHASE_TIME = ID + ".OLD_PURCHASE_TIME";
  public static final String EXTRA_SKU               = ID + ".SKU";
  /**
   * Result codes start at RESULT_FIRST_USER (1), so they run from 1 to 10 and do not collide with
   * RESULT_OK (-1) or RESULT_CANCELED (0).
   */
  public static final int RESULT_NONE       = Activity.RESULT_FIRST_USER;
  public static final int RESULT_NOT_FOUND  = Activity.RESULT_FIRST_USER + 1;
  public static final int RESULT_EXISTED    = Activity.RESULT_FIRST_USER + 2;
  public static final int RESULT_ERROR      = Activity.RESULT_FIRST_USER + 3;
  public static final int RESULT_DEV_PAYLOAD_VERIFICATION_FAILED = Activity.RESULT_FIRST_USER + 4;
  public static final int RESULT_TIME_VERIFICATION_FAILED        = Activity.RESULT_FIRST_USER + 5;
  public static final int RESULT_UNKNOWN_ACTION      = Activity.RESULT_FIRST_USER + 6;
  public static final int RESULT_MISSING_ACTION      = Activity.RESULT_FIRST_USER + 7;
  public static final int RESULT_MISSING_SKU         = Activity.RESULT_FIRST_USER + 8;
  public static final int RESULT_SKU_NOT_AVAILABLE   = Activity.RESULT_FIRST_USER + 9;
  public static final String EXTRA_TIME_VERIFICATION_SERVER = ID + ".TIME_VERIFICATION_SERVER";
  /**
   * Default clock-check URL, read once when the class loads from the app.time_server system
   * property; an intent carrying EXTRA_TIME_VERIFICATION_SERVER overrides it for that launch.
   */
  private static final String TIME_VERIFICATION_SERVER = System.getProperty("app.time_server", "https://wikipedia.org");

  private Sku sku;
  private ArrayList<Sku> skuList;

  /**
   * Logs a callback's response code and debug message under one tag, so each step of the chain can
   * be traced.
   */
  private static void log_billing_result(String where, BillingResult r)
  {
    Log.i("d:iab:0.2.0", ID + "::" + where + "() -> response_code=" + r.getResponseCode()
        + ", debug-msg=" + r.getDebugMessage());
  }

  /**
   * Receives the outcome of launchBillingFlow. Only a list with exactly one purchase counts: on
   * OK, a null list, an empty list or several purchases all yield RESULT_ERROR.
   */
  private final PurchasesUpdatedListener purchases_updated_listener = (billingResult, purchases) -> {
    final int response_code = billingResult.getResponseCode();
    log_billing_result("onPurchasesUpdated", billingResult);
    Log.i("d:iab:0.2.0", ID + "::onPurchasesUpdated() -> response-code=" + response_code
        + ", count=" + ((purchases != null) ? purchases.size() : -1));
    try {
      switch( response_code ) {
        case BillingResponseCode.OK:
          {
            final Purchase purchase;
            if( purchases != null && purchases.size() == 1 )
              purchase = purchases.get(0);
            else
              purchase = null;
            if( purchase != null ) {
              // Acknowledgement is fired and not awaited. Its result is only logged, and the
              // activity finishes a few lines below regardless, so an acknowledge failure never
              // changes the reported result.
              if( !purchase.isAcknowledged() ) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                  .setPurchaseToken(purchase.getPurchaseToken())
                  .build();
                this.billing_client.acknowledgePurchase(params, result -> {
                  log_billing_result("onAcknowledgePurchaseResponse", result);
                });
              }
              // Because PENDING maps to RESULT_OK too, a caller that receives OK cannot tell a
              // completed payment from one still awaiting completion.
              switch( purchase.getPurchaseState() ) {
              case Purchase.PurchaseState.PURCHASED:
              case Purchase.PurchaseState.PENDING:
                // considered as success
                setResult(RESULT_OK);
                break;
              case Purchase.PurchaseState.UNSPECIFIED_STATE:
              default:
                // considered as failed
                setResult(RESULT_ERROR);
                break;
              }
            } else {
              setResult(RESULT_ERROR);
            }
            finish();
          }
          break;
        case BillingResponseCode.USER_CANCELED:
          setResult(RESULT_CANCELED);
          finish();
          break;
        case BillingResponseCode.SERVICE_TIMEOUT:
        case BillingResponseCode.ERROR:
        case BillingResponseCode.SERVICE_DISCONNECTED:
        case BillingResponseCode.SERVICE_UNAVAILABLE:
        case BillingResponseCode.BILLING_UNAVAILABLE:
        case BillingResponseCode.DEVELOPER_ERROR:
        case BillingResponseCode.FEATURE_NOT_SUPPORTED:
        case BillingResponseCode.ITEM_NOT_OWNED:
          setResult(RESULT_ERROR);
          finish();
          break;
        // ITEM_UNAVAILABLE and ITEM_ALREADY_OWNED get their own codes, so a caller can tell a
        // missing product or an existing entitlement apart from a generic error.
        case BillingResponseCode.ITEM_UNAVAILABLE:
          setResult(RESULT_SKU_NOT_AVAILABLE);
          finish();
          break;
        case BillingResponseCode.ITEM_ALREADY_OWNED:
          setResult(RESULT_EXISTED);
          finish();
          break;
      }
    } catch( Throwable e ) {
      Log.e("d:iab:0.2.0", e.getMessage(), e);
      setResult(RESULT_ERROR);
      finish();
    }
  };

  private BillingClient billing_client;

  /**
   * First callback in the chain, triggered by startConnection from the clock check. A setup result
   * other than OK is turned into an exception, so the shared catch reports RESULT_ERROR.
   */
  private final BillingClientStateListener billing_client_state_listener = new BillingClientStateListener() {
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
      log_billing_result("onBillingSetupFinished", billingResult);
      try {
        if( billingResult.getResponseCode() != BillingResponseCode.OK )
          throw new RuntimeException("Failed to setup");
        // Details are fetched for every action, not only purchases, because the verify and consume
        // paths take the SKU type from the returned details.
        SkuDetailsParams params = make_sku_details_params();
        if( params != null )
          billing_client.querySkuDetailsAsync(params, sku_details_response_listener);
      } catch( Throwable e ) {
        Log.e("d:iab:0.2.0", e.getMessage(), e);
        setResult(RESULT_ERROR);
        finish();
      }
    }

    // A dropped connection is not retried; the operation ends with RESULT_ERROR.
    @Override
    public void onBillingServiceDisconnected() {
      Log.i("d:iab:0.2.0", ID + "::onBillingServiceDisconnected()");
      setResult(RESULT_ERROR);
      finish();
    }
  };

  /**
   * Handles the details for the single requested SKU and branches on the intent action. An empty
   * details list makes get(0) throw, and a null list fails the same way, so both end in
   * RESULT_ERROR through the catch.
   */
  private final SkuDetailsResponseListener sku_details_response_listener = (billingResult, skuDetailsList) -> {
    log_billing_result("onSkuDetailsResponse", billingResult);
    try {
      if( billingResult.getResponseCode() != BillingResponseCode.OK )
        throw new RuntimeException("Failed querying SKU list");
      switch( getIntent().getAction() ) {
        case ACTION_PURCHASE_ITEM:
          {
            BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetailsList.get(0))
                .build();
            BillingResult r = billing_client.launchBillingFlow(IabActivity.this, params);
            log_billing_result("launchBillingFlow", r);
            // Any response code not listed falls to the default branch and is thrown, so the catch
            // reports RESULT_ERROR.
            switch( r.getResponseCode() ) {
              case BillingResponseCode.OK:
                // the outcome arrives through purchases_updated_listener
                break;
              case BillingResponseCode.ITEM_UNAVAILABLE:
                setResult(RESULT_SKU_NOT_AVAILABLE);
                finish();
                break;
              case BillingResponseCode.ITEM_ALREADY_OWNED:
                setResult(RESULT_EXISTED);
                finish();
                break;
              case BillingResponseCode.USER_CANCELED:
                setResult(RESULT_CANCELED);
                finish();
                break;
              default:
                throw new RuntimeException("Unknown response: " + r);
            }
          }
          break;
        // Verify and consume both start from the purchase history for the SKU's type, which is
        // taken from the fetched details.
        case ACTION_VERIFY_PURCHASE:
        case ACTION_CONSUME_PURCHASE:
          billing_client.queryPurchaseHistoryAsync(
              skuDetailsList.get(0).getType(),
              this.purchase_history_response_listener);
          break;
        default:
          setResult(RESULT_UNKNOWN_ACTION);
          finish();
          break;
      }
    } catch( Throwable e ) {
      Log.e("d:iab:0.2.0", e.getMessage(), e);
      setResult(RESULT_ERROR);
      finish();
    }
  };

  /**
   * Decides verify and consume. The history must hold exactly one record whose SKU matches the
   * requested id. Zero records, several records or a different SKU all fall through to the "SKU
   * not found" throw and RESULT_ERROR.
   */
  private final PurchaseHistoryResponseListener purchase_history_response_listener = (billingResult, records) -> {
    log_billing_result("onPurchaseHistoryResponse", billingResult);
    try {
      if( billingResult.getResponseCode() != BillingResponseCode.OK )
        throw new RuntimeException("Unknown response: " + billingResult);
      Sku sku = get_sku();
      if( records != null && records.size() == 1 && TextUtils.equals(records.get(0).getSku(), sku.id) ) {
        // queryPurchases returns the owned purchases of that type directly rather than through a
        // listener. The history check only gates entry here; ownership is judged from this list.
        Purchase.PurchasesResult r = billing_client.queryPurchases(sku.type.dick_type());
        switch( getIntent().getAction() ) {
          case ACTION_VERIFY_PURCHASE:
            if( r != null && r.getResponseCode() == BillingResponseCode.OK ) {
              final List<Purchase> l = r.getPurchasesList();
              if( l != null ) {
                for( Purchase p : l )
                  if( TextUtils.equals(p.getSku(), sku.id) ) {
                    setResult(RESULT_OK);
                    finish();
                    return;
                  }
              }
            }
            // Leaving the switch without a match reaches the "SKU not found" throw, so verifying
            // an unowned SKU ends with RESULT_ERROR.
            break;
          case ACTION_CONSUME_PURCHASE:
            if( r != null && r.getResponseCode() == BillingResponseCode.OK ) {
              List<Purchase> l = r.getPurchasesList();
              if( l != null ) {
                for( Purchase p : l )
                  if( TextUtils.equals(p.getSku(), sku.id) ) {
                    // A missing extra defaults to 0. Purchase times are not below 0, so with no
                    // old purchase time the check below fails and consume reports RESULT_ERROR.
                    long pt = getIntent().getLongExtra(EXTRA_OLD_PURCHASE_TIME, 0L);
                    // Only a purchase made strictly before the caller's time is consumed. For
                    // example, with an old time of 5000, a purchase time of 4000 is consumed,
                    // while 5000 or 6000 yields RESULT_ERROR.
                    if( p.getPurchaseTime() < pt ) {
                      ConsumeParams ps = ConsumeParams.newBuilder()
                          .setPurchaseToken(p.getPurchaseToken())
                          .build();
                      billing_client.consumeAsync(ps, this.consume_response_listener);
                    } else {
                      setResult(RESULT_ERROR);
                      finish();
                    }
                    return;
                  }
              }
            }
            // Consuming when no owned purchase matches counts as already done and reports
            // RESULT_OK.
            setResult(RESULT_OK);
            finish();
            return;
          default:
            throw new RuntimeException("Internal error");
        }
      }
      throw new RuntimeException("SKU not found");
    } catch( Throwable e ) {
      Log.e("d:iab:0.2.0", e.getMessage(), e);
      setResult(RESULT_ERROR);
      finish();
    }
  };

  /**
   * Final step of consume. ITEM_NOT_OWNED is treated like OK, since in either case the SKU is no
   * longer held.
   */
  private final ConsumeResponseListener consume_response_listener = (billingResult, purchaseToken) -> {
    log_billing_result("onConsumeResponse", billingResult);
    try {
      switch( billingResult.getResponseCode() ) {
        case BillingResponseCode.OK:
        case BillingResponseCode.ITEM_NOT_OWNED:
          setResult(RESULT_OK);
          finish();
          return;
        default:
          throw new RuntimeException("Unknown response: " + billingResult);
      }
    } catch( Throwable e ) {
      Log.e("d:iab:0.2.0", e.getMessage(), e);
      setResult(RESULT_ERROR);
      finish();
    }
  };

  /**
   * Runs on a background thread because it does network I/O. It sends a HEAD request and reads the
   * server's Date header, and only if that passes does it start the billing connection.
   */
  private final Runnable time_veririer = () -> {
    try {
      String u = getIntent().hasExtra(EXTRA_TIME_VERIFICATION_SERVER)
        ? getIntent().getStringExtra(EXTRA_TIME_VERIFICATION_SERVER)
        : TIME_VERIFICATION_SERVER;
      final HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
      // A 30-second limit applies to both connecting and reading, so a silent server ends in
      // RESULT_TIME_VERIFICATION_FAILED instead of leaving the thread hanging.
      int timeout = 30000;
      c.setConnectTimeout(timeout);
      c.setReadTimeout(timeout);
      c.setRequestMethod("HEAD");
      try {
        c.connect();
        // getDate() returns 0 when the response has no Date header. That puts local time far
        // outside the one-day window, so the check fails.
        final long server_time = c.getDate();
        final long local_time = System.currentTimeMillis();
        Log.i("d:iab:0.2.0", ID + " >> server date: " + new Date(server_time)
            + " | local date: " + new Date(local_time));
        // The allowed skew is 86,400,000 ms in either direction. A clock 86,400,001 ms ahead of or
        // behind the server throws, while exactly 86,400,000 ms passes.
        if( Math.abs(local_time - server_time) > 86400000L /* 1 day */ )
          throw new RuntimeException("Failed verifying server time");
        // startConnection is posted to the UI thread, which is still running onCreate when this
        // thread starts. The posted block therefore runs only after onCreate returns, so the
        // billing_client assignment there comes first.
        runOnUiThread(() -> {
          billing_client.startConnection(billing_client_state_listener);
        });
      } finally {
        c.disconnect();
      }
    } catch( Throwable e ) {
      Log.e("d:iab:0.2.0", e.getMessage(), e);
      setResult(RESULT_TIME_VERIFICATION_FAILED);
      finish();
    }
  };

  /**
   * Rejects a missing or unknown action, and a missing or non-Sku EXTRA_SKU, before any work, each
   * with its own result code. It then starts the clock check and builds the billing client.
   */
  @Override
  protected void onCreate(Bundle savedInstance_state)
  {
    super.onCreate(savedInstance_state);
    if( TextUtils.isEmpty(getIntent().getAction()) ) {
      // you must specify some action in intent
      setResult(RESULT_MISSING_ACTION);
      finish();
      return;
    }
    switch( getIntent().getAction() ) {
      case ACTION_PURCHASE_ITEM:
      case ACTION_VERIFY_PURCHASE:
      case ACTION_CONSUME_PURCHASE:
        break;
      default:
        setResult(RESULT_UNKNOWN_ACTION);
        finish();
        return;
    }
    // instanceof is false for null, so this covers both an absent extra and one of another type,
    // and it lets get_sku cast later without a check.
    if( !(
        (getIntent().getSerializableExtra(EXTRA_SKU) instanceof Sku)
        )
    ) {
      // you must specify the SKU in intent
      setResult(RESULT_MISSING_SKU);
      finish();
      return;
    }
    // The thread is started before billing_client is built; the posting in time_veririer keeps the
    // connection from starting before the client exists.
    new Thread(time_veririer).start();
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
      setFinishOnTouchOutside(false);
    setContentView(R.layout.iab_ca6d0d5f__activity__iab);
    setResult(RESULT_CANCELED);   // assume resulted in failure, since the initialization is
                                  // to be done asynchronously
    try {
      // enablePendingPurchases lets purchases in the PENDING state be delivered, and
      // purchases_updated_listener reports those as success.
      billing_client = BillingClient.newBuilder(this)
        .enablePendingPurchases()
        .setListener(purchases_updated_listener)
        .build();
    } catch( Throwable e ) {
      Log.e("d:iab:0.2.0", e.getMessage(), e);
      setResult(RESULT_ERROR);
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Reads the SKU back from the intent on each call instead of storing it; onCreate has already
   * ensured the extra is a Sku.
   */
  private Sku get_sku() {
    return (Sku) getIntent().getSerializableExtra(EXTRA_SKU);
  }

  /**
   * Builds a details query for exactly one SKU id, typed through the SKU's Type mapping.
   */
  private SkuDetailsParams make_sku_details_params() {
    final Sku sku = get_sku();
    List<String> skuList = new ArrayList<>(1);
    skuList.add(sku.id);
    SkuDetailsParams.Builder b = SkuDetailsParams.newBuilder();
    b.setSkusList(skuList).setType(sku.type.dick_type());
    return b.build();
  }
}
