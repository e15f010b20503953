/*
 * Runs the app's main screen, which keeps one content fragment in a frame and swaps it in response
 * to the drawer, the bottom navigation and the options menu, all three of which feed item ids into
 * handleCommonMenuItemClick. Each content fragment carries a ContentFragment value in its
 * arguments under EXTRA_CONTENT_FRAGMENT; findContentFragment reads that value to tell what is
 * shown, and switchToFragment uses it to skip replacing content already on screen. onCreate sets
 * up the default Bible content and the views, handles an open-book intent, starts background work
 * and remote config, and may schedule a restart for when blocked ads become available again. Back
 * presses first close the drawer, then return to the Bible, and only from there leave the
 * activity.
 */
package app.activities;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.App;
import app.BuildConfig;
import app.R;
import app.adapters.AdapterOfVerses;
import app.ads.AdClicks;
import app.fragments.AdFragment;
import app.fragments.FragmentAudioPlayerEntrance;
import app.fragments.FragmentBook;
import app.fragments.FragmentImageSharing;
import app.fragments.FragmentOfBibleImages;
import app.fragments.FragmentOfBookGroups;
import app.fragments.FragmentOfImageCategories;
import app.fragments.FragmentOfImageGroups;
import app.fragments.FragmentOfVerses;
import app.fragments.RatingFragment;
import app.kit.AppSettings;
import app.kit.CloudEvents;
import app.kit.RemoteCfg;
import app.kit.Theme;
import app.receivers.Notifs;
import app.services.AudioPlayer;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import d.cheap.Api;
import d.fad7.ActivityWithFragments;
import d.fad7.utils.Themes;
import d.res.Ru;
import d.res.Timer;
import d.res.Views;
import d.res.intents.EmailBuilder;
import d.wls.ToastsService;

import dl.ad_settings.AdPlace;
import dl.ad_settings.SyncService;
import dl.app_messages.Jobs;
import dl.app_messages.MsgIntent;
import dl.app_messages.Notif;
import dl.bible_quiz.fragments.FragmentQuiz;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MainActivity extends AdActivity
{
    private static final String LOG_TAG = App.TAG;
    /**
     * Prefix for the action, extra keys and log messages of this activity; every key below appends
     * its own suffix to it, so the keys cannot clash with those of other components.
     */
    private static final String ID = "d7948985-f47e9bf0-f09712d8-d166cbaa.MainActivity";
    /**
     * The frame whose fragment switchToFragment replaces and findContentFragment inspects.
     */
    private static final int ID_OF_CONTENT_FRAGMENT = R.id.content;
    /**
     * Drawer side used both to test whether the drawer is open and to close it.
     */
    private static final int NAVIGATION_VIEW_DRAWER_GRAVITY = GravityCompat.START;
    /**
     * onActivityResult reacts only to results arriving with this request code.
     */
    private static final int REQ_REMOVE_ADS = 199;

    /**
     * Contiene los elementos de los menús que tienen un evento asignado.
     */
    private static final Map<Integer, CloudEvents.Event> MAP_MENU_EVENTS;
    /**
     * Fills the map of menu ids to analytics events, then wraps it as unmodifiable so the shared
     * static map cannot change at runtime; ids without an entry, such as exit or remove-ads, send
     * no event.
     */
    static
    {
        Map<Integer, CloudEvents.Event> map = new HashMap<>();
        map.put(R.id.action__the_bible, CloudEvents.Event.USER_CLICKS_MENU_BIBLE);
        map.put(R.id.action__christian_images, CloudEvents.Event.USER_CLICKS_MENU_CHRISTIAN_IMAGES);
        map.put(R.id.action__image_categories, CloudEvents.Event.USER_CLICKS_MENU_IMAGE_CATEGORIES);
        map.put(R.id.action__favorite_images, CloudEvents.Event.USER_CLICKS_MENU_FAVORITE_IMAGES);
        map.put(R.id.action__daily_verses, CloudEvents.Event.USER_CLICKS_MENU_DAILY_VERSES);
        map.put(R.id.action__favorite_verses, CloudEvents.Event.USER_CLICKS_MENU_FAVORITE_VERSES);
        map.put(R.id.action__favorite_verse_notes, CloudEvents.Event.USER_CLICKS_MENU_ADDED_NOTES);
        map.put(R.id.action__downloaded_audios, CloudEvents.Event.USER_CLICKS_MENU_DOWNLOADED_AUDIOS);
        map.put(R.id.action__quizzes, CloudEvents.Event.USER_CLICKS_MENU_QUIZZES);
        map.put(R.id.action__theme, CloudEvents.Event.USER_CLICKS_MENU_THEMES);
        map.put(R.id.action__share, CloudEvents.Event.USER_CLICKS_MENU_SHARE);
        map.put(R.id.action__contact_email, CloudEvents.Event.USER_CLICKS_MENU_CONTACT_SUPPORT);
        map.put(R.id.action__change_ad_consent, CloudEvents.Event.USER_CLICKS_MENU_CHANGE_AD_CONSENT);
        map.put(R.id.action__privacy_policy, CloudEvents.Event.USER_CLICKS_MENU_PRIVACY_POLICY);
        MAP_MENU_EVENTS = Collections.unmodifiableMap(map);
    }

    /**
     * Tags for the content frame, stored as a Serializable argument and compared with == in
     * findContentFragment, which holds because each enum constant is a single instance.
     */
    private enum ContentFragment
    {
        THE_BIBLE, CHRISTIAN_IMAGES, FAVORITE_IMAGES, DAILY_VERSES, FAVORITE_VERSES, FAVORITE_VERSE_NOTES, DOWNLOADED_SOUNDS, QUIZZES,
    }

    public static final String EXTRA_SUBTITLE = ID + ".SUBTITLE";

    /**
     * Indica el contenido que se presenta en el frame.
     * Tipo: {@link MainActivity.ContentFragment}.
     */
    private static final String EXTRA_CONTENT_FRAGMENT = ID + ".content_fragment";

    /**
     * Acción para abrir la actividad y ver el contenido del libro indicado.
     * Requiere: {@link MainActivity#EXTRA_BOOK_ID}, {@link MainActivity#EXTRA_CHAPTER}, {@link MainActivity#EXTRA_VERSE}.
     */
    private static final String ACTION_OPEN_BOOK = ID + ".open_book";

    /**
     * Tipo: {@link Long}.
     */
    private static final String EXTRA_BOOK_ID = ID + ".book_id";

    /** Tipo: {@link Integer}. */
    private static final String EXTRA_CHAPTER = ID + ".chapter";

    /** Tipo: {@link Integer}. */
    private static final String EXTRA_VERSE = ID + ".verse";

    /**
     * Shared remote config instance; onCreate sets its fetch interval and defaults and then
     * fetches and activates it.
     */
    private final FirebaseRemoteConfig remoteCfg = FirebaseRemoteConfig.getInstance();

    private Toolbar toolbar;
    private BottomNavigationView bottomNavigationView;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    /**
     * Set only when onCreate finds a future ad unblock time; cleared by cancelUnblockingAdTimer,
     * both when it fires and in onDestroy.
     */
    private Timer unblockingAdTimer;

    /**
     * Drawer clicks: handled items close the drawer inside the handler, unhandled ids still close
     * it here, and true is returned either way so the item is shown as selected.
     */
    private final NavigationView.OnNavigationItemSelectedListener navigationViewOnNavigationItemSelectedListener = item ->
    {
        if (handleCommonMenuItemClick(item.getItemId()))
        {
            return true;
        }
        closeDrawer();
        return true;
    };
    /**
     * Bottom bar clicks return the handler's result, so an unhandled id leaves its item
     * unselected.
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener bottomNavigationOnItemSelectedListener = item ->
    {
        return handleCommonMenuItemClick(item.getItemId());
    };

    /**
     * onCreate reads these extras when the action matches, defaulting each to -1 when absent.
     */
    public static Intent newIntentForOpeningBook(Context context, long bookId, int chapter, int verse)
    {
        return new Intent(context, MainActivity.class)
                .setAction(ACTION_OPEN_BOOK)
                .putExtra(EXTRA_BOOK_ID, bookId)
                .putExtra(EXTRA_CHAPTER, chapter)
                .putExtra(EXTRA_VERSE, verse);
    }
    public static ActivityWithFragments.IntentBuilder newBuilderForOpeningBook(Context context, long bookId, int chapter, int verse)
    {
        // Same open-book intent, wrapped in a builder so callers can configure it further before
        // starting.
        return new ActivityWithFragments.IntentBuilder(context, newIntentForOpeningBook(context, bookId, chapter, verse));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Background scheduling, old-file cleanup, ad-settings sync and clearing of recorded ad
        // clicks run on each onCreate, before the default content is configured.
        Notifs.startServiceToMakeSchedules(this);
        FragmentImageSharing.startThreadToCleanupOldFiles(this);
        SyncService.start(this);
        AdClicks.clear();

        // Default content is the book-group list tagged THE_BIBLE, so findContentFragment
        // recognises it and onBackPressed treats it as the home content; this setup precedes
        // super.onCreate.
        Bundle contentArgs = new Bundle();
        contentArgs.putSerializable(EXTRA_CONTENT_FRAGMENT, ContentFragment.THE_BIBLE);
        assignIntentBuilder()
                .setUseToolbarAsActionBar(false)
                .setLayoutId(R.layout.activity__main)
                .setFragment(FragmentOfBookGroups.class, ID_OF_CONTENT_FRAGMENT, contentArgs);
        super.onCreate(savedInstanceState);

        drawerLayout = Views.findById(this, R.id.drawer);
        navigationView = Views.findById(this, R.id.navigation);
        bottomNavigationView = Views.findById(this, R.id.bottom_navigation);
        // The toolbar field is assigned inside this call, so it is already set when
        // setSupportActionBar and the color calls use it.
        Themes.applyActionBarTheme(this, toolbar = Views.findById(this, R.id.toolbar));
        setSupportActionBar(toolbar);
        @ColorInt int color = Ru.getColor(this, R.color.action_bar__text);
        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);
        if (navigationView != null)
        {
            // Para que los íconos utilicen su color original y no se modifiquen cuando cambiamos de tema.
            navigationView.setItemIconTintList(null);
            navigationView.setNavigationItemSelectedListener(navigationViewOnNavigationItemSelectedListener);
            Menu menu = navigationView.getMenu();
            // The remove-ads item stays visible only when removal is enabled by the resource flag
            // and the user has not yet bought it; for example, after a purchase it is hidden on
            // the next start.
            MenuItem item = menu != null ? menu.findItem(R.id.action__remove_ads) : null;
            if (item != null)
            {
                // Si no vamos a usar la eliminación de anuncios entonces ocultamos el item del menú.
                item.setVisible(getResources().getBoolean(R.bool.ads__removal__enabled) &&
                        !AppSettings.user_bought_ad_removal(this));
            }
            item = menu != null ? menu.findItem(R.id.action__theme) : null;
            if (item != null)
            {
                // The theme item's title names the theme currently loaded from settings.
                item.setTitle(getString(R.string.fmt__theme_x, getString(Theme.load(this).resName)));
            }
        }
        if (bottomNavigationView != null) bottomNavigationView.setOnNavigationItemSelectedListener(bottomNavigationOnItemSelectedListener);
        if (drawerLayout != null)
        {
            // The toggle links the toolbar's drawer icon to the drawer; syncState after
            // registering the listener makes the icon match the drawer's current open or closed
            // state.
            actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.text__open_drawer, R.string.text__close_drawer);
            drawerLayout.addDrawerListener(actionBarDrawerToggle);
            actionBarDrawerToggle.syncState();
        }

        final Intent intent = getIntent();
        // String.valueOf turns a missing action into the text "null", which matches no case, so an
        // intent without an action falls to the default branch instead of failing.
        switch (String.valueOf(getIntent().getAction()))
        {
            case ACTION_OPEN_BOOK:
                FragmentBook.startWithActivity(this, intent.getLongExtra(EXTRA_BOOK_ID, -1), intent.getIntExtra(EXTRA_CHAPTER, -1), intent.getIntExtra(EXTRA_VERSE, -1));
                break;

            default:
                break;
        }
        // The rating dialog appears only when the returned start count is exactly 2; later counts
        // such as 3 or 4 never show it again.
        if (AppSettings.incrementAppStartCount(this) == 2)
        {
            new RatingFragment().show(getSupportFragmentManager());
        }
        sendFirebaseEvents();
        // Remote config may fetch at most once every 3600 seconds (one hour); the XML defaults
        // apply until a fetch is activated.
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L).build();
        remoteCfg.setConfigSettingsAsync(settings);
        remoteCfg.setDefaultsAsync(R.xml.firebase__remote_config__defaults);
        remoteCfg.fetchAndActivate()
                .addOnCompleteListener(this, task ->
                {
                    if (task.isSuccessful())
                    {
                        Log.i(LOG_TAG, ID + "::firebase-remote-config -> fetched, result: " + task.getResult());
                        RemoteCfg.dbg(this);
                    }
                    else
                    {
                        Log.i(LOG_TAG, ID + "::firebase-remote-config -> failed to fetch");
                    }
                });
        // A future unblock time schedules a restart at that moment; for example, a time ten
        // minutes ahead fires the timer in ten minutes, while a time already past schedules
        // nothing.
        final long unblockTime = AppSettings.Ads.unblockTime(this);
        if (unblockTime > System.currentTimeMillis())
        {
            unblockingAdTimer = Timer.runAt(unblockTime, () ->
            {
                Log.i(LOG_TAG, ID + " -> restarting to unblock ads...");
                // The timer clears itself first so that onDestroy, which runs as the old task
                // ends, does not cancel it a second time.
                cancelUnblockingAdTimer();
                new ActivityWithFragments.IntentBuilder(MainActivity.this, MainActivity.class)
                        .makeRestartTask()
                        .start();
            });
        }
        // After a three-second delay, app messages are downloaded with a notification whose tap
        // opens the messages screen; the application context is used because the thread may
        // outlive this activity, and any failure, including interruption, is only logged.
        new Thread(() ->
        {
            try
            {
                Thread.sleep(3_000L);
                Context ctx = getApplicationContext();
                MsgIntent msgIntent = new MsgIntent(ActivityOfAppMessages.newIntent(ctx), MsgIntent.Type.ACTIVITY);
                Jobs.downloadMessages(ctx, new Notif(R.drawable.ic__stat__main,
                        R.mipmap.launcher_icon,
                        PendingIntent.getActivity(ctx, 0, msgIntent.intent, PendingIntent.FLAG_UPDATE_CURRENT)), msgIntent);
            }
            catch (Throwable t)
            {
                Log.e(LOG_TAG, t.getMessage(), t);
            }
        }).start();
        print_logs();
        // The callback may arrive off the main thread, so the checks run first and the fragment
        // transaction is posted with runOnUiThread.
        Api.start_thread_to_download_messages(getApplicationContext(), (fragmentClass, fragmentArguments) ->
        {
            // No se muestra el anuncio si la actividad está terminando o si el usuario pagó para quitar los anuncios.
            if (!isFinishing() && !AppSettings.user_bought_ad_removal(this)) runOnUiThread(() ->
            {
                try {
                    // newInstance needs a public no-argument constructor; a failure there or in
                    // the transaction is logged and the ad is skipped.
                    Fragment fragment = fragmentClass.newInstance();
                    fragment.setArguments(fragmentArguments);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment__ad__container, fragment)
                            .commit();
                } catch (Throwable t) {
                    Log.e(LOG_TAG, t.getMessage(), t);
                }
            });
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The same menu ids are handled in onOptionsItemSelected through the shared handler.
        getMenuInflater().inflate(R.menu.activity__main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Ids the shared handler does not know, which return false, fall through to the default
        // handling of the superclass.
        if (handleCommonMenuItemClick(item.getItemId())) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The toggle exists only when a drawer layout was found, so it is forwarded configuration
        // changes only in that case.
        if (actionBarDrawerToggle != null)
        {
            actionBarDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(LOG_TAG, ID + "::onActivityResult() -> requestCode=" + requestCode + " resultCode=" + resultCode);
        switch (requestCode)
        {
            // RESULT_OK and result code 3 both record the purchase, send the one-time event, start
            // a restarted task and finish this instance; RESULT_CANCELED and RESULT_FIRST_USER
            // change nothing, and any other code shows an error toast.
            case REQ_REMOVE_ADS:
                switch (resultCode)
                {
                    case RESULT_OK:
                    case 3:
                        AppSettings.set_user_bought_ad_removal(this, true);
                        CloudEvents.sendOnce(this, CloudEvents.OneTimeEvent.USER_PAID_TO_REMOVE_ADS);
                        // The restarted task rebuilds the screens with the purchase flag already
                        // saved; finish then closes this instance.
                        new ActivityWithFragments.IntentBuilder(MainActivity.this)
                                .makeRestartTask()
                                .start();
                        finish();
                        break;

                    case RESULT_CANCELED:
                    case RESULT_FIRST_USER:
                        break;

                    default:
                        ToastsService.toastShort(this, R.string.msg__unknown_error_try_again);
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back press order: an open drawer is closed first; content other than the Bible returns
        // to the Bible; only from the Bible does back stop audio and leave.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(NAVIGATION_VIEW_DRAWER_GRAVITY))
        {
            closeDrawer();
            return;
        }
        if (findContentFragment(ContentFragment.THE_BIBLE) == null)
        {
            handleCommonMenuItemClick(R.id.action__the_bible);
            return;
        }
        AudioPlayer.stop(this);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling here stops a pending timer from restarting the app after this activity is
        // destroyed.
        cancelUnblockingAdTimer();
        super.onDestroy();
    }

    private void print_logs()
    {
        // The ad-place check runs on its own thread, and its result is only logged.
        new Thread(() ->
        {
            Context context = getApplicationContext();
            Log.i(LOG_TAG, ID + " -> app-open-ad enabled: " + AdPlace.APP_OPEN.isEnabled(context));
        }).start();
    }

    private void cancelUnblockingAdTimer()
    {
        if (unblockingAdTimer != null)
        {
            unblockingAdTimer.cancel();
            unblockingAdTimer = null;
        }
    }

    private void sendFirebaseEvents()
    {
        // One day is 86,400,000 ms (24 × 60 × 60 × 1000); if the install time cannot be read, no
        // event is sent.
        final long oneDay = 86_400_000L, firstInstallTime;
        try
        {
            firstInstallTime = getPackageManager().getPackageInfo(BuildConfig.APPLICATION_ID, 0).firstInstallTime;
        }
        catch (Throwable t)
        {
            Log.e(LOG_TAG, t.getMessage(), t);
            return;
        }
        long currentTime = System.currentTimeMillis();
        // Only one threshold is checked per start: installed 5 days ago sends the 3-day event, 8
        // days ago sends the 7-day event, so a user who first reopens after day 7 never sends the
        // 3-day event.
        if (currentTime > firstInstallTime + 7 * oneDay)
        {
            CloudEvents.sendOnce(this, CloudEvents.OneTimeEvent.USER_KEPT_APP_7_DAYS);
        }
        else if (currentTime > firstInstallTime + 3 * oneDay)
        {
            CloudEvents.sendOnce(this, CloudEvents.OneTimeEvent.USER_KEPT_APP_3_DAYS);
        }
    }

    private void closeDrawer()
    {
        drawerLayout.closeDrawer(NAVIGATION_VIEW_DRAWER_GRAVITY);
    }

    private boolean handleCommonMenuItemClick(int itemId)
    {
        try
        {
            // The analytics event is sent before any navigation, and a failure while sending is
            // logged so it never blocks the menu action.
            CloudEvents.Event event = MAP_MENU_EVENTS.get(itemId);
            if (event != null)
            {
                CloudEvents.send(MainActivity.this, event);
            }
        }
        catch (Throwable t)
        {
            Log.e(LOG_TAG, t.getMessage(), t);
        }
        switch (itemId)
        {
            // Home goes through onBackPressed, so it follows the same drawer, Bible, then exit
            // order.
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action__exit:
                AudioPlayer.stop(this);
                // Exit calls the superclass back handling directly, skipping this class's override
                // and its return to the Bible.
                super.onBackPressed();
                return true;

            case R.id.action__the_bible:
                Bundle bundle = new Bundle();
                // If the Bible is already shown, switchToFragment changes nothing, but the drawer
                // still closes.
                bundle.putSerializable(FragmentOfBookGroups.EXTRA_MODE, FragmentOfBookGroups.Mode.BOOKS);
                switchToFragment(ContentFragment.THE_BIBLE, FragmentOfBookGroups.class, bundle);
                closeDrawer();
                return true;

            case R.id.action__christian_images:
                // The image interstitial needs both the resource flag and the enabled ad place,
                // and it is requested before the content changes.
                if (getResources().getBoolean(R.bool.ads__image_interstitials) && AdPlace.IMAGE_INTERSTITIAL.isEnabled(this))
                {
                    showInterstitialAd(AdPlace.IMAGE_INTERSTITIAL, null);
                }
                // Images and categories share the CHRISTIAN_IMAGES tag: when that group is shown
                // only its inner fragment switches, otherwise the group is created with the wanted
                // inner fragment as its startup page.
                if (findContentFragment(ContentFragment.CHRISTIAN_IMAGES) != null)
                {
                    FragmentOfImageGroups.switchToFragment(this, FragmentOfBibleImages.class);
                }
                else
                {
                    Bundle args = new Bundle();
                    args.putSerializable(FragmentOfImageGroups.EXTRA_STARTUP_FRAGMENT, FragmentOfBibleImages.class);
                    switchToFragment(ContentFragment.CHRISTIAN_IMAGES, FragmentOfImageGroups.class, args);
                }
                closeDrawer();
                return true;

            case R.id.action__image_categories:
                if (findContentFragment(ContentFragment.CHRISTIAN_IMAGES) != null)
                {
                    FragmentOfImageGroups.switchToFragment(this, FragmentOfImageCategories.class);
                }
                else
                {
                    Bundle args = new Bundle();
                    args.putSerializable(FragmentOfImageGroups.EXTRA_STARTUP_FRAGMENT, FragmentOfImageCategories.class);
                    switchToFragment(ContentFragment.CHRISTIAN_IMAGES, FragmentOfImageGroups.class, args);
                }
                closeDrawer();
                return true;

            case R.id.action__favorite_images:
                // onlyFavorites: true
                if (findContentFragment(ContentFragment.FAVORITE_IMAGES) == null)
                {
                    Bundle args = new Bundle();
                    args.putSerializable(FragmentOfImageGroups.EXTRA_STARTUP_FRAGMENT, FragmentOfBibleImages.class);
                    args.putBoolean(FragmentOfImageGroups.EXTRA_ONLY_FAVORITES, true);
                    switchToFragment(ContentFragment.FAVORITE_IMAGES, FragmentOfImageGroups.class, args);
                }
                closeDrawer();
                return true;

            case R.id.action__daily_verses:
                // Unlike the image case, the daily-verses interstitial is requested without
                // checking a resource flag here.
                showInterstitialAd(AdPlace.INTERSTITIAL_FOR_CLICK_OF_DAILY_VERSES, null);
                if (findContentFragment(ContentFragment.DAILY_VERSES) == null)
                {
                    Bundle args = new Bundle();
                    args.putSerializable(FragmentOfVerses.EXTRA_MODE, AdapterOfVerses.Mode.DAILY_VERSE);
                    switchToFragment(ContentFragment.DAILY_VERSES, FragmentOfVerses.class, args);
                }
                closeDrawer();
                return true;

            case R.id.action__favorite_verses:
                if (findContentFragment(ContentFragment.FAVORITE_VERSES) == null)
                {
                    // Passing null args leaves FragmentOfVerses without EXTRA_MODE;
                    // switchToFragment still creates a bundle to hold the content tag.
                    switchToFragment(ContentFragment.FAVORITE_VERSES, FragmentOfVerses.class, null);
                }
                closeDrawer();
                return true;

            case R.id.action__favorite_verse_notes:
                if (findContentFragment(ContentFragment.FAVORITE_VERSE_NOTES) == null)
                {
                    Bundle args = new Bundle();
                    args.putSerializable(FragmentOfVerses.EXTRA_MODE, AdapterOfVerses.Mode.NOTE);
                    switchToFragment(ContentFragment.FAVORITE_VERSE_NOTES, FragmentOfVerses.class, args);
                }
                closeDrawer();
                return true;

            case R.id.action__quizzes:
                // Quizzes open in a separate activity with its own layout, an ad fragment given an
                // empty bundle, and night mode forced off through an extra; the content frame here
                // does not change.
                Bundle args = new Bundle();
                ActivityWithFragments.IntentBuilder quizBuilder = new ActivityWithFragments.IntentBuilder(MainActivity.this, HomeAsUpActivity.class)
                        .setUseToolbarAsActionBar(false)
                        .setLayoutId(R.layout.activity__quiz)
                        .addFragment(AdFragment.class, R.id.fragment__ad, args)
                        .addFragment(FragmentQuiz.class, R.id.fragment__quiz)
                        .setTitle(R.string.quizzes);
                quizBuilder.getIntent().putExtra(HomeAsUpActivity.EXTRA_LOCAL_NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_NO);
                quizBuilder.start();
                closeDrawer();
                return true;

            case R.id.action__change_ad_consent:
                // Unlike the navigation cases, this branch does not close the drawer.
                collectUserAdConsent();
                return true;

            case R.id.action__downloaded_audios:
                // The audio entry chooses the player screen or the entrance screen depending on
                // FragmentAudioPlayerEntrance.is_shown.
                if (FragmentAudioPlayerEntrance.is_shown(this))
                {
                    startActivity(new Intent(this, AudioPlayerActivity.class));
                }
                else
                {
                    startActivity(new Intent(this, AudioPlayerEntranceActivity.class));
                }
                closeDrawer();
                return true;

            case R.id.action__share:
                try
                {
                    // The text joins the app-for-Android phrase and the store link with ": "; if
                    // no app can receive ACTION_SEND, the error is only logged.
                    String shareText = String.format("%s: %s", getString(R.string.ptext__s_for_android,
                            getString(R.string.main_app_name)), App.URL_GOOGLE_PLAY_STORE_APP);
                    startActivity(new Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, shareText));
                }
                catch (ActivityNotFoundException e)
                {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
                return true;

            case R.id.action__theme:
                // The activity finishes only when the theme switch reports that a restart was
                // started.
                if (Theme.switchThemeAndRestart(this)) finish();
                return true;

            case R.id.action__contact_email:
                new EmailBuilder(this)
                        .addRecipients(getString(R.string.about__support_email))
                        .setSubject(getString(R.string.main_app_name))
                        .start();
                return true;

            case R.id.action__privacy_policy:
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about__privacy_policy_uri))));
                }
                catch (ActivityNotFoundException e)
                {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
                return true;

            case R.id.action__remove_ads:
                show_ad_removal_dialog();
                return true;

            // False lets callers fall back: options items go to the superclass, bottom items stay
            // unselected and drawer clicks only close the drawer.
            default:
                return false;
        }
    }

    private Fragment findContentFragment(ContentFragment contentFragmentId) // This is the id of the content fragment for the «Main» activity.
    {
        FragmentManager fm = getSupportFragmentManager();
        Fragment contentFragment;
        // Returns the frame's fragment only when its arguments carry the requested tag; an empty
        // frame, a fragment without arguments or one with another tag all give null.
        if (fm != null && (contentFragment = fm.findFragmentById(ID_OF_CONTENT_FRAGMENT)) != null && contentFragment.getArguments() != null &&
                contentFragment.getArguments().getSerializable(EXTRA_CONTENT_FRAGMENT) == contentFragmentId)
        {
            return contentFragment;
        }
        return null;
    }

    /**
     * Intenta cambiar el fragment visible en el frame de contenido.
     * @param contentFragmentId Indica el contenido que se va a mostrar.
     * @param fragmentClass Indica la clase que implementa el fragmento a mostrar.
     * @param args Indica los argumentos que se podrán consultar desde el fragmento.
     * @return Indica si fue posible cambiar el fragment.
     */
    private boolean switchToFragment(ContentFragment contentFragmentId, Class<? extends Fragment> fragmentClass, Bundle args)
    {
        // A null tag or content already showing returns false without any transaction.
        if (contentFragmentId != null && findContentFragment(contentFragmentId) == null)
        {
            try
            {
                if (args == null)
                {
                    args = new Bundle();
                }
                // The tag is added to the caller's bundle itself, or to a new bundle when none was
                // given.
                args.putSerializable(EXTRA_CONTENT_FRAGMENT, contentFragmentId);
                Fragment fragment = fragmentClass.newInstance();
                // Arguments a fragment's constructor already set are kept and merged with the
                // given ones, and on a duplicate key the given value wins.
                if (fragment.getArguments() != null)
                {
                    fragment.getArguments().putAll(args);
                }
                else
                {
                    fragment.setArguments(args);
                }
                // The replace is not added to the back stack, so back navigation follows
                // onBackPressed's return-to-Bible rule instead of popping fragments; commit
                // applies the change asynchronously.
                getSupportFragmentManager().beginTransaction().replace(ID_OF_CONTENT_FRAGMENT, fragment).commit();
                return true;
            }
            catch (Throwable t)
            {
                Log.e(LOG_TAG, t.getMessage(), t);
                return false;
            }
        }
        return false;
    }
}
