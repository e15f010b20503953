/*
 * Shows one ad in a container of the inflated layout, unless the user bought ad removal or ads are
 * blocked. The ad kind comes from the EXTRA_AD argument and defaults to ADAPTIVE, while the ad
 * unit id comes from the EXTRA_AD_PLACE argument. setupBannerAd builds the ad view once, attaches
 * a listener and starts loading it. The view is placed in the container only when the listener
 * reports a load, and a failed load empties the container. The resume, pause and destroy lifecycle
 * callbacks are passed on to the ad view when one exists.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.App;
import app.R;
import app.ads.AdClicks;
import app.ads.AdMob;
import app.kit.AppSettings;

import com.google.ads.consent.ConsentStatus;

import app.ads2.AdUnitId;
import app.ads2.Layout;
import d.ads.admob.DSize;
import d.res.Views;

import dl.ad_settings.AdPlace;

import dla.admob.NativeAdView;
import dla.ads.AdView;
import dla.ads.AdViewEventListener;

public class AdFragment extends BaseFragment
{
    /**
     * Argument key whose Serializable value is an Ad; when it is absent, setupBannerAd falls back
     * to ADAPTIVE through defaultOr.
     */
    public static final String EXTRA_AD = "bdddb8cf-d6454296-1fa27116-6bda148e.AdFragment.ad";
    /**
     * Argument key for the AdPlace, which is used both to pick the ad unit id and to report
     * clicks.
     */
    public static final String EXTRA_AD_PLACE = "bdddb8cf-d6454296-1fa27116-6bda148e.AdFragment.ad_place";

    /**
     * Prefix for this class's log messages.
     */
    private static final String ID = "bdddb8cf-d6454296-1fa27116-6bda148e.AdFragment";

    public enum Ad {
        ADAPTIVE,
        BANNER,
        BANNER_TEXT,
        BIG_NATIVE,
        FULL_NATIVE;

        /**
         * Maps a missing argument (null) to ADAPTIVE, so the switch in setupBannerAd always
         * receives a value.
         */
        private static Ad defaultOr(Ad ad) {
            return (ad == null) ? ADAPTIVE : ad;
        }
    }

    /**
     * Set in onViewCreated; while it is null, neither setupBannerAd nor showBannerAd does
     * anything.
     */
    private ViewGroup adViewContainer;
    /**
     * Created at most once per fragment instance and kept when the view is recreated. It stays
     * null when ads are off or setup returned early, which is why every lifecycle callback checks
     * it.
     */
    private AdView adView;

    public AdFragment()
    {
        super();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment__ad, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        this.adViewContainer = Views.findById(view, R.id.ad_view_container);

        // Runs after the container lookup because setupBannerAd returns early when the container
        // is null.
        this.setupBannerAd();
    }

    @Override public void onResume()
    {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
    }

    @Override public void onPause()
    {
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

    @Override public void onDestroy()
    {
        // The ad view is released only when the fragment itself is destroyed, not when its view is
        // torn down, so it can be reused by a later onViewCreated.
        if (this.adView != null) {
            this.adView.destroy();
        }
        super.onDestroy();
    }

    private AdPlace getAdPlace() {
        // Requires an arguments bundle to exist; a missing place key yields null, which is handed
        // on to AdMob.getAdUnitId.
        return (AdPlace) this.getArguments().getSerializable(EXTRA_AD_PLACE);
    }

    private AdUnitId getAdUnitId(AdUnitId default_id) {
        AdPlace place = this.getAdPlace();
        // AdMob.getAdUnitId decides between the place-specific id and default_id; this method only
        // supplies both.
        return AdMob.getAdUnitId(place, default_id);
    }

    private void setupBannerAd()
    {
        final Context context = this.getContext();

        // Either condition leaves adView null, so the lifecycle callbacks stay no-ops and the
        // container stays empty.
        if (AppSettings.user_bought_ad_removal(context) || AppSettings.Ads.isBlocked(context)) {
            return;
        }

        if (this.adViewContainer == null) {
            return;
        }

        // onViewCreated can run again for the same instance while adView survives, and this keeps
        // a second ad from being created; an ad shown in the old container moves to the new one.
        if (this.adView != null) {
            /* Ad view/container is already set up. */
            final View shown = this.adView.getView();
            // A view that was never attached, because its ad has not loaded yet, is left alone;
            // the listener will place it when loading finishes.
            if (shown != null && shown.getParent() instanceof ViewGroup) {
                ((ViewGroup) shown.getParent()).removeView(shown);
                showBannerAd(true);
            }
            return;
        }

        final Ad ad = Ad.defaultOr((Ad) this.getArguments().getSerializable(EXTRA_AD));
        final ConsentStatus consentStatus = AppSettings.Ads.getAdMobConsentStatus(context);
        // Load callbacks can arrive after the fragment has left the screen. The state check stops
        // showBannerAd from changing a detached or removing fragment, whereas clicks are reported
        // in every case.
        final AdViewEventListener listener = new AdViewEventListener() {
            @Override public void onLoaded()
            {
                if ((isAdded() || isResumed()) && !isDetached() && !isRemoving()) {
                    Log.i(App.TAG, ID+"::AdViewEventListener::onLoaded()");
                    showBannerAd(true);
                }
            }

            @Override public void onFailedToLoad(int error_code)
            {
                if ((isAdded() || isResumed()) && !isDetached() && !isRemoving()) {
                    Log.i(App.TAG, ID+"::AdViewEventListener::onFailedToLoad() -> " + error_code);
                    showBannerAd(false);
                }
            }

            @Override public void onClicked()
            {
                Log.i(App.TAG, ID+"::AdViewEventListener::onClicked()");
                // getAdPlace reads the arguments when the click happens, so each click is reported
                // with this fragment's place.
                AdClicks.report(context, getAdPlace());
            }

            @Override public void onVideoEnded() {}
        };

        // ADAPTIVE passes AdMob.ID_BANNER directly, while BANNER and BANNER_TEXT pass that id as
        // the default to getAdUnitId; all three use the adaptive size.
        switch (ad) {
            default:
            case ADAPTIVE: {
                this.adView = new dla.admob.AdView(context, consentStatus, AdMob.ID_BANNER, DSize.ADAPTIVE);
            }
            break;
            case BANNER: {
                this.adView = new dla.admob.AdView(context, consentStatus, this.getAdUnitId(AdMob.ID_BANNER), DSize.ADAPTIVE);
            }
            break;
            case BANNER_TEXT: {
                this.adView = new dla.admob.AdView(context, consentStatus, this.getAdUnitId(AdMob.ID_BANNER), DSize.ADAPTIVE);
            }
            break;
            // Both native kinds wrap a layout resource and the native unit id in a Layout and
            // differ only in which layout they use.
            case FULL_NATIVE: {
                this.adView = new NativeAdView(context, consentStatus, new Layout(R.layout.admob__native__full, this.getAdUnitId(AdMob.ID_NATIVE)), null);
            }
            break;
            case BIG_NATIVE: {
                this.adView = new NativeAdView(context, consentStatus, new Layout(R.layout.admob__native__big, this.getAdUnitId(AdMob.ID_NATIVE)), null);
            }
            break;
        }
        // The listener is attached before loadAd so that the load result is delivered to it.
        this.adView.setEventListener(listener);
        this.adView.loadAd();
    }

    /**
     * With show true, puts adView's view into the container, centred horizontally; with false,
     * empties the container.
     */
    private void showBannerAd(boolean show)
    {
        if (this.adViewContainer == null) {
            return;
        }
        if (show) {
            // Don't re-initialize the ad view if this method was accidentally called twice.
            if (this.adViewContainer.getChildCount() == 1) {
                // Exactly one existing child is taken to be the ad already shown, so a repeated
                // onLoaded leaves it in place.
                final View holder = this.adViewContainer.getChildAt(0);
                if (holder != null) { return; }
            }
            // With zero or several children, the container is cleared before the ad view is added.
            this.adViewContainer.removeAllViews();
            final View banner_view = (this.adView != null) ? this.adView.getView() : null;
            if (banner_view != null) {
                // LinearLayout params: the container is expected to be a LinearLayout, and the ad
                // is sized to its content.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                this.adViewContainer.addView(banner_view, lp);
            }
        } else {
            // A failed load leaves no earlier ad visible in the container.
            this.adViewContainer.removeAllViews();
        }
    }
}
