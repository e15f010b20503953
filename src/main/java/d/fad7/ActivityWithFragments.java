/*
 * Hosts fragments that are described by intent extras in an AppCompat activity, and adds optional
 * night mode, theme overlays, toolbar, padding, dialog sizing and a runtime-permission flow. The
 * nested IntentBuilder writes the extras. onCreate reads them in a fixed order: night mode and
 * theme first, then super.onCreate, the content view, fragments on a fresh start only, then title
 * and home-as-up. All setContentView overloads place their view inside one shared RelativeLayout
 * root, which buildRootView makes once and which keeps any toolbar container on top. Permission
 * checks run from onStart through a PermissionsHandler, and the replies from Fad7 dialogs come
 * back through handleFad7Msg.
 */
package d.fad7;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import d.fad7.utils.Themes;
import d.gi3.Gi3;
import d.res.Ru;
import d.res.Views;
import d.res.intents.ActivityBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("WeakerAccess unused")
public class ActivityWithFragments extends AppCompatActivity implements Fad7Handler {
    /**
     * Key of an activity meta-data entry whose int value becomes the theme, but only when the
     * intent carries no theme extra.
     */
    public static final String METADATA_DEFAULT_THEME                                = "defaultTheme";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on this code
     * and ignores all others.
     */
    private static final int    REQ_REQUEST_PERMISSIONS                              = 98;
    public static final  int    FIRST_REQUEST_CODE                                   = 99;
    /**
     * Intent extra keys that IntentBuilder writes and that onCreate, setContentView, buildRootView
     * and loadFragments read; each begins with the ID string.
     */
    public static final  String EXTRA_FRAGMENT_INFO_LIST                             = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.fragment_info_list";
    public static final  String EXTRA_PADDING                                        = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.padding";
    public static final  String EXTRA_SET_HOME_AS_UP                                 = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.set_home_as_up";
    public static final  String EXTRA_HOME_AS_UP_ICON                                = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.home_as_up_icon";
    public static final  String EXTRA_LAYOUT_ID                                      = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.layout_id";
    public static final  String EXTRA_USE_TOOLBAR_AS_ACTION_BAR                      = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.use_toolbar_as_action_bar";
    public static final  String EXTRA_TOOLBAR_LAYOUT                                 = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.toolbar_layout";
    public static final  String EXTRA_USE_ACTION_BAR_STYLE_FOR_TOOLBAR               = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.use_action_bar_style_for_toolbar";
    public static final  String EXTRA_USE_WRAP_CONTENT_HEIGHT                        = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.use_wrap_content_height";
    public static final  String EXTRA_USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS        = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.use_fixed_dialog_size_for_large_screens";
    public static final  String EXTRA_DIALOG_FRAGMENT                                = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.dialog_fragment";
    public static final  String EXTRA_LOCAL_NIGHT_MODE                               = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.local_night_mode";
    /**
     * Private marker stored in the activity's own intent once the permission check has run, so
     * later onStart calls skip it unless forced.
     */
    private static final String EXTRA_CHECKED_PERMISSIONS_HANDLER                    = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.checked_permissions_handler";
    /**
     * Task ids given to the Fad7 dialogs; handleFad7Msg compares them to tell which dialog
     * replied.
     */
    private static final String TASK_REQUEST_PERMISSIONS                             = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.request_permissions";
    private static final String TASK_SHOW_PERMISSIONS_USER_DENIAL_EXPLAINING_MESSAGE = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.show_permissions_user_denial_explaining_message";
    /**
     * Returned by fad7HandlerId and used as the prefix of this class's log messages.
     */
    private static final String ID                                                   = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments";
    static {
        // Builds the set of night modes that fk_set_night_mode and IntentBuilder.setLocalNightMode
        // accept; any other int is logged and ignored.
        final Set<Integer> localNightModes = new HashSet<>();
        for (int mode : new int[]{
                AppCompatDelegate.MODE_NIGHT_NO,
                AppCompatDelegate.MODE_NIGHT_YES,
                AppCompatDelegate.MODE_NIGHT_AUTO,
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
                AppCompatDelegate.MODE_NIGHT_UNSPECIFIED,
                AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY,
                AppCompatDelegate.MODE_NIGHT_AUTO_TIME
        }) {
            localNightModes.add(mode);
        }
        // Made unmodifiable so the shared static set stays fixed after class initialisation.
        LOCAL_NIGHT_MODES = Collections.unmodifiableSet(localNightModes);
    }
    private static final Set<Integer> LOCAL_NIGHT_MODES;
    /**
     * Runnables queued by addFragmentTasks and run once in onResumeFragments; null while nothing
     * is queued.
     */
    private List<Runnable> fragmentTasks;
    /**
     * RelativeLayout found in the default layout, created lazily by buildRootView; every content
     * view is added as its child.
     */
    private RelativeLayout rootView;
    /**
     * Holds the toolbar when EXTRA_USE_TOOLBAR_AS_ACTION_BAR is set, otherwise null;
     * setContentView lays content out below it and keeps it when it clears the root.
     */
    private ViewGroup      toolbarContainer;
    private ActionMode     actionMode;
    /**
     * True only while buildRootView runs, so the setContentView overrides pass straight to the
     * superclass instead of nesting the view into the root again.
     */
    private boolean        buildingRootView                                   = false;
    /**
     * Last orientation seen; onConfigurationChanged compares against it so dialog sizing is redone
     * only when the orientation actually flips.
     */
    private int            screenOrientation;
    /**
     * Set when a permission request is denied; the explaining message is then shown from onResume.
     */
    private boolean        showPermissionsUserDenialExplainingMessageFlag     = false;
    /**
     * Stays null below API 23, because setPermissionsHandler stores it only on API 23 and above.
     */
    private PermissionsHandler permissionsHandler;

    /**
     * Wraps the given intent in a new IntentBuilder; the cast changes only the static type, and
     * the instance created is an IntentBuilder whatever T the caller infers.
     */
    public static <T extends IntentBuilder> T assignIntentBuilder(Context context, Intent intent) {
        //noinspection unchecked
        return (T) new IntentBuilder(context, intent);
    }

    /**
     * Same as the static form, but bound to this activity and the intent that started it.
     */
    protected <T extends IntentBuilder> T assignIntentBuilder() {
        //noinspection unchecked
        return (T) new IntentBuilder(this, getIntent());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Theme and style changes are applied before super.onCreate and setContentView so that the
        // views inflated afterwards pick them up.
        final Intent intent = getIntent();
        //deal with local night mode
        if (intent.hasExtra(EXTRA_LOCAL_NIGHT_MODE)) {
            // The fallback applies only if the extra holds no int; a value outside
            // LOCAL_NIGHT_MODES is rejected inside fk_set_night_mode.
            fk_set_night_mode(intent.getIntExtra(EXTRA_LOCAL_NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED));
        }
        //deal with themes
        {
            //- set the default theme of the activity
            if (intent.hasExtra(ActivityBuilder.EXTRA_THEME)) {
                // An explicit theme extra takes priority over the manifest meta-data theme.
                setTheme(intent.getIntExtra(ActivityBuilder.EXTRA_THEME, 0));
            } else {
                try {
                    // Reads this activity's own manifest entry; without GET_META_DATA, metaData
                    // would be null.
                    final ActivityInfo activityInfo = getPackageManager()
                            .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
                    if (activityInfo.metaData != null && activityInfo.metaData.containsKey(METADATA_DEFAULT_THEME))
                        setTheme(activityInfo.metaData.getInt(METADATA_DEFAULT_THEME));
                } catch (PackageManager.NameNotFoundException e) {
                    // A failed lookup is only logged, and the activity keeps its manifest theme.
                    Log.e(D.TAG, e.getMessage(), e);
                }
            }
            // Overlays each listed style onto the current theme in list order; force=true lets
            // later styles override attributes already set.
            if (intent.hasExtra(ActivityBuilder.EXTRA_STYLES)) {
                final List<Integer> styles = intent.getIntegerArrayListExtra(ActivityBuilder.EXTRA_STYLES);
                final Resources.Theme theme = getTheme();
                for (int style : styles)
                    theme.applyStyle(style, true);
            }
            // Each entry goes through Ru.resolveResourceId, and the resulting id is applied as a
            // style in the same way as above.
            if (intent.hasExtra(ActivityBuilder.EXTRA_ATTR_STYLES)) {
                final List<Integer> attrs = intent.getIntegerArrayListExtra(ActivityBuilder.EXTRA_ATTR_STYLES);
                final Resources.Theme theme = getTheme();
                for (int attr : attrs) {
                    theme.applyStyle(Ru.resolveResourceId(this, attr), true);
                }
            }
        }
        super.onCreate(savedInstanceState);
        // Goes through the overridden setContentView; with the default layout id, that call
        // decides between the plain root and a single fragment container.
        setContentView(intent.getIntExtra(EXTRA_LAYOUT_ID, R.layout.fad7_f5f48ccd__activity__with_fragments));
        // Fragments are added only on a fresh start; after recreation the fragment manager
        // restores them, and adding them again would duplicate them.
        if (savedInstanceState == null)
            loadFragments();
        // The title may be a string resource id or a CharSequence; a value of any other type is
        // ignored.
        if (intent.hasExtra(ActivityBuilder.EXTRA_TITLE)) {
            final Object title = intent.getExtras().get(ActivityBuilder.EXTRA_TITLE);
            if (title instanceof Integer)
                setTitle((int) title);
            else if (title instanceof CharSequence)
                setTitle((CharSequence) title);
        }
        if (intent.getBooleanExtra(EXTRA_SET_HOME_AS_UP, false)) {
            // getSupportActionBar is null when the theme has no action bar and no toolbar was
            // installed; home-as-up is then skipped without error.
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                if (intent.hasExtra(ActivityWithFragments.EXTRA_HOME_AS_UP_ICON))
                    actionBar.setHomeAsUpIndicator(intent.getIntExtra(ActivityWithFragments.EXTRA_HOME_AS_UP_ICON, 0));
            }
        }
        // Registers a receiver only if a subclass returns a filter from shouldUseGi3.
        checkToRegisterGi3Receiver();
        // Records the starting orientation for onConfigurationChanged to compare against.
        screenOrientation = getResources().getConfiguration().orientation;
        if (intent.getBooleanExtra(EXTRA_USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS, false))
            Fad7.adjustDialogSizeForLargeScreens(getWindow());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This runs only when the activity handles the change itself rather than being recreated.
        // Sizing is redone only on an orientation flip, such as portrait to landscape, and not for
        // other configuration changes.
        if (getIntent().getBooleanExtra(EXTRA_USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS, false) && newConfig.orientation != screenOrientation) {
            screenOrientation = newConfig.orientation;
            Fad7.adjustDialogSizeForLargeScreens(getWindow());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, but the EXTRA_CHECKED_PERMISSIONS_HANDLER marker limits the real
        // check to the first start.
        handlePermissionsHandler(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the message is shown, so the message appears once per denial,
        // after the activity has resumed.
        if (showPermissionsUserDenialExplainingMessageFlag) {
            showPermissionsUserDenialExplainingMessageFlag = false;
            showPermissionsUserDenialExplainingMessage();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Runs tasks in the order they were added, then drops the list so none runs twice.
        if (fragmentTasks != null) {
            for (Runnable runnable : fragmentTasks)
                runnable.run();
            fragmentTasks = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Home acts as back only when home-as-up was requested through the intent; otherwise the
        // superclass handles the item.
        if (id == android.R.id.home && getIntent().getBooleanExtra(EXTRA_SET_HOME_AS_UP, false)) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQ_REQUEST_PERMISSIONS:
                // Any result other than granted marks the request as denied. With an empty
                // grantResults the loop does not run and the result counts as all granted.
                boolean allGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    final PermissionsHandler permissionsHandler = getPermissionsHandler();
                    if (permissionsHandler != null)
                        permissionsHandler.onPermissionsApproved();
                } else
                    showPermissionsUserDenialExplainingMessageFlag = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        // During buildRootView the call goes straight to the platform, so the base layout becomes
        // the window content.
        if (buildingRootView) {
            super.setContentView(layoutResId);
            return;
        }
        View rootView = null;
        // With the default layout id, if the intent lists exactly one fragment targeting the
        // default fragment id, a bare FrameLayout carrying that id is created and passed on. That
        // FrameLayout replaces the default layout's children inside the root. With any other
        // fragment list, buildRootView alone sets the base layout, and no further view is added.
        if (layoutResId == R.layout.fad7_f5f48ccd__activity__with_fragments) {
            final List<FragmentInfo> fragmentInfos = getIntent().getParcelableArrayListExtra(EXTRA_FRAGMENT_INFO_LIST);
            if (fragmentInfos == null || fragmentInfos.size() != 1 || fragmentInfos.get(0).id != R.id.fad7_f5f48ccd__fragment) {
                buildRootView();
            } else {
                rootView = new FrameLayout(this);
                rootView.setId(R.id.fad7_f5f48ccd__fragment);
            }
        } else {
            // Inflated with the root as parent but not attached; the two-argument overload reached
            // through the one-argument call attaches it.
            rootView = getLayoutInflater().inflate(layoutResId, getRootView(), false);
        }
        if (rootView != null) {
            setContentView(rootView);
        }
    }

    @Override
    public void setContentView(View view) {
        if (buildingRootView) {
            super.setContentView(view);
            return;
        }
        // Width always matches the parent; height wraps only when EXTRA_USE_WRAP_CONTENT_HEIGHT is
        // set.
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getIntent().getBooleanExtra(EXTRA_USE_WRAP_CONTENT_HEIGHT, false) ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (buildingRootView) {
            super.setContentView(view, params);
            return;
        }
        // Every content view goes inside the shared root, which is built on first use.
        RelativeLayout root = getRootView();
        // Copies width and height into RelativeLayout params so that a BELOW rule can be added.
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(params);
        if (toolbarContainer != null) {
            rootParams.addRule(RelativeLayout.BELOW, toolbarContainer.getId());
            // Removes every child except the toolbar container. For example, with children
            // [toolbar, A, B]: the toolbar moves i to 1, A is removed, B is removed, and the loop
            // stops at one child.
            for (int i = 0; root.getChildCount() != 1; ) {
                if (root.getChildAt(i) == toolbarContainer)
                    ++i;
                else
                    root.removeViewAt(i);
                if (i >= root.getChildCount())
                    break;
            }
        } else
            root.removeAllViews();
        // The new view is always the last child; with a toolbar it sits below the container.
        root.addView(view, rootParams);
        //-- add padding
        //noinspection deprecation
        if (getIntent().hasExtra(EXTRA_PADDING)) {
            final Padding padding = (Padding) getIntent().getSerializableExtra(EXTRA_PADDING);
            final int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.fad7_f5f48ccd__activity_horizontal_margin), verticalPadding = getResources().getDimensionPixelSize(R.dimen.fad7_f5f48ccd__activity_vertical_margin);
            switch (padding) {
                case VERTICAL:
                    view.setPadding(0, verticalPadding, 0, verticalPadding);
                    break;
                case HORIZONTAL:
                    view.setPadding(horizontalPadding, 0, horizontalPadding, 0);
                    break;
                case ALL:
                    view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // Kept so that subclasses can query or finish the active mode through getSupportActionMode
        // and finishSupportActionMode.
        this.actionMode = mode;
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        // Cleared so getSupportActionMode returns null once the mode ends.
        actionMode = null;
    }

    protected ActionMode getSupportActionMode() {
        return actionMode;
    }

    protected void finishSupportActionMode() {
        // Does nothing when no action mode is active.
        final ActionMode actionMode = getSupportActionMode();
        if (actionMode != null)
            actionMode.finish();
    }

    @Override
    protected void onDestroy() {
        // The receiver is released before the superclass tears the activity down.
        checkToUnregisterGi3Receiver();
        super.onDestroy();
    }

    //------------------------------------------------------- Fad7Handler
    @Override
    public String fad7HandlerId() {
        return ID;
    }

    @Override
    public void handleFad7Msg(Fad7 fad7, String taskId, Message msg) {
        // Reply from the rationale dialog: a msg.what of -3 leads to the system permission
        // request, and any other value goes straight to the denial message.
        if (TASK_REQUEST_PERMISSIONS.equals(taskId)) {
            switch (msg.what) {
                case -3:
                    requestPermissions(getPermissionsHandler().getPermissions(), REQ_REQUEST_PERMISSIONS);
                    break;
                default:
                    showPermissionsUserDenialExplainingMessage();
                    break;
            }
        } else if (TASK_SHOW_PERMISSIONS_USER_DENIAL_EXPLAINING_MESSAGE.equals(taskId)) {
            // Reply from the denial dialog, whatever its content: the activity finishes with
            // RESULT_CANCELED only if the handler asks for it.
            final PermissionsHandler permissionsHandler = getPermissionsHandler();
            if (permissionsHandler != null && permissionsHandler.shouldFinishWhenRequestingPermissionsNotApproved()) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }
    //------------------------------------------------------- ENDS: Fad7Handler

    protected final void buildRootView() {
        // Returns at once when the root already exists, so repeated calls from getRootView and
        // setContentView build it only once.
        if (rootView != null)
            return;
        synchronized (getClass()) {
            // The flag stays raised for the whole build so that the nested setContentView calls
            // reach the superclass.
            buildingRootView = true;
            // With wrap-content height, the base layout is inflated and set with MATCH_PARENT
            // width and WRAP_CONTENT height; otherwise it is set by id with default params.
            if (getIntent().getBooleanExtra(EXTRA_USE_WRAP_CONTENT_HEIGHT, false))
                setContentView(getLayoutInflater().inflate(R.layout.fad7_f5f48ccd__activity__with_fragments, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            else
                setContentView(R.layout.fad7_f5f48ccd__activity__with_fragments);
            // The base layout must contain a RelativeLayout with this id, because every later
            // content view is added to it.
            rootView = Views.findById(this, R.id.fad7_f5f48ccd__root);
            if (getIntent().getBooleanExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, false)) {
                toolbarContainer = new FrameLayout(this);
                toolbarContainer.setId(R.id.fad7_f5f48ccd__toolbar_container);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Pinned to the top so that content given the BELOW rule in setContentView sits
                // under the toolbar.
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                rootView.addView(toolbarContainer, params);
                // Themes.inflateToolbar returns two views: index 0 is added to the container, and
                // index 1 is cast to Toolbar and becomes the support action bar. The layout
                // defaults to the library toolbar, and action bar styling defaults to true when
                // its extra is absent.
                final View[] view_Toolbar = Themes.inflateToolbar(this, getIntent().getIntExtra(EXTRA_TOOLBAR_LAYOUT, R.layout.fad7_f5f48ccd__toolbar), R.id.fad7_f5f48ccd__toolbar, getIntent().getBooleanExtra(EXTRA_USE_ACTION_BAR_STYLE_FOR_TOOLBAR, true));
                toolbarContainer.addView(view_Toolbar[0], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                setSupportActionBar((Toolbar) view_Toolbar[1]);
            } else
                toolbarContainer = null;
            buildingRootView = false;
        }
    }

    protected RelativeLayout getRootView() {
        if (rootView == null)
            buildRootView();
        return rootView;
    }

    protected void loadFragments() {
        // Both extras are optional. Listed fragments are added into the container ids from their
        // FragmentInfo, and the dialog fragment is added without a container under its tag.
        final List<FragmentInfo> fragmentInfos = getIntent().getParcelableArrayListExtra(EXTRA_FRAGMENT_INFO_LIST);
        final FragmentInfo dialogFragment = getIntent().getParcelableExtra(EXTRA_DIALOG_FRAGMENT);
        final FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        if (fragmentInfos != null) for (FragmentInfo fInfo : fragmentInfos) {
            final Fragment f = fInfo.newFragment();
            // The container id must exist in the current content view, which is why onCreate calls
            // this only after setContentView.
            tx.add(fInfo.id, f);
        }
        if (D.DEBUG)
            Log.d(D.TAG, ID + " -> has dialog fragment: " + (dialogFragment != null) + " | tag: " + (dialogFragment != null ? dialogFragment.tag : null));
        if (dialogFragment != null) {
            final Fragment f = dialogFragment.newFragment();
            tx.add(f, dialogFragment.tag);
        }
        // Commits only when something was added, so a start without fragment extras leaves the
        // fragment manager untouched.
        if (!tx.isEmpty())
            tx.commit();
    }

    protected void setPermissionsHandler(PermissionsHandler permissionsHandler) {
        // Below API 23 the handler is not stored, so getPermissionsHandler keeps returning null
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.permissionsHandler = permissionsHandler;
        }
    }

    protected PermissionsHandler getPermissionsHandler() {
        return permissionsHandler;
    }

    /**
     * Runs the permission flow. If all permissions are already granted, onPermissionsApproved is
     * called. If a details message exists and the system advises a rationale, a dialog is shown
     * first. Otherwise the system request starts directly. Without force, the flow runs at most
     * once per intent.
     */
    protected void handlePermissionsHandler(boolean force) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        if (getIntent().getBooleanExtra(EXTRA_CHECKED_PERMISSIONS_HANDLER, false) && !force)
            return;
        // The marker is set before the handler check, so a handler set after the first onStart is
        // only checked when force is passed.
        getIntent().putExtra(EXTRA_CHECKED_PERMISSIONS_HANDLER, true);
        final PermissionsHandler permissionsHandler = getPermissionsHandler();
        if (permissionsHandler == null)
            return;
        final String[] permissions = permissionsHandler.getPermissions();
        // With null or empty permissions, nothing runs, not even onPermissionsApproved.
        if (permissions == null || permissions.length == 0)
            return;
        boolean permissionsGranted = true;
        {//simply check permissions
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }
        }
        if (permissionsGranted) {
            permissionsHandler.onPermissionsApproved();
            return;
        }
        final CharSequence permissionsDetailsMessage = permissionsHandler.getPermissionsDetailsMessage();
        {
            boolean showRationale = false;
            // A rationale is considered only when there is a details message. For example, with an
            // empty message and a rationale advised, the request goes straight to the system.
            if (!TextUtils.isEmpty(permissionsDetailsMessage)) {
                for (String permission : permissions) {
                    if (shouldShowRequestPermissionRationale(permission)) {
                        showRationale = true;
                        break;
                    }
                }
            }
            if (showRationale) {
                // The task id and this activity as handler route the dialog's reply to
                // handleFad7Msg, which then requests the permissions or shows the denial message.
                new Fad7().setTaskId(TASK_REQUEST_PERMISSIONS)
                        .addFad7Handlers(this)
                        .setTitle(R.string.fad7_f5f48ccd__text__permissions_details)
                        .setMessage(permissionsDetailsMessage)
                        .setPositiveButton(android.R.string.ok)
                        .setNegativeButton(android.R.string.cancel)
                        .setCancellable(false)
                        .show(getSupportFragmentManager());
                // The system request waits for the dialog reply instead of starting now.
                return;
            }
        }
        // The outcome arrives in onRequestPermissionsResult under REQ_REQUEST_PERMISSIONS.
        requestPermissions(permissions, REQ_REQUEST_PERMISSIONS);
    }

    /**
     * Returns true when at least one permission is missing; the handler then replaces the current
     * one and the flow is forced. Returns false when all permissions are granted or below API 23,
     * and in that case onPermissionsApproved is not called here.
     */
    public boolean handlePermissionsHandler(PermissionsHandler permissionsHandler) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        for (String p : permissionsHandler.getPermissions()) {
            if (checkCallingOrSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                setPermissionsHandler(permissionsHandler);
                handlePermissionsHandler(true);
                return true;
            }
        }
        return false;
    }

    /**
     * With an empty message, the activity finishes at once if the handler asks for it. Otherwise a
     * dialog is shown, and its reply in handleFad7Msg makes the same decision.
     */
    protected void showPermissionsUserDenialExplainingMessage() {
        final PermissionsHandler permissionsHandler = getPermissionsHandler();
        if (permissionsHandler == null)
            return;
        final CharSequence userDenialExplainingMessage = permissionsHandler.getUserDenialExplainingMessage();
        if (TextUtils.isEmpty(userDenialExplainingMessage)) {
            if (permissionsHandler.shouldFinishWhenRequestingPermissionsNotApproved()) {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else
            new Fad7().setTaskId(TASK_SHOW_PERMISSIONS_USER_DENIAL_EXPLAINING_MESSAGE)
                    .addFad7Handlers(this)
                    .setMessage(userDenialExplainingMessage)
                    .setNegativeButton(android.R.string.cancel)
                    .setCancellable(false)
                    .show(getSupportFragmentManager());
    }

    @Nullable
    protected IntentFilter shouldUseGi3() {
        return null;
    }

    protected Context getContext() {
        return this;
    }

    protected void checkToRegisterGi3Receiver() {
        // Any earlier receiver is unregistered first, so at most one is held at a time.
        final IntentFilter intentFilter = shouldUseGi3();
        if (intentFilter == null)
            return;
        checkToUnregisterGi3Receiver();
        gi3Receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Forwards each broadcast with its action and data already extracted.
                ActivityWithFragments.this.onReceiveGi3Broadcast(this, intent, intent.getAction(), intent.getData());
            }
        };
        try {
            // A registration failure is only logged; the field keeps the receiver, and the later
            // unregister is also wrapped in a catch.
            Gi3.registerReceiver(this, gi3Receiver, intentFilter);
        } catch (Throwable th) {
            Log.e(D.TAG, th.getMessage(), th);
        }
    }

    protected void checkToUnregisterGi3Receiver() {
        // The field is cleared before unregistering, so a repeated call finds nothing to release.
        final BroadcastReceiver gi3Receiver = this.gi3Receiver;
        this.gi3Receiver = null;
        if (gi3Receiver != null) {
            try {
                unregisterReceiver(gi3Receiver);
            } catch (Throwable th) {
                Log.e(D.TAG, th.getMessage(), th);
            }
        }
    }

    /**
     * Default no-op; subclasses that return a filter from shouldUseGi3 override this to handle the
     * broadcasts.
     */
    protected void onReceiveGi3Broadcast(BroadcastReceiver receiver, Intent intent, String action, Uri data) {
        //to do nothing
    }

    /**
     * Appends to any tasks already queued; all of them run together at the next onResumeFragments.
     */
    public void addFragmentTasks(Runnable... tasks) {
        if (fragmentTasks == null)
            fragmentTasks = new ArrayList<>();
        for (Runnable r : tasks)
            fragmentTasks.add(r);
    }

    /**
     * Sets both the process-wide default and this activity's local mode; values outside
     * LOCAL_NIGHT_MODES are logged and change nothing.
     */
    protected final void fk_set_night_mode(int mode) {
        if (LOCAL_NIGHT_MODES.contains(mode)) {
            AppCompatDelegate.setDefaultNightMode(mode);
            getDelegate().setLocalNightMode(mode);
        } else
            Log.e(D.TAG, ID + " -> invalid local night mode: " + mode);
    }

    /**
     * Receiver currently registered by checkToRegisterGi3Receiver, or null.
     */
    private BroadcastReceiver gi3Receiver;

    /**
     * A class for building an intent to start the {@link ActivityWithFragments}
     */
    public static class IntentBuilder extends ActivityBuilder {
        /**
         * A null activity class makes the intent target ActivityWithFragments itself.
         */
        public IntentBuilder(Context context, Class<? extends ActivityWithFragments> activity) {
            this(context, new Intent(context, activity == null ? ActivityWithFragments.class : activity));
        }

        public IntentBuilder(Context context) {
            this(context, (Class<? extends ActivityWithFragments>) null);
        }

        public IntentBuilder(Context context, Intent intent) {
            super(context, intent);
        }

        @Override
        public PendingIntent buildPendingIntent(int requestCode, int flags, Bundle options) {
            // Built as an activity PendingIntent, since the target is always an activity.
            return buildActivityPendingIntent(requestCode, flags, options);
        }

        @Override
        public PendingIntent buildPendingIntent(int requestCode, int flags) {
            return buildPendingIntent(requestCode, flags, null);
        }

        public void startForResult(Fragment fragment, int requestCode) {
            // The result is delivered to the fragment rather than to its host activity.
            fragment.startActivityForResult(this.build(), requestCode);
        }

        /**
         * Replaces the whole fragment list. An ArrayList argument is used directly, and any other
         * collection is copied first. A null or empty argument removes the extra, and onCreate
         * then uses the base layout with no listed fragments.
         */
        public <T extends IntentBuilder> T setFragments(Collection<FragmentInfo> fragmentInfos) {
            final ArrayList<FragmentInfo> collection;
            if (fragmentInfos instanceof ArrayList) {
                //noinspection unchecked
                collection = (ArrayList<FragmentInfo>) fragmentInfos;
            } else if (fragmentInfos != null) {
                collection = new ArrayList<>();
                collection.addAll(fragmentInfos);
            } else
                collection = null;
            if (collection != null && !collection.isEmpty()) {
                getIntent().putParcelableArrayListExtra(EXTRA_FRAGMENT_INFO_LIST, collection);
            } else {
                getIntent().removeExtra(EXTRA_FRAGMENT_INFO_LIST);
            }
            //noinspection unchecked
            return (T) this;
        }

        /**
         * Each varargs call replaces the list rather than appending to it.
         */
        public <T extends IntentBuilder> T setFragments(FragmentInfo... fragmentsInfos) {
            final ArrayList<FragmentInfo> array = new ArrayList<>();
            Collections.addAll(array, fragmentsInfos);
            return setFragments(array);
        }

        public <T extends IntentBuilder> T setFragment(Class<? extends Fragment> fragmentClass, int id, Bundle arguments) {
            // Replaces the list with this single fragment.
            return setFragments(new FragmentInfo(fragmentClass, id, arguments));
        }

        public <T extends IntentBuilder> T setFragment(Class<? extends Fragment> fragmentClass, int id) {
            return setFragment(fragmentClass, id, null);
        }

        public <T extends IntentBuilder> T setFragment(Class<? extends Fragment> fragmentClass, Bundle arguments) {
            // Uses the default container id; when this is the only fragment, setContentView hosts
            // it in a bare FrameLayout.
            return setFragment(fragmentClass, R.id.fad7_f5f48ccd__fragment, arguments);
        }

        public <T extends IntentBuilder> T setFragment(Class<? extends Fragment> fragmentClass) {
            return setFragment(fragmentClass, (Bundle) null);
        }

        public <T extends IntentBuilder> T addFragments(Collection<FragmentInfo> fragmentInfos) {
            // Reads back the list already in the intent, appends the new entries, and rewrites the
            // extra through setFragments.
            ArrayList<FragmentInfo> infos = getIntent().getParcelableArrayListExtra(EXTRA_FRAGMENT_INFO_LIST);
            if (infos == null)
                infos = new ArrayList<>();
            infos.addAll(fragmentInfos);
            return setFragments(infos);
        }

        public <T extends IntentBuilder> T addFragments(FragmentInfo... fragmentsInfos) {
            final ArrayList<FragmentInfo> array = new ArrayList<>();
            Collections.addAll(array, fragmentsInfos);
            return addFragments(array);
        }

        public <T extends IntentBuilder> T addFragment(Class<? extends Fragment> fragmentClass, int id, Bundle arguments) {
            return addFragments(new FragmentInfo(fragmentClass, id, arguments));
        }

        public <T extends IntentBuilder> T addFragment(Class<? extends Fragment> fragmentClass, int id) {
            return addFragment(fragmentClass, id, null);
        }

        public <T extends IntentBuilder> T setPadding(Padding padding) {
            // A null padding removes the extra, so the content view keeps its own padding.
            if (padding != null)
                getIntent().putExtra(EXTRA_PADDING, padding);
            else
                getIntent().removeExtra(EXTRA_PADDING);
            return (T) this;
        }

        public <T extends IntentBuilder> T setHomeAsUp(boolean include) {
            getIntent().putExtra(EXTRA_SET_HOME_AS_UP, include);
            return (T) this;
        }

        public <T extends IntentBuilder> T setHomeAsUp() {
            return setHomeAsUp(true);
        }

        public <T extends IntentBuilder> T setHomeAsUpIcon(@DrawableRes int drawable) {
            // A zero drawable removes the extra, so the action bar keeps its default up indicator.
            if (drawable != 0)
                getIntent().putExtra(EXTRA_HOME_AS_UP_ICON, drawable);
            else
                getIntent().removeExtra(EXTRA_HOME_AS_UP_ICON);
            return (T) this;
        }

        public <T extends IntentBuilder> T setLayoutId(@LayoutRes int layoutId) {
            // A zero id removes the extra, so onCreate falls back to the library's default layout.
            if (layoutId != 0)
                getIntent().putExtra(EXTRA_LAYOUT_ID, layoutId);
            else
                getIntent().removeExtra(EXTRA_LAYOUT_ID);
            return (T) this;
        }

        public <T extends IntentBuilder> T setUseToolbarAsActionBar(boolean flag) {
            getIntent().putExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, flag);
            // Turning the toolbar on also turns action bar styling on; turning it off leaves that
            // extra as it was.
            if (flag)
                setUseActionBarStyleForToolbar();
            return (T) this;
        }

        public <T extends IntentBuilder> T setUseToolbarAsActionBar() {
            return setUseToolbarAsActionBar(true);
        }

        public <T extends IntentBuilder> T setToolbarLayout(@LayoutRes int layoutId) {
            // A zero id removes the extra, so buildRootView uses the library's default toolbar
            // layout.
            if (layoutId != 0)
                getIntent().putExtra(EXTRA_TOOLBAR_LAYOUT, layoutId);
            else
                getIntent().removeExtra(EXTRA_TOOLBAR_LAYOUT);
            return (T) this;
        }

        public <T extends IntentBuilder> T setUseActionBarStyleForToolbar(boolean flag) {
            getIntent().putExtra(EXTRA_USE_ACTION_BAR_STYLE_FOR_TOOLBAR, flag);
            return (T) this;
        }

        public <T extends IntentBuilder> T setUseActionBarStyleForToolbar() {
            return setUseActionBarStyleForToolbar(true);
        }

        public <T extends IntentBuilder> T setUseWrapContentHeight(boolean set) {
            getIntent().putExtra(EXTRA_USE_WRAP_CONTENT_HEIGHT, set);
            return (T) this;
        }

        public <T extends IntentBuilder> T setUseWrapContentHeight() {
            return setUseWrapContentHeight(true);
        }

        public <T extends IntentBuilder> T setUseFixedDialogSizeForLargeScreens(boolean set) {
            getIntent().putExtra(EXTRA_USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS, set);
            return (T) this;
        }

        public <T extends IntentBuilder> T setUseFixedDialogSizeForLargeScreens() {
            return setUseFixedDialogSizeForLargeScreens(true);
        }

        public <T extends IntentBuilder> T setDialogFragment(Class<? extends Fragment> fragmentClass, Bundle arguments, String tag) {
            // Stored with container id 0, because loadFragments adds it by tag only; a null class
            // removes the extra.
            if (fragmentClass != null)
                getIntent().putExtra(EXTRA_DIALOG_FRAGMENT, new FragmentInfo(fragmentClass, 0, arguments, tag));
            else
                getIntent().removeExtra(EXTRA_DIALOG_FRAGMENT);
            return (T) this;
        }

        @SuppressWarnings("SameParameterValue")
        public <T extends IntentBuilder> T setLocalNightMode(@AppCompatDelegate.NightMode int mode) {
            // An invalid mode is logged, and any value set earlier stays in the intent.
            if (LOCAL_NIGHT_MODES.contains(mode))
                getIntent().putExtra(EXTRA_LOCAL_NIGHT_MODE, mode);
            else
                Log.e(D.TAG, ID + " -> invalid local night mode: " + mode);
            return (T) this;
        }
    }

    public enum Padding {
        ALL, VERTICAL, HORIZONTAL, NONE
    }

    /**
     * Parcelable record of fragment class, container id, arguments and tag; newFragment creates
     * the fragment by reflection.
     */
    public final static class FragmentInfo<T extends Fragment> implements Parcelable {
        public final Class<? extends T> cls;
        public final int                id;
        public final Bundle             args;
        public final String             tag;

        public FragmentInfo(Class<? extends T> cls, int id, Bundle args, String tag) {
            this.cls = cls;
            this.id = id;
            this.args = args;
            this.tag = tag;
        }

        public FragmentInfo(Class<? extends T> cls, int id, Bundle args) {
            this(cls, id, args, null);
        }

        public FragmentInfo(Class<? extends T> cls, int id) {
            this(cls, id, null);
        }

        public FragmentInfo(Class<? extends T> cls, Bundle args) {
            this(cls, 0, args);
        }

        public FragmentInfo(Class<? extends T> cls) {
            this(cls, 0);
        }

        /**
         * Needs a public no-argument constructor; reflection failures are rethrown as
         * RuntimeException. args become the arguments when the fragment has none; otherwise they
         * are merged in, and their keys override existing ones.
         */
        public T newFragment() {
            T fragment = null;
            try {
                fragment = cls.newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            if (args != null) {
                final Bundle arguments = fragment.getArguments();
                if (arguments == null)
                    fragment.setArguments(args);
                else {
                    // Gives the existing bundle a class loader that can load this library's
                    // classes before putAll reads it.
                    arguments.setClassLoader(ActivityWithFragments.class.getClassLoader());
                    arguments.putAll(args);
                }
            }
            return fragment;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here (class, id, args, tag) must match the read order in the Parcel
            // constructor.
            dest.writeSerializable(cls);
            dest.writeInt(id);
            dest.writeBundle(args);
            dest.writeString(tag);
        }

        public static final Parcelable.Creator<FragmentInfo> CREATOR = new Parcelable.Creator<FragmentInfo>() {
            @Override
            public FragmentInfo createFromParcel(Parcel source) {
                return new FragmentInfo(source);
            }

            @Override
            public FragmentInfo[] newArray(int size) {
                return new FragmentInfo[size];
            }
        };

        /**
         * Reads the fields in the same order writeToParcel writes them.
         */
        protected FragmentInfo(Parcel in) {
            //noinspection unchecked
            cls = (Class<? extends T>) in.readSerializable();
            id = in.readInt();
            args = in.readBundle();
            tag = in.readString();
        }
    }

    /**
     * Supplied through setPermissionsHandler or handlePermissionsHandler. If getPermissions
     * returns null or an empty array, the check is skipped. An empty details message skips the
     * rationale dialog, and an empty denial message skips the denial dialog.
     */
    public interface PermissionsHandler {
        String[] getPermissions();

        CharSequence getPermissionsDetailsMessage();

        CharSequence getUserDenialExplainingMessage();

        void onPermissionsApproved();

        boolean shouldFinishWhenRequestingPermissionsNotApproved();
    }
}
