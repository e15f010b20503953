/*
 * Prepares AdMob interstitial ads for a set of ad places, unless the user has bought ad removal.
 * It also prepares a native ad for an exit popup and adds an AdFragment to the layout's ad
 * container. Interstitials are stored per AdPlace in a map that onCreate fills once.
 * showInterstitialAd shows the first loaded ad only while the activity is visible, and that ad's
 * close callback reloads it and runs the caller's job. On back press from MainActivity at task
 * root, a NativeAdFragment dialog hosts the preloaded native view, which is destroyed in onDestroy
 * and reloaded after the popup is cancelled.
 */
package app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import app.App;
import app.R;
import app.ads.AdClicks;
import app.ads.AdMob;
import app.fragments.AdFragment;
import app.kit.AppSettings;
import app.kit.Firebase;
import app.services.AudioPlayer;

import app.ads2.AdUnitId;
import app.ads2.Layout;
import d.fad7.Fad7;
import d.res.Views;

import dl.ad_settings.AdPlace;

import dla.admob.InterstitialAd;
import dla.admob.NativeAdView;
import dla.ads.AdView;
import dla.ads.AdViewEventListener;
import dla.ads.Interstitial;
import dla.ads.InterstitialEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AdActivity extends BaseActivity {

    private static final String ID = "f66adc61-aacc64a7-74acab00-c55d9c94.AdActivity";

    /**
     * Interstitials keyed by ad place, one list per place. The anonymous HashMap routes put, get
     * and containsKey through convert_ad_place. For keys that are not AdPlace instances, get
     * returns null and containsKey returns false without a lookup.
     */
    private final Map<AdPlace, List<Interstitial>> map_of_interstitial_ads = new HashMap<AdPlace, List<Interstitial>>() {

        // Returns the key unchanged, and a null key stays null, so keys are stored and looked up
        // as given.
        private final AdPlace convert_ad_place(AdPlace adPlace) {
            if (adPlace == null) {
                return null;
            }
            return adPlace;
        }

        @Override
        public final List<Interstitial> put(AdPlace key, List<Interstitial> value) {
            return super.put(convert_ad_place(key), value);
        }

        @Override
        public final List<Interstitial> get(Object key) {
            if (key instanceof AdPlace) {
                return super.get(convert_ad_place((AdPlace) key));
            }
            return null;
        }

        @Override
        public final boolean containsKey(Object key) {
            if (key instanceof AdPlace) {
                return super.containsKey(convert_ad_place((AdPlace) key));
            }
            return false;
        }

        private static final boolean ONE_ID_FOR_ALL_OTHER_INTERSTITIAL_ADS = false;
    };

    /**
     * Preloaded native ad for NativeAdFragment. It is null until setupAdMobForNativeAdFragment
     * runs, and null again after destroyNativeAdsForNativeAdFragment.
     */
    private AdView adMobNativeAdViewForNativeAdFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppSettings.user_bought_ad_removal(this)) {
            setupInterstitialAds();
            checkToSetupNativeAdFragment();
            if (savedInstanceState == null && findViewById(R.id.fragment__ad__container) != null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment__ad__container, new AdFragment())
                        .commit();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onActivityResult is delivered before onResume, so setting visible here lets a result
        // handler show an interstitial right away.
        visible = true;
    }

    /**
     * Gate for showInterstitialAd. It is set true by onStart, onResume and onActivityResult, and
     * false by onPause and onStop.
     */
    private boolean visible = false;

    @Override
    protected void onDestroy() {
        // Destroys and clears the exit-popup native ad before the base teardown runs.
        destroyNativeAdsForNativeAdFragment();
        super.onDestroy();
    }

    /**
     * Does nothing when no native view exists. Otherwise it destroys the view and nulls the field,
     * so a second call is a no-op and later checks treat the ad as not loaded.
     */
    private void destroyNativeAdsForNativeAdFragment() {
        if (adMobNativeAdViewForNativeAdFragment != null) {
            adMobNativeAdViewForNativeAdFragment.destroy();
            adMobNativeAdViewForNativeAdFragment = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (checkIfSubFragmentsHandledBackPressEvent(getSupportFragmentManager())) {
            return;
        }
        if (isTaskRoot()
                && getClass() == MainActivity.class
                && AppSettings.Ads.isPopupEnabledForBackButtonExit(this)
                && showNativeAdFragmentForLeaving()) {
            return;
        }
        if (shouldShowInterstitialAdOnBackPressed()) {
            showInterstitialAd(getAdPlace(), null);
        }
        super.onBackPressed();
    }

    /**
     * SplashActivity and its subclasses use the splash interstitial place; every other activity
     * uses the general one.
     */
    private AdPlace getAdPlace() {
        return this instanceof SplashActivity ? AdPlace.SPLASH_INTERSTITIAL : AdPlace.INTERSTITIAL;
    }

    /**
     * Hook for subclasses; it returns false here, so back presses show no interstitial unless it
     * is overridden.
     */
    protected boolean shouldShowInterstitialAdOnBackPressed() {
        return false;
    }

    /**
     * Returns false without showing anything when the native view is missing, not loaded or has no
     * view, so onBackPressed falls through to normal back handling.
     */
    protected final boolean showNativeAdFragmentForLeaving() {
        if (adMobNativeAdViewForNativeAdFragment != null
                && adMobNativeAdViewForNativeAdFragment.isLoaded()
                && adMobNativeAdViewForNativeAdFragment.getView() != null) {
            // The arguments hold string resource ids and actions: the negative button exits, the
            // neutral button minimizes and closes, and the positive button cancels and does
            // nothing.
            NativeAdFragment fragment;
            Bundle params;
            (fragment = new NativeAdFragment())
                    .getArguments().putInt(NativeAdFragment.EXTRA_MESSAGE, R.string.s__confirm_exiting_app);
            (params = fragment.getArguments()).putInt(NativeAdFragment.EXTRA_NEGATIVE_TEXT, R.string.exit);
            params.putInt(NativeAdFragment.EXTRA_NEGATIVE_ACTION, NativeAdFragment.ACTION_EXIT);
            params.putInt(NativeAdFragment.EXTRA_NEUTRAL_TEXT, R.string.minimize);
            params.putInt(NativeAdFragment.EXTRA_NEUTRAL_ACTION, NativeAdFragment.ACTION_CLOSE);
            params.putInt(NativeAdFragment.EXTRA_POSITIVE_TEXT, R.string.cancel);
            params.putInt(NativeAdFragment.EXTRA_POSITIVE_ACTION, NativeAdFragment.ACTION_NOTHING);
            fragment.show(getSupportFragmentManager());
            return true;
        }
        return false;
    }

    /**
     * True when the place is enabled and at least one of its ads is loaded. Unlike
     * showInterstitialAd, it ignores visibility and the blocked setting, so a true result does not
     * mean a later show will succeed.
     */
    public boolean isInterstitialAdLoaded(AdPlace adPlace) {
        if (adPlace == null || !adPlace.isEnabled(this)) {
            return false;
        }
        List<Interstitial> list = map_of_interstitial_ads.get(adPlace);
        if (list != null) {
            for (Interstitial ad : list) {
                if (ad != null && ad.isLoaded()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only if an ad was actually shown, and only the first loaded ad in the list is
     * shown. On false, the close job is neither stored nor run, so callers must carry on by
     * themselves.
     */
    public boolean showInterstitialAd(AdPlace adPlace, Runnable onInterstitialAdClosed) {
        if (adPlace == null || !adPlace.isEnabled(this)) {
            return false;
        }
        if (visible && !AppSettings.Ads.isBlocked(this)) {
            List<Interstitial> list = map_of_interstitial_ads.get(adPlace);
            boolean showing = false;
            if (list != null) {
                for (Interstitial ad : list) {
                    if (ad != null && ad.isLoaded()) {
                        ad.show();
                        showing = true;
                        break;
                    }
                }
            }
            if (showing) {
                interstitialAdBeingShown = true;
                // Holds one pending job per place: a new show for the same place replaces any job
                // still waiting, and a null job clears it.
                interstitialAdJobsOnClosed.put(adPlace, onInterstitialAdClosed);
                // The shown counter drives one-time analytics events. When it returns 3, 5 or 10
                // the matching event is sent; any other value, such as 4, sends nothing.
                switch (AppSettings.Ads.incrementInterstitialShownCount(this)) {
                    case 3: {
                        Firebase.OneTimeEvent.USER_SAW_3_INTERSTITIALS.send(this);
                        break;
                    }
                    case 5: {
                        Firebase.OneTimeEvent.USER_SAW_5_INTERSTITIALS.send(this);
                        break;
                    }
                    case 10: {
                        Firebase.OneTimeEvent.USER_SAW_10_INTERSTITIALS.send(this);
                        break;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * put(adPlace, null) reads and clears the pending job in one call, so a job runs at most once
     * even if a close is reported again.
     */
    protected void onInterstitialAdClosed(AdPlace adPlace) {
        Runnable r = interstitialAdJobsOnClosed.put(adPlace, null);
        if (r != null) {
            r.run();
        }
    }

    /**
     * Requires both the native popup setting and AdMob support. Called from onCreate, and again
     * after the popup is cancelled to load a fresh ad.
     */
    private void checkToSetupNativeAdFragment() {
        if (AppSettings.Ads.isPopupNativeEnabled(getContext())
                && AdMob.isSupported(getContext())) {
            setupAdMobForNativeAdFragment();
        }
    }

    /**
     * Any previous native view is destroyed before a new one replaces the field. The new view is
     * themed with the alert dialog style and starts loading at once; its events are only logged,
     * and showNativeAdFragmentForLeaving later checks isLoaded.
     */
    private void setupAdMobForNativeAdFragment() {
        if (!AdMob.isSupported(getContext())) {
            return;
        }
        destroyNativeAdsForNativeAdFragment();
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getContext(), R.style.AlertDialogTheme);
        adMobNativeAdViewForNativeAdFragment = new NativeAdView(
                contextWrapper,
                AppSettings.Ads.getAdMobConsentStatus(this),
                new Layout(R.layout.admob__native__exit, AdMob.getAdUnitId(AdPlace.EXIT_POPUP, AdMob.ID_NATIVE)),
                null);
        adMobNativeAdViewForNativeAdFragment.setEventListener(new AdViewEventListener() {
            @Override
            public void onLoaded() {
                Log.i(App.TAG, ID + " -> NativeAdView -> onLoaded()");
            }

            @Override
            public void onFailedToLoad(int errorCode) {
                Log.i(App.TAG, ID + " -> NativeAdView -> onFailedToLoad() -> " + errorCode);
            }

            @Override
            public void onClicked() {
                Log.i(App.TAG, ID + " -> NativeAdView -> onClicked()");
            }

            @Override
            public void onVideoEnded() {
            }
        });
        adMobNativeAdViewForNativeAdFragment.loadAd();
    }

    private void setupInterstitialAds() {
        setupAdMobInterstitialAd();
    }

    /**
     * Each candidate place must be non-null, enabled, not yet in the map and have an ad unit id.
     * For such a place, a synchronized list is stored and one InterstitialAd is created, wired and
     * loaded. Places already present are skipped, so calling this again does not duplicate ads.
     */
    private void setupAdMobInterstitialAd() {
        if (AdMob.isSupported(getContext())) {
            boolean is_splash;
            List<Interstitial> list;
            AdUnitId adUnitId;
            Interstitial interstitial;
            // Array elements are evaluated left to right, so is_splash is assigned inside the
            // second element before the later elements read it. For SplashActivity every entry
            // except the first is null, and some places also depend on boolean resources.
            AdPlace[] ad_places = {
                    getAdPlace(),
                    (is_splash = (getClass() == SplashActivity.class)) || !getResources().getBoolean(R.bool.ads__audio_played_interstitials) ? null : AdPlace.AUDIO_PLAYED_INTERSTITIAL,
                    (is_splash) ? null : AdPlace.AUDIO_PLAY_INTERSTITIAL,
                    (is_splash) || !getResources().getBoolean(R.bool.ads__image_interstitials) ? null : AdPlace.IMAGE_INTERSTITIAL,
                    (is_splash) || !getResources().getBoolean(R.bool.ads__verse_tap_interstitial) ? null : AdPlace.VERSE_TAP_INTERSTITIAL,
                    (is_splash) ? null : AdPlace.CHAPTER_INTERSTITIAL,
                    (is_splash) ? null : AdPlace.CHAPTER_INTERSTITIAL_2,
                    (is_splash) ? null : AdPlace.INTERSTITIAL_FOR_CLICK_OF_DAILY_VERSES,
                    (is_splash) ? null : AdPlace.QUIZ_INTERSTITIAL,
            };
            for (AdPlace adPlacei : ad_places) {
                if (adPlacei != null
                        && adPlacei.isEnabled(this)
                        && !map_of_interstitial_ads.containsKey(adPlacei)) {
                    if ((adUnitId = AdMob.getAdUnitId(adPlacei, null)) != null) {
                        int i;
                        // i starts at 1, so the list capacity is 1 and the while loop below runs
                        // once, creating exactly one ad per place.
                        list = Collections.synchronizedList(new ArrayList<>(i = 1));
                        map_of_interstitial_ads.put(adPlacei, list);
                        while (--i >= 0) {
                            interstitial = new InterstitialAd(this, AppSettings.Ads.getAdMobConsentStatus(this), adUnitId);
                            // Final copies let the anonymous listener capture this place and this
                            // ad.
                            final AdPlace ad_place = adPlacei;
                            final Interstitial ad = interstitial;
                            interstitial.setEventListener(new InterstitialEventListener() {
                                @Override
                                public void onLoaded() {
                                    Log.i(App.TAG, ID + "::InterstitialEventListener::onLoaded()");
                                }

                                @Override
                                public void onFailedToLoad(int errorCode) {
                                    Log.i(App.TAG, ID + "::InterstitialEventListener::onFailedToLoad()" + errorCode);
                                }

                                @Override
                                public void onOpened() {
                                    Log.i(App.TAG, ID + "::InterstitialEventListener::onOpened()");
                                    interstitialAdBeingShown = true;
                                }

                                @Override
                                public void onClicked() {
                                    Log.i(App.TAG, ID + "::InterstitialEventListener::onClicked()");
                                    // Each click is reported together with the place the ad
                                    // belongs to.
                                    AdClicks.report(AdActivity.this, ad_place);
                                }

                                @Override
                                public void onClosed() {
                                    // The closed ad is reloaded for the next show unless the
                                    // activity is finishing, and then the place's pending close
                                    // job runs.
                                    Log.i(App.TAG, ID + "::InterstitialEventListener::onClosed()");
                                    interstitialAdBeingShown = false;
                                    if (!isFinishing()) {
                                        ad.load();
                                    }
                                    AdActivity.this.onInterstitialAdClosed(ad_place);
                                }
                            });
                            Log.i(App.TAG, ID + " -> loading interstitial ad for: " + adPlacei);
                            // The ad is added before loading starts, so isInterstitialAdLoaded and
                            // showInterstitialAd can find it as soon as it loads.
                            list.add(interstitial);
                            ad.load();
                        }// END OF WHILE
                    }// INNER IF
                }// OUTTER IF
            }// FOR-EACH
        }// IF
    }// METHOD

    /**
     * Set true when an ad is shown or opened, and false when it closes.
     */
    private boolean interstitialAdBeingShown = false;
    /**
     * Close jobs per place, filled by showInterstitialAd and consumed by onInterstitialAdClosed,
     * wrapped with Collections.synchronizedMap.
     */
    private final Map<AdPlace, Runnable> interstitialAdJobsOnClosed = Collections.synchronizedMap(new HashMap<AdPlace, Runnable>());

    /**
     * Exit popup that embeds the host activity's preloaded native ad view and up to three buttons.
     * Each button's label and action come from the fragment arguments.
     */
    public static final class NativeAdFragment extends Fad7 {
        private static final String ID = "a3759d25-1a6cdb48-4bec98b3-08eaf6d5.NativeAdFragment";

        private TextView textMessage, textNegative, textNeutral, textPositive;

        /**
         * Text values may be a CharSequence or an Integer string resource id, and an absent text
         * key hides that element.
         */
        public static final String EXTRA_MESSAGE = ID + ".MESSAGE";

        public static final String EXTRA_NEGATIVE_TEXT = ID + ".NEGATIVE_TEXT";

        public static final String EXTRA_NEUTRAL_TEXT = ID + ".NEUTRAL_TEXT";

        public static final String EXTRA_POSITIVE_TEXT = ID + ".POSITIVE_TEXT";

        public static final String EXTRA_NEGATIVE_ACTION = ID + ".NEGATIVE_ACTION";

        public static final String EXTRA_NEUTRAL_ACTION = ID + ".NEUTRAL_ACTION";

        public static final String EXTRA_POSITIVE_ACTION = ID + ".POSITIVE_ACTION";

        /**
         * Button actions read from the action arguments; a missing action defaults to
         * ACTION_NOTHING.
         */
        public static final int ACTION_NOTHING = 0, ACTION_EXIT = 1, ACTION_CLOSE = 2;

        public NativeAdFragment() {
        }

        private ViewGroup bodyView;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setCancellable(false);
            setIcon(R.mipmap.launcher_icon);
            setStyle(STYLE_NO_FRAME, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // When the fragment is shown as a dialog and isUsedForAlertDialog rejects this
            // inflater, no view is created, so onViewCreated does not run for that pass.
            if (getShowsDialog() && !isUsedForAlertDialog(inflater)) {
                return null;
            }
            View view = inflater.inflate(R.layout.activity__ad__fragment__native_ad, container, false);
            bodyView = Views.findById(view, R.id.body);
            textMessage = Views.findById(view, R.id.text__message);
            textNegative = Views.findById(view, R.id.text__negative);
            textNeutral = Views.findById(view, R.id.text__neutral);
            textPositive = Views.findById(view, R.id.text__positive);
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The host must be an AdActivity, because this reads its native ad field directly.
            AdActivity activity = (AdActivity) getActivity();

            View nativeAdRootView;
            // When the ad is missing or not loaded, an empty TextView takes its place, so the body
            // still gets a child.
            nativeAdRootView = (activity.adMobNativeAdViewForNativeAdFragment == null
                    || !activity.adMobNativeAdViewForNativeAdFragment.isLoaded()
                    || activity.adMobNativeAdViewForNativeAdFragment.getView() == null)
                    ? new TextView(getContext())
                    : activity.adMobNativeAdViewForNativeAdFragment.getView();
            ViewParent viewParent;
            // A view can have only one parent, and addView throws if it still has one. The ad view
            // may still sit in the body of an earlier popup, so its old parent is emptied first.
            if ((viewParent = nativeAdRootView.getParent()) instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeAllViews();
            }
            bodyView.addView(nativeAdRootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            {
                // An Integer argument is resolved as a string resource and anything else is cast
                // to CharSequence; without the key, the message is hidden.
                Object s;
                {
                    boolean isSetMessageText = true;
                    if (getArguments().containsKey(EXTRA_MESSAGE)) {
                        s = getArguments().get(EXTRA_MESSAGE);
                        if (s instanceof Integer) {
                            s = getString((int) s);
                        }
                    } else {
                        isSetMessageText = false;
                        s = null;
                    }
                    if (isSetMessageText) {
                        textMessage.setText((CharSequence) s);
                    }
                    textMessage.setVisibility(isSetMessageText ? View.VISIBLE : View.GONE);
                }
            }

            // A button is shown only when its text argument exists. Visibility is set on the cmd__
            // view, while the label goes into the matching text__ view.
            View negative, neutral, positive;

            negative = view.findViewById(R.id.cmd__negative);
            neutral = view.findViewById(R.id.cmd__neutral);
            positive = view.findViewById(R.id.cmd__positive);

            {
                Object s;
                boolean isSetNegativeText = true;
                if (getArguments().containsKey(EXTRA_NEGATIVE_TEXT)) {
                    s = getArguments().get(EXTRA_NEGATIVE_TEXT);
                    if (s instanceof Integer) {
                        s = getString((int) s);
                    }
                    textNegative.setText((CharSequence) s);
                } else {
                    isSetNegativeText = false;
                }
                negative.setVisibility(isSetNegativeText ? View.VISIBLE : View.GONE);
            }

            {
                Object s;
                boolean isSetNeutralText = true;
                if (getArguments().containsKey(EXTRA_NEUTRAL_TEXT)) {
                    s = getArguments().get(EXTRA_NEUTRAL_TEXT);
                    if (s instanceof Integer) {
                        s = getString((int) s);
                    }
                    textNeutral.setText((CharSequence) s);
                } else {
                    isSetNeutralText = false;
                }
                neutral.setVisibility(isSetNeutralText ? View.VISIBLE : View.GONE);
            }

            {
                Object s;
                boolean isSetPositiveText = true;
                if (getArguments().containsKey(EXTRA_POSITIVE_TEXT)) {
                    s = getArguments().get(EXTRA_POSITIVE_TEXT);
                    if (s instanceof Integer) {
                        s = getString((int) s);
                    }
                    textPositive.setText((CharSequence) s);
                } else {
                    isSetPositiveText = false;
                }
                positive.setVisibility(isSetPositiveText ? View.VISIBLE : View.GONE);
            }

            // All three buttons share one listener, which tells them apart by view id.
            for (View commandView : new View[]{negative, neutral, positive}) {
                commandView.setOnClickListener(commandViewsOnClickListener);
            }
        }

        /**
         * Maps the clicked id to its action argument. With the arguments from
         * showNativeAdFragmentForLeaving, Exit stops audio and calls finishActivity, Minimize only
         * calls finishActivity, and Cancel dismisses.
         */
        private final View.OnClickListener commandViewsOnClickListener = view -> {
            int action;
            switch (view.getId()) {
                case R.id.cmd__negative: {
                    action = getArguments().getInt(EXTRA_NEGATIVE_ACTION, ACTION_NOTHING);
                    break;
                }
                case R.id.cmd__neutral: {
                    action = getArguments().getInt(EXTRA_NEUTRAL_ACTION, ACTION_NOTHING);
                    break;
                }
                case R.id.cmd__positive: {
                    action = getArguments().getInt(EXTRA_POSITIVE_ACTION, ACTION_NOTHING);
                    break;
                }
                default: {
                    action = ACTION_NOTHING;
                }
            }
            // Detaches the activity's shared ad view first, so a later popup can attach it again.
            bodyView.removeAllViews();
            switch (action) {
                case ACTION_CLOSE: {
                    finishActivity();
                    break;
                }
                case ACTION_EXIT: {
                    AudioPlayer.stop(getContext());
                    finishActivity();
                    break;
                }
                default: {
                    // Reached for ACTION_NOTHING and for any unknown action value.
                    dismiss();
                    // Load a fresh native ad for the next time the popup is shown.
                    getActivity().runOnUiThread(() -> ((AdActivity) getActivity()).checkToSetupNativeAdFragment());
                    break;
                }
            }
        };

        @Override
        public void onDestroy() {
            // Detaches the ad view, which belongs to the activity, so this fragment's destroyed
            // layout does not keep it.
            if (bodyView != null) {
                bodyView.removeAllViews();
            }
            super.onDestroy();
        }
    }
}
