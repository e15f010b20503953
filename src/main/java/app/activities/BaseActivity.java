/*
 * Shared base for the app's activities. Before the base onCreate it applies the saved night mode
 * and a toolbar default. If the layout has a player control, it starts that control. Otherwise, on
 * a fresh MainActivity, it asks AdMob for consent info and shows a consent form when the status is
 * unknown. It also offers back presses to nested Fad7 fragments and runs the ad-removal purchase
 * through IabActivity, handling its result. It listens for Gi3 broadcasts that ask for a rating
 * dialog or a quiz interstitial.
 */
package app.activities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.App;
import app.R;
import app.fragments.RatingFragment;
import app.kit.AppSettings;
import app.kit.Theme;
import app.play_store.Sku;
import app.widgets.PlayerCtrl;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import app.ads2.AdMob;
import d.fad7.ActivityWithFragments;
import d.fad7.Fad7;
import d.gi3.Gi3;
import billing.iab.IabActivity;
import d.res.UiTimer;
import d.res.Views;
import d.wls.ToastsService;

import dl.ad_settings.AdPlace;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

abstract
public
class BaseActivity
	extends ActivityWithFragments
{
	public static final int FIRST_REQUEST_CODE = 198;
	private static final String ID = "BaseActivity";
	/**
	 * Request code for the purchase started in start_ad_removal_process and matched in
	 * onActivityResult.
	 */
	private static final int REQ__AD_REMOVAL = 100;
	
	
	
	private PlayerCtrl player_ctrl;
	private View container__player_control;
	
	private final UiTimer ui_timer = UiTimer.loop(() -> {});
	
	
	
	@Override
	protected
	void onCreate(Bundle savedInstanceState)
	{
		// A toolbar setting already in the intent is kept; the default is applied only when none
		// was given.
		if (!getIntent().hasExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR)) {
			assignIntentBuilder().setUseToolbarAsActionBar();
		}
		// Night mode is set before super.onCreate so the first inflation already uses it.
		fk_night_mode();
		
		super.onCreate(savedInstanceState);
		
		container__player_control = Views.findById(this, R.id.container__player_control);
		player_ctrl = PlayerCtrl.find(container__player_control);
		// The consent check is reached only with no player control and only on first creation, not
		// on restore.
		if (player_ctrl != null) {
			player_ctrl.start_watching_player();
		} else if (savedInstanceState == null) {
			checkToUpdateAdConsentStatuses();
		}
	}
	
	
	
	protected
	void fk_night_mode()
	{
		fk_set_night_mode(Theme.load(this).mode);
	}
	
	
	
	// ---------------------------------------------------------------------------------------------
	//                                                       lifecycle interceptions
	
	@Override
	public
	void onBackPressed()
	{
		// Nested fragments get the event first; the activity's own back runs only if none consumed
		// it.
		if (checkIfSubFragmentsHandledBackPressEvent(getSupportFragmentManager())) {
			return;
		}
		super.onBackPressed();
	}
	
	@Override
	protected
	void onActivityResult(int request_code, int result_code, Intent data)
	{
		super.onActivityResult(request_code, result_code, data);
		Log.i("BIBLE::ui1#44-1.2.0", "BaseActivity::onActivityResult() -> " + //
				"requestCode=" + request_code + " resultCode=" + result_code);
		
		switch (request_code) {
		case REQ__AD_REMOVAL:
			// RESULT_OK and result code 3 both count as a completed purchase. The flag is stored,
			// MainActivity is restarted as a new task, and this activity finishes.
			if ((result_code == RESULT_OK) || (result_code == 3)) {
				AppSettings.set_user_bought_ad_removal(BaseActivity.this, true);
				new ActivityWithFragments.IntentBuilder(BaseActivity.this, MainActivity.class)
						.makeRestartTask().start();
				BaseActivity.this.finish();
			}
			else {
				ToastsService.toastShort(this, R.string.msg__unknown_error_try_again);
				// When AdRemovalActivity started the purchase, it closes itself and reports
				// RESULT_CANCELED to its caller.
				if (this instanceof AdRemovalActivity) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
			break;
		}
	}
	
	@Override
	protected
	void onDestroy()
	{
		// Stops the timer and the player watcher started in onCreate.
		ui_timer.cancel();
		if (player_ctrl != null) {
			player_ctrl.stop();
		}
		super.onDestroy();
	}
	
	
	
	/**
	 * Walks every fragment and, recursively, its child fragment managers. The loop does not stop
	 * at the first consumer, so every Fad7 gets the event, and the result is true if any of them
	 * consumed it. A null manager gives false. A fragment whose getChildFragmentManager throws is
	 * logged, and its children are skipped.
	 */
	protected
	boolean checkIfSubFragmentsHandledBackPressEvent(FragmentManager fragment_manager)
	{
		List<Fragment> fragments = fragment_manager != null
				? fragment_manager.getFragments()
				: null;
		if (fragments != null) {
			boolean consumed = false;
			FragmentManager child_fm;
			for (Fragment fragment : fragments) {
				if ((fragment instanceof Fad7) && (((Fad7) fragment).onBackPressed())) {
					consumed = true;
				}
				try {
					child_fm = fragment.getChildFragmentManager();
				}
				catch (Throwable x) {
					Log.e(App.TAG, x.getMessage(), x);
					continue;
				}
				if (checkIfSubFragmentsHandledBackPressEvent(child_fm)) {
					consumed = true;
				}
			}
			return consumed;
		}
		return false;
	}
	
	
	
	// ---------------------------------------------------------------------------------------------
	//                                                       ad consents
	
	protected static final AtomicBoolean ADMOB_CONSENT_INFO_AVAILABLE = new AtomicBoolean(false);
	
	
	
	private
	void checkToUpdateAdConsentStatuses()
	{
		// An exact class match, so subclasses of MainActivity do not request consent.
		if (getClass() != MainActivity.class) {
			return;
		}
		updateAdConsentStatusesForAdMob();
	}
	
	private
	void updateAdConsentStatusesForAdMob()
	{
		final ConsentInformation consent_info = ConsentInformation.getInstance(this);
		// Test devices are registered before the request so that they apply to it.
		for (String id : AdMob.TEST_DEVICE_IDS) {
			consent_info.addTestDevice(id);
		}
		String[] publisher_ids = { app.ads.AdMob.getPublisherId(this) };
		consent_info.requestConsentInfoUpdate(publisher_ids, new ConsentInfoUpdateListener() {
			
			@Override
			public
			void onConsentInfoUpdated(ConsentStatus consent_status)
			{
				Log.d(App.TAG, BaseActivity.this.getClass() + "#onConsentInfoUpdated() -> " + //
						consent_status);
				
				// This static flag is shared by all activities and is set only after a successful
				// update. The options menu is rebuilt so that it can reflect the flag. On failure
				// the flag stays as it was.
				ADMOB_CONSENT_INFO_AVAILABLE.set(true);
				BaseActivity.this.supportInvalidateOptionsMenu();
				
				// Known statuses are stored; UNKNOWN asks the user through the consent form.
				switch (consent_status) {
				case PERSONALIZED:
				case NON_PERSONALIZED:
					AppSettings.Ads.setAdMobConsentStatus(BaseActivity.this, consent_status);
					break;
				case UNKNOWN:
					BaseActivity.this.collectUserAdConsentForAdMob();
					break;
				}
			}
			
			@Override
			public
			void onFailedToUpdateConsentInfo(String error_description)
			{
				Log.d(App.TAG, BaseActivity.this.getClass() + "#onFailedToUpdateConsentInfo() -> " + //
						error_description);
			}
		});
	}
	
	public final
	void collectUserAdConsent()
	{
		collectUserAdConsentForAdMob();
	}
	
	private
	void collectUserAdConsentForAdMob()
	{
		// A malformed privacy URL is logged and no form is shown.
		URL privacy_url;
		try {
			privacy_url = new URL(getString(R.string.about__privacy_policy_uri));
		}
		catch (MalformedURLException x) {
			Log.e(App.TAG, x.getMessage(), x);
			return;
		}
		// The listener is created before the form exists, so it reaches the form through this
		// reference once build() has filled it.
		final AtomicReference<ConsentForm> form = new AtomicReference<>();
		form.set(new ConsentForm.Builder(this, privacy_url).withListener(
				new ConsentFormListener() {
			
			@Override
			public
			void onConsentFormLoaded()
			{
				Log.d(App.TAG, BaseActivity.this.getClass() + "#onConsentFormLoaded()");
				// The form loads asynchronously; it is not shown if the activity is already
				// finishing by then.
				if (!isFinishing()) {
					form.get().show();
				}
			}
			
			@Override
			public
			void onConsentFormOpened()
			{}
			
			@Override
			public
			void onConsentFormClosed(ConsentStatus consent_status, Boolean user_requests_ads_free)
			{
				// Whatever status the user chose is stored.
				AppSettings.Ads.setAdMobConsentStatus(BaseActivity.this, consent_status);
			}
			
			@Override
			public
			void onConsentFormError(String error_description)
			{
				Log.e(App.TAG, BaseActivity.this.getClass() + "#onConsentFormError() -> " + //
						error_description);
			}
		}).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build());
		// Loading triggers onConsentFormLoaded, which shows the form.
		form.get().load();
	}
	
	
	
	public
	void show_ad_removal_dialog()
	{
		startActivity(new Intent(this, AdRemovalActivity.class));
	}
	
	public
	void start_ad_removal_process()
	{
		// Starts IabActivity with its purchase action and the remove-ads SKU; the outcome arrives
		// in onActivityResult under REQ__AD_REMOVAL.
		Intent intent = new Intent("d:iab:0.2.0:IabActivity.PURCHASE_ITEM", null, this,
				IabActivity.class);
		intent.putExtra("d:iab:0.2.0:IabActivity.SKU", Sku.REMOVE_ADS);
		startActivityForResult(intent, REQ__AD_REMOVAL);
	}
	
	
	
	// ---------------------------------------------------------------------------------------------
	//                                                       GI3
	
	private static final String GI3_ACTION__SHOW_INTERSTITIAL_AD = //
			"eba98d94-eeca5e3f-08c8b920-592ebefc.bible-quiz.GI3_ACTION__SHOW_INTERSTITIAL_AD";
	
	private static final String GI3_ACTION__RATE_APP = //
			"eba98d94-eeca5e3f-08c8b920-592ebefc.bible-quiz.GI3_ACTION__RATE_APP";
	
	
	
	@Override
	protected
	IntentFilter shouldUseGi3()
	{
		return Gi3.newIntentFilter(null,
				GI3_ACTION__RATE_APP, GI3_ACTION__SHOW_INTERSTITIAL_AD);
	}
	
	@Override
	protected
	void onReceiveGi3Broadcast(BroadcastReceiver receiver, Intent intent, String action, Uri data)
	{
		super.onReceiveGi3Broadcast(receiver, intent, action, data);
		if (TextUtils.isEmpty(action)) {
			return;
		}
		
		Log.i(App.TAG, "BaseActivity::onReceiveGi3Broadcast() -> " + intent);
		
		FragmentManager fragment_manager = getSupportFragmentManager();
		switch (action) {
		case GI3_ACTION__RATE_APP:
			// Only MainActivity shows the rating dialog; other activities ignore this action.
			if (this instanceof MainActivity) {
				new RatingFragment().show(fragment_manager);
			}
			break;
		case GI3_ACTION__SHOW_INTERSTITIAL_AD:
			// only show the ad when the quiz fragment is present
			if ((fragment_manager.findFragmentById(R.id.fragment__quiz) != null) //
					&& (this instanceof AdActivity)) {
				((AdActivity) this).showInterstitialAd(AdPlace.QUIZ_INTERSTITIAL, null);
			}
			break;
		}
	}
}
