/*
 * Launch screen that either shows a splash interstitial or goes straight on to MainActivity, or to
 * a MainActivity intent carried in its extras. A notification click is reported first. When
 * interstitials are allowed, a main-thread Handler polls every 250 ms. Polling ends when the ad is
 * shown or a resource-defined loading time runs out. Timeout, a failed show or closing the ad each
 * call startMainActivityAndFinish. Back and destroy clear the handler so pending polls stop.
 */
package app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import app.R;
import app.ads.Ads;
import app.kit.AppSettings;
import app.kit.CloudEvents;
import app.receivers.Notifs;

import d.fad7.ActivityWithFragments;
import d.res.Ru;
import d.res.Views;
import d.res.intents.Intents;

import dl.ad_settings.AdPlace;

import java.util.concurrent.atomic.AtomicReference;

public final
class SplashActivity
	extends AdActivity
{
	private static final String ID = "d87aa13a-c4a7660c-e462aa9a-7886c535.SplashActivity";
	
	private static final String EXTRA_MAIN_ACTIVITY_INTENT = ID + ".main_activity_intent";
	private static final String EXTRA_FROM_NOTIFICATION = ID + ".EXTRA_FROM_NOTIFICATION";
	
	
	
	/**
	 * Wraps the MainActivity intent for a book, chapter and verse inside a splash intent, so this
	 * path still passes through the splash. The notification kind is kept for the click event.
	 */
	public static
	ActivityWithFragments.IntentBuilder newBuilderForOpeningBook(Context context, long book_id,
			int chapter_id, int initially_checked_verse_id, Notifs.Notif from_notification)
	{
		Intent intent = new Intent(context, SplashActivity.class) //
				.putExtra(EXTRA_MAIN_ACTIVITY_INTENT,
						MainActivity.newIntentForOpeningBook(context, book_id, chapter_id,
								initially_checked_verse_id)) //
				.putExtra(EXTRA_FROM_NOTIFICATION, from_notification);
		return new ActivityWithFragments.IntentBuilder(context, intent);
	}
	
	
	
	/**
	 * Kept in a reference so destroyHandler can take it out; a poll that then finds null stops
	 * rescheduling.
	 */
	private final
	AtomicReference<Handler> handler = new AtomicReference<>();
	
	
	
	@Override
	protected
	void onCreate(Bundle savedInstanceState)
	{
		assignIntentBuilder().setUseToolbarAsActionBar(false).setLayoutId(R.layout.activity__splash);
		super.onCreate(savedInstanceState);
		
		Notifs.Notif from_notif = (Notifs.Notif) getIntent().getSerializableExtra( //
				EXTRA_FROM_NOTIFICATION);
		if (from_notif != null) {
			switch (from_notif) {
			case MORNING:
				CloudEvents.send(this, CloudEvents.Event.USER_CLICKS_MORNING_NOTIFICATION);
				break;
			case NIGHT:
				CloudEvents.send(this, CloudEvents.Event.USER_CLICKS_NIGHT_NOTIFICATION);
				break;
			}
		}
		
		// All four conditions must hold: the ad place is enabled, ads are supported, ad removal is
		// not bought, and the resource flag is true.
		if (AdPlace.SPLASH_INTERSTITIAL.isEnabled(this) && Ads.isSupported(this) &&
				!AppSettings.user_bought_ad_removal(this) &&
				getResources().getBoolean(R.bool.activity__splash__show_interstitial_ads)) {
			long time = System.currentTimeMillis();
			// The runnable reschedules itself through this reference, since a lambda cannot refer
			// to itself.
			AtomicReference<Runnable> run = new AtomicReference<>();
			run.set(() -> {
				if (isFinishing()) {
					return;
				}
				
				// Elapsed time is measured from onCreate. For example, with a 3000 ms limit, polls
				// run about every 250 ms until 3000 ms have passed, then the app moves on without
				// the ad.
				if ((System.currentTimeMillis() - time) >= getResources().getInteger(
						R.integer.activity__splash__interstitial_ads__max_loading_time)) {
					startMainActivityAndFinish();
					return;
				}
				
				if (isInterstitialAdLoaded(AdPlace.SPLASH_INTERSTITIAL)) {
					// A false return means the ad could not be shown, so the app goes on at once;
					// after a successful show, onInterstitialAdClosed continues.
					if (!showInterstitialAd(AdPlace.SPLASH_INTERSTITIAL, null)) {
						startMainActivityAndFinish();
						return;
					}
				} else {
					// The handler is read fresh on each poll because destroyHandler may have
					// cleared it.
					Handler handler = this.handler.get();
					if (!isFinishing() && (handler != null)) {
						handler.postDelayed(run.get(), 250);
					}
				}
			});
			handler.set(new Handler(Looper.getMainLooper()));
			handler.get().postDelayed(run.get(), 250);
		} else {
			startMainActivityAndFinish();
		}
		
		int color = Ru.getColor(this, R.color.activity__splash__text__loading);
		// A fully transparent colour resource leaves the layout's text colour unchanged.
		if (Color.alpha(color) > 0) {
			((TextView) Views.findById(this, R.id.text__loading)).setTextColor(color);
		}
	}
	
	
	
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public
	void onBackPressed()
	{
		// Clears pending polls so none of them starts MainActivity after the user has left.
		destroyHandler();
		super.onBackPressed();
	}
	
	@Override
	protected
	void onDestroy()
	{
		destroyHandler();
		super.onDestroy();
	}
	
	@Override
	protected
	void onInterstitialAdClosed(AdPlace ad_place)
	{
		super.onInterstitialAdClosed(ad_place);
		startMainActivityAndFinish();
	}
	
	
	
	// ---------------------------------------------------------------------------------------------
	
	private
	void destroyHandler()
	{
		// getAndSet makes repeat calls harmless; the second call finds null.
		Handler handler = this.handler.getAndSet(null);
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	
	
	// ---------------------------------------------------------------------------------------------
	
	private
	void startMainActivityAndFinish()
	{
		Intent intent = getIntent();
		// A carried MainActivity intent is passed through Intents.fk_internal_redirected_intents
		// before starting; without it, a plain MainActivity launch is used.
		if (intent.hasExtra(EXTRA_MAIN_ACTIVITY_INTENT)) {
			Intent new_intent = Intents.fk_internal_redirected_intents(SplashActivity.this,
					intent.getParcelableExtra(EXTRA_MAIN_ACTIVITY_INTENT));
			startActivity(new_intent);
		} else {
			startActivity(new Intent(this, MainActivity.class));
		}
		// Finishing removes the splash, so back from MainActivity does not return here.
		finish();
	}
}
