/*
 * Shows the verses of one chapter of a book as a list and wraps it with bookmarking, favorites,
 * notes, chapter audio and ads. The book id, the chapter and an optional verse to scroll to come
 * from the fragment arguments. onCreate turns them into a raw SQL query for the view model's
 * cursor, and its observer maps each row to a verse item for the adapter. Dialogs opened here get
 * a task id and report back through handleFad7Msg, which chains the chapter picker to the verse
 * picker and starts playback once a download completes. Text size changes travel as a broadcast,
 * so every listening instance resizes its list.
 */
package app.fragments;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.App;
import app.R;
import app.activities.AdActivity;
import app.activities.BaseActivity;
import app.activities.MainActivity;
import app.activities.SplashActivity;
import app.adapters.AdapterOfBookChapterVerses;
import app.adapters.AdapterOfNumbers;
import app.kit.AppSettings;
import app.kit.CloudEvents;
import app.kit.CloudSoundFile;
import app.kit.Theme;
import app.providers.Bible;
import app.services.AudioPlayer;
import app.widgets.PlayerCtrl;

import d.arch.AcuVm;
import d.fad7.Fad7;
import d.fad7.Fad7Handler;
import d.fad7.RvAdapter;
import d.fad7.fragments.InputDialog;
import d.fad7.fragments.RecyclerViewFragment;
import d.gi3.Gi3;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;
import d.sp.simplesettings.SimpleSettingsProvider;
import d.sp.utils.CPOBuilder;
import d.sp.utils.Strings;
import d.wls.DickClipboard;
import d.wls.ToastsService;

import dl.ad_settings.AdPlace;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * List fragment that also implements Fad7Handler. Every dialog it shows registers it with
 * addFad7Handlers, and their results return through handleFad7Msg.
 */
public final class FragmentBookChapter extends RecyclerViewFragment implements Fad7Handler {
    /**
     * Prefix shared by every key below. Each EXTRA_ key and its SETTING_KEY_ twin hold the same
     * string, but one is used in the arguments bundle and the other in the settings store, so they
     * never collide.
     */
    private static final String ID = "22260ee8-18b74272-960417e9-076af75d.FragmentBookChapter";
    /**
     * These public extras are read back by getBookId, getChapter and getVerse, with -1 as the
     * default when an extra is missing.
     */
    public static final String EXTRA_BOOK_ID = ID + ".book_id";
    private static final String SETTING_KEY_BOOK_ID = ID + ".book_id";
    public static final String EXTRA_CHAPTER = ID + ".chapter";
    private static final String SETTING_KEY_CHAPTER = ID + ".chapter";
    public static final String EXTRA_VERSE = ID + ".verse";
    private static final String SETTING_KEY_VERSE = ID + ".verse";

    /**
     * Extra and action of the text size broadcast, sent by setTextSizeSp and accepted through the
     * filter from shouldUseGi3.
     */
    private static final String EXTRA_TEXT_SIZE_SP = ID + ".text_size_sp";
    private static final String ACTION_SET_TEXT_SIZE_SP = ID + ".set_text_size_sp";

    /**
     * Assigned in onViewCreated and stopped in onDestroy; it stays null until the view exists.
     */
    @Nullable
    private PlayerCtrl playerCtrl;

    /**
     * Task ids given to dialogs through setTaskId. handleFad7Msg switches on them, so each must
     * stay distinct.
     */
    private static final String TASK_OF_DOWNLOADING_SOUND_FILE = ID + ".downloading_sound_file";
    private static final String TASK_OF_PICKING_TEXT_SIZE_SP = ID + ".picking_text_size_sp";
    private static final String TASK_OF_PICKING_BOOK_CHAPTER = ID + ".picking_book_chapter";
    /**
     * Put into the verse picker's arguments so that the chapter picked in the first dialog is
     * still known when the second dialog reports back.
     */
    private static final String EXTRA_PICKED_CHAPTER = ID + ".picked_chapter";
    private static final String TASK_OF_PICKING_CHAPTER_VERSE = ID + ".picking_chapter_verse";

    private static final String TASK_OF_ENTERING_NEW_NOTE = ID + ".entering_new_note";
    /**
     * Key under which the note dialog carries the content Uri of its verse, which the
     * TASK_OF_ENTERING_NEW_NOTE handler then updates.
     */
    private static final String EXTRA_VERSE_URI = ID + ".verse_uri";

    /**
     * Writes a single bookmark as three separate settings. The book id key alone decides whether a
     * bookmark exists, so chapter and verse mean nothing without it.
     */
    private static void saveLastPlace(
            @NonNull Context context,
            long bookId,
            int chapter,
            int verse
    ) {
        SimpleSettingsProvider.SimpleSettings.setValue(
                context,
                SETTING_KEY_BOOK_ID, bookId
        );
        SimpleSettingsProvider.SimpleSettings.setValue(
                context,
                SETTING_KEY_CHAPTER, chapter
        );
        SimpleSettingsProvider.SimpleSettings.setValue(
                context,
                SETTING_KEY_VERSE, verse
        );
    }

    /**
     * Only resets the book id to -1. Chapter and verse keep their old values, but getLastPlace
     * ignores them once the id is -1.
     */
    private static void clearLastPlace(
            @NonNull Context context
    ) {
        SimpleSettingsProvider.SimpleSettings.setValue(
                context,
                SETTING_KEY_BOOK_ID, -1L
        );
    }

    /**
     * Returns null when no bookmark was ever saved or it was cleared, since both cases leave the
     * book id at -1. Missing chapter or verse settings default to 0. Example: after
     * saveLastPlace(ctx, 5, 3, 12) this returns (5, 3, 12); after clearLastPlace it returns null.
     */
    @Nullable
    public static LastPlace getLastPlace(
            @NonNull Context context
    ) {
        final long bookId = SimpleSettingsProvider.SimpleSettings.getLong(
                context,
                SETTING_KEY_BOOK_ID, -1L
        );
        if (bookId == -1L) {
            return null;
        }
        return new LastPlace(
                bookId,
                SimpleSettingsProvider.SimpleSettings.getInt(
                        context,
                        SETTING_KEY_CHAPTER, 0
                ),
                SimpleSettingsProvider.SimpleSettings.getInt(
                        context,
                        SETTING_KEY_VERSE, 0
                )
        );
    }

    /**
     * Empty subclass that gives this screen its own view model type.
     * ViewModelProviders.of(this).get then hands back the same instance in onCreate and in
     * updateParamsForModelBookChapter, so the cursor that is observed is the one that receives the
     * query.
     */
    protected static final class ModelBookChapter extends AcuVm {
        public ModelBookChapter(@NonNull Application app) {
            super(app);
        }
    }

    /**
     * Created in onCreate and handed to the RecyclerView in onViewCreated. The cursor observer and
     * the broadcast receiver both check it for null.
     */
    @Nullable
    private AdapterOfBookChapterVerses adapterOfBookChapterVerses;

    @Override
    public void onCreate(@Nullable Bundle state) {
        // Registers this class as a player host before the super call; onDestroy removes it again.
        PlayerCtrl.add_host_fragment(getClass());
        // Needed so the activity calls onCreateOptionsMenu and onOptionsItemSelected on this
        // fragment.
        setHasOptionsMenu(true);

        super.onCreate(state);

        adapterOfBookChapterVerses = new AdapterOfBookChapterVerses(
                getContext()
        );
        // The per-verse popup menu shows exactly one of the add and remove favorite items, chosen
        // by the item's favorite flag.
        adapterOfBookChapterVerses.setItemOptionsMenuHandler(new AdapterOfBookChapterVerses.ItemOptionsMenuHandler() {
            @Override
            public void onSetupMenu(
                    Menu menu,
                    AdapterOfBookChapterVerses.Verse item
            ) {
                final MenuItem toAdd = menu.findItem(R.id.action__add_to_favorites);
                if (toAdd != null) {
                    toAdd.setVisible(!item.favorite);
                }
                final MenuItem toRemove = menu.findItem(R.id.action__remove_from_favorites);
                if (toRemove != null) {
                    toRemove.setVisible(item.favorite);
                }
            }

            @Override
            public boolean onMenuItemClick(
                    MenuItem mi,
                    AdapterOfBookChapterVerses.Verse item
            ) {
                // Every action runs inside this try. Any throwable, such as
                // ActivityNotFoundException from startActivity when no app accepts the share
                // intent, is logged and the click reports false.
                try {
                    final Context context = getContext();
                    // The verse row's Uri is built from item.id before the switch, even for copy
                    // and share, which don't use it.
                    final Uri uriOfVerse = SimpleContract.getContentItemUri(
                            context,
                            Bible.class,
                            Bible.Verses.class,
                            item.id
                    );
                    switch (mi.getItemId()) {
                        case R.id.action__copy: {
                            new DickClipboard.IntentBuilder(context)
                                    .setText(item.textVerse)
                                    .start();
                            return true;
                        }
                        case R.id.action__share: {
                            startActivity(
                                    new Intent(Intent.ACTION_SEND)
                                            .setType("text/plain")
                                            .putExtra(Intent.EXTRA_TEXT, item.textVerse)
                            );
                            return true;
                        }
                        case R.id.action__add_to_favorites: {
                            // Sends a batch with a random UUID as its id to the verse Uri's
                            // authority, holding one update that sets favorite to 1. The remove
                            // case below is the same with 0.
                            CPOExecutor.IntentBuilder.newBatchOperations(
                                    context,
                                    UUID.randomUUID().toString(),
                                    uriOfVerse.getAuthority()
                            ).addOperations(
                                    CPOBuilder.newUpdate(uriOfVerse)
                                            .withValue("favorite", 1)
                                            .build()
                            ).start();
                            return true;
                        }
                        case R.id.action__remove_from_favorites: {
                            CPOExecutor.IntentBuilder.newBatchOperations(
                                    context,
                                    UUID.randomUUID().toString(),
                                    uriOfVerse.getAuthority()
                            ).addOperations(
                                    CPOBuilder.newUpdate(uriOfVerse)
                                            .withValue("favorite", 0)
                                            .build()
                            ).start();
                            return true;
                        }
                        case R.id.action__add_to_notes: {
                            // The dialog starts with the verse's current note, and its arguments
                            // carry the verse Uri. The entered text comes back in handleFad7Msg
                            // under TASK_OF_ENTERING_NEW_NOTE.
                            final InputDialog inputDialog = new InputDialog();
                            inputDialog.getArguments().putParcelable(EXTRA_VERSE_URI, uriOfVerse);
                            inputDialog
                                    .setText(item.textNote)
                                    .setTaskId(TASK_OF_ENTERING_NEW_NOTE)
                                    .addFad7Handlers(FragmentBookChapter.this)
                                    .setNegativeButton(R.string.cancel)
                                    .setPositiveButton(R.string.ok)
                                    .show(getFragmentManager());
                            return true;
                        }
                        default:
                            return false;
                    }
                } catch (Throwable error) {
                    Log.e(App.TAG, error.getMessage(), error);
                    return false;
                }
            }

            @Override
            public int getMenuRes(AdapterOfBookChapterVerses.Verse item) {
                return R.menu.adapter__of_book_chapter_verses__list_item__verse;
            }
        });
        // Rebuilds the whole item list each time the cursor changes. A null cursor or one with no
        // rows yields null data, not an empty list.
        ViewModelProviders
                .of(this)
                .get(ModelBookChapter.class)
                .cursor
                .observe(this, cursor -> {
                    final AdapterOfBookChapterVerses adapter = FragmentBookChapter.this.adapterOfBookChapterVerses;
                    if (adapter == null) {
                        return;
                    }
                    final List<RvAdapter.Item> items;
                    if (
                            (cursor != null) &&
                                    cursor.moveToFirst()
                    ) {
                        items = new ArrayList<>(cursor.getCount());
                        // Column indexes are looked up once before the loop. A verse counts as
                        // favorite only when the favorite column equals exactly 1.
                        final int indexId = cursor.getColumnIndex(BaseColumns._ID);
                        final int indexVerse = cursor.getColumnIndex("verse");
                        final int indexTextVerse = cursor.getColumnIndex("text_verse");
                        final int indexTextNote = cursor.getColumnIndex("text_note");
                        final int indexFavorite = cursor.getColumnIndex("favorite");
                        do {
                            items.add(new AdapterOfBookChapterVerses.Verse(
                                    cursor.getLong(indexId),
                                    cursor.getInt(indexVerse),
                                    cursor.getString(indexTextVerse),
                                    cursor.getString(indexTextNote),
                                    cursor.getInt(indexFavorite) == 1
                            ));
                        } while (cursor.moveToNext());
                    } else {
                        items = null;
                    }
                    adapter.setData(items);
                    if (
                            (items != null)
                    ) {
                        final RecyclerView rv = getRecyclerView();
                        if (rv != null) {
                            // Verse numbers are 1-based and list positions 0-based. For example,
                            // EXTRA_VERSE 7 with 20 rows scrolls to position 6, while -1 (absent)
                            // or 25 skips the scroll. Removing the extra makes the scroll happen
                            // once, so later cursor updates, such as after a favorite toggle,
                            // leave the position alone. post lets the adapter lay out the new data
                            // first.
                            final int verse = getVerse();
                            if (
                                    (verse >= 1) &&
                                            (verse <= items.size())
                            ) {
                                getArguments().remove(EXTRA_VERSE);
                                rv.post(() -> rv.smoothScrollToPosition(verse - 1));
                            }
                        }
                    }
                });
        // Runs after the observer is registered and sets the query from the current arguments, so
        // the cursor loads this book and chapter.
        updateParamsForModelBookChapter();
    }
    @Override
    public void onCreateOptionsMenu(
            @NonNull Menu menu,
            @NonNull MenuInflater mi
    ) {
        super.onCreateOptionsMenu(menu, mi);
        final Context context = getContext();
        mi.inflate(R.menu.fragment__book_chapter, menu);
        // The remove-ads item shows only when the resource flag allows removal and the user has
        // not bought it yet.
        final MenuItem removeAds = menu.findItem(R.id.action__remove_ads);
        if (removeAds != null) {
            removeAds.setVisible(
                    context.getResources().getBoolean(R.bool.ads__removal__enabled) &&
                            !AppSettings.user_bought_ad_removal(context)
            );
        }
        final MenuItem theme = menu.findItem(R.id.action__theme);
        if (theme != null) {
            theme.setIcon(
                    Theme.load(context).resOtherMenuIcon
            );
        }
        // The icon is filled only when the saved bookmark has the same book and chapter as this
        // screen; the saved verse does not matter.
        final MenuItem bookmark = menu.findItem(R.id.action__bookmark);
        if (bookmark != null) {
            LastPlace lastPlace = getLastPlace(context);
            bookmark.setIcon(
                    (lastPlace == null) ||
                            (lastPlace.bookId != getBookId()) ||
                            (lastPlace.chapter != getChapter()) ?
                            R.drawable.icon__action__bookmark :
                            R.drawable.icon__action__bookmark_filled
            );
        }
    }
    @Override
    public boolean onOptionsItemSelected(
            @NonNull MenuItem mi
    ) {
        final Context context = getContext();
        switch (mi.getItemId()) {
            // Toggles the bookmark. A match on book and chapter clears it; otherwise the current
            // scroll position is saved. Invalidating the menu makes onCreateOptionsMenu pick the
            // icon again.
            case R.id.action__bookmark: {
                LastPlace lastPlace = getLastPlace(context);
                if (
                        (lastPlace != null) &&
                                (lastPlace.bookId == getBookId()) &&
                                (lastPlace.chapter == getChapter())
                ) {
                    Log.i(App.TAG, ID + " -> clearing last place...");
                    clearLastPlace(context);
                    ToastsService.toastShort(context, R.string.text__unbookmarked);
                } else {
                    Log.i(App.TAG, ID + " -> saving last place...");
                    saveLastPlace();
                    ToastsService.toastShort(context, R.string.text__bookmarked);
                }
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.supportInvalidateOptionsMenu();
                }
                return true;
            }
            case R.id.action__remove_ads: {
                final FragmentActivity activity = getActivity();
                if (activity instanceof BaseActivity) ((BaseActivity) activity).show_ad_removal_dialog();
                return true;
            }
            case R.id.action__text_size: {
                FragmentOfTextSizes.showAsDialog(getFragmentManager());
                return true;
            }
            case R.id.action__theme: {
                // When switchTheme reports a change, the app restarts through the splash screen at
                // the same book and chapter, and this activity finishes. getVerse returns -1 here
                // once the initial scroll has removed EXTRA_VERSE.
                synchronized (this) {
                    if (Theme.switchTheme(context)) {
                        SplashActivity.newBuilderForOpeningBook(context, getBookId(), getChapter(), getVerse(), null)
                                .makeRestartTask()
                                .start();
                        finishActivity();
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void onViewCreated(
            @NonNull View view,
            @Nullable Bundle state
    ) {
        super.onViewCreated(view, state);
        (playerCtrl = PlayerCtrl.find(view)).start_watching_play_button(getSoundUri(), () -> {
            final File file = getSoundFile();
            if (file.isFile()) {
                show_interstitial_ad(AdPlace.AUDIO_PLAYED_INTERSTITIAL, null);
                play_audio_file();
                return true;
            } else {
                FragmentFileDownloader.newDefaultDialog(
                        Bible.buildSoundUri(getContext(), getBookId(), getChapter()),
                        file
                ).addFad7Handlers(
                        FragmentBookChapter.this
                ).setTaskId(
                        TASK_OF_DOWNLOADING_SOUND_FILE
                ).show(
                        getFragmentManager()
                );
                return false;
            }
        });
        // The chapter selector opens the number picker in onClickListenerOfCmdViews.
        view.findViewById(R.id.cmd__select_chapter).setOnClickListener(onClickListenerOfCmdViews);
        setAdapter(adapterOfBookChapterVerses);
    }
    @Override
    public void onActivityCreated(
            @Nullable Bundle state
    ) {
        super.onActivityCreated(state);
        // Ad fragments are added only on a fresh start. On recreation the child FragmentManager
        // restores the ones already added, so adding them again would duplicate them.
        if (
                (state == null)
        ) {
            final View view = getView();

            // Each banner container is optional in the layout, and an ad is added only where its
            // container exists.
            if (
                    (view != null) &&
                            (view.findViewById(R.id.container__top_banner) != null)
            ) {
                final AdFragment topAdFragment = new AdFragment();
                Bundle args = topAdFragment.getArguments();
                args.putSerializable(AdFragment.EXTRA_AD, AdFragment.Ad.BANNER_TEXT);
                args.putSerializable(AdFragment.EXTRA_AD_PLACE, AdPlace.BANNER_TEXT);
                getChildFragmentManager().beginTransaction().add(
                        R.id.container__top_banner,
                        topAdFragment
                ).commit();
            }

            if (
                    (view != null) &&
                            (view.findViewById(R.id.container__bottom_banner) != null)
            ) {
                final AdFragment bottomAdFragment = new AdFragment();
                Bundle args = bottomAdFragment.getArguments();
                args.putSerializable(AdFragment.EXTRA_AD, AdFragment.Ad.BIG_NATIVE);
                args.putSerializable(AdFragment.EXTRA_AD_PLACE, AdPlace.NATIVE_CHAPTER);
                getChildFragmentManager().beginTransaction().add(
                        R.id.container__bottom_banner,
                        bottomAdFragment
                ).commit();
            }
        }
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroy() {
        // Stops the player controller before the host registration is removed.
        if (playerCtrl != null) {
            playerCtrl.stop();
        }
        PlayerCtrl.remove_host_fragment(getClass());
        super.onDestroy();
    }

    /**
     * Saves the first fully visible row as the verse, where position p means verse p + 1.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and Math.max
     * turns that into verse 1. Example: position 4 saves verse 5. Nothing is saved without a
     * RecyclerView or a LinearLayoutManager.
     */
    private void saveLastPlace(){
        final RecyclerView rv = getRecyclerView();
        if (rv == null) {
            return;
        }
        final RecyclerView.LayoutManager lm = rv.getLayoutManager();
        if (
                (lm instanceof LinearLayoutManager)
        ) {
            final int verse = Math.max(
                    1,
                    ((LinearLayoutManager) lm).findFirstCompletelyVisibleItemPosition() + 1
            );
            if (verse > 0) {
                final long bookId = getBookId();
                final int chapter = getChapter();
                Log.i(App.TAG, ID + " -> saving last place, book-id=" + bookId + ", chapter=" + chapter + ", verse=" + verse);
                saveLastPlace(
                        getContext(),
                        bookId,
                        chapter,
                        verse
                );
            }
        }
    }

    /**
     * These getters read the fragment arguments and return -1 when a value is absent; a book id or
     * chapter of -1 matches no rows in the query.
     */
    private long getBookId() {
        return getArguments().getLong(EXTRA_BOOK_ID, -1L);
    }
    private int getChapter() {
        return getArguments().getInt(EXTRA_CHAPTER, -1);
    }
    private int getVerse() {
        return getArguments().getInt(EXTRA_VERSE, -1);
    }

    /**
     * Builds SELECT * FROM verses, adds WHERE with the clauses when there are any, then orders by
     * chapter and verse. The scroll and bookmark code treat list position i as verse i + 1, which
     * relies on this order.
     */
    private String buildRawSql() {
        StringBuilder sb = new StringBuilder(Strings.join("SELECT", '*', "FROM", "verses"));
        String clauses = buildSqlWhereClauses();
        if (!TextUtils.isEmpty(clauses)) {
            sb.append(" ").append("WHERE").append(" ").append(clauses);
        }
        return sb
                .append(" ")
                .append(Strings.join(
                        "ORDER",
                        "BY",
                        "verses.chapter,verses.verse"
                ))
                .toString();
    }
    /**
     * Both values are numbers taken from the arguments and written straight into the SQL, joined
     * with AND.
     */
    private String buildSqlWhereClauses() {
        List<String> clauses = new ArrayList<>();
        clauses.add(Strings.join(
                "book_id",
                '=',
                getBookId()
        ));
        clauses.add(Strings.join(
                "chapter",
                '=',
                getChapter()
        ));
        if (clauses.isEmpty()) {
            return null;
        }
        return Strings.joinListWith(" AND ", clauses);
    }

    /**
     * Points the cursor at the verses content Uri with a query parameter set to TRUE_AS_STRING,
     * and passes the SQL text from buildRawSql as the third argument of setParams.
     */
    private void updateParamsForModelBookChapter() {
        ViewModelProviders
                .of(this)
                .get(ModelBookChapter.class)
                .cursor
                .setParams(
                        SimpleContract.getContentUri(getContext(), Bible.class, Bible.Verses.class)
                                .buildUpon()
                                .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", SimpleContract.TRUE_AS_STRING)
                                .build(),
                        null,
                        buildRawSql(),
                        null,
                        null
                );
    }

    /**
     * Offers chapters 1 through the book's chapter count. The chosen number comes back in
     * handleFad7Msg under TASK_OF_PICKING_BOOK_CHAPTER.
     */
    private final View.OnClickListener onClickListenerOfCmdViews = view -> {
        final Context context = getContext();
        switch (view.getId()) {
            case R.id.cmd__select_chapter: {
                FragmentNumberPicker.newDefaultDialog(
                        getString(R.string.text__select_chapter),
                        AdapterOfNumbers.makeArray(
                                1,
                                Bible.getChapterCount(context, getBookId())
                        )
                ).addFad7Handlers(
                        FragmentBookChapter.this
                ).setTaskId(
                        TASK_OF_PICKING_BOOK_CHAPTER
                ).show(
                        getFragmentManager()
                );
                break;
            }
        }
    };

    /**
     * The local sound file for this book and chapter. The play callback tests whether it exists,
     * the downloader writes into it, and getSoundUri wraps it as a file Uri for the player
     * controller.
     */
    private File getSoundFile() {
        return Bible.getSoundFile(
                getContext(),
                getBookId(),
                getChapter()
        );
    }
    private Uri getSoundUri() {
        return Uri.fromFile(getSoundFile());
    }

    /**
     * Returns false when the activity is not an AdActivity; otherwise it returns whatever
     * showInterstitialAd reports. The chapter-verse handler treats false as a cue to run its
     * continuation itself.
     */
    private boolean show_interstitial_ad(
            @NonNull AdPlace place,
            @Nullable Runnable finishCallback
    ) {
        final FragmentActivity activity = getActivity();
        if (
                (activity instanceof AdActivity)
        ) {
            return ((AdActivity) activity).showInterstitialAd(place, finishCallback);
        } else {
            return false;
        }
    }
    /**
     * Stops any current playback first, then plays a one-element list holding the CloudSoundFile
     * for this book and chapter. The last argument is a restart task built for MainActivity at the
     * same place.
     */
    private void play_audio_file() {
        final Context context = getContext();
        final File file = getSoundFile();
        Log.i(App.TAG, ID + "::play_audio_file() -> " + file + " -> " + file.isFile());
        AudioPlayer.stop(context);
        AudioPlayer.play(
                context,
                Arrays.asList(CloudSoundFile.find(context, getBookId(), getChapter())),
                null,
                MainActivity
                        .newBuilderForOpeningBook(context, getBookId(), getChapter(), getVerse())
                        .makeRestartTask()
                        .build()
        );
    }

    @Override
    public String fad7HandlerId() {
        return super.fad7HandlerId();
    }
    /**
     * Dispatches dialog results by task id and ignores an empty id. Every case acts only on a
     * message whose what equals -3.
     */
    @MainThread
    @Override
    public void handleFad7Msg(
            @NonNull Fad7 dialog,
            @NonNull String taskId,
            @NonNull Message msg
    ) {
        if (
                TextUtils.isEmpty(taskId)
        ) {
            return;
        }
        final Context context = getContext();
        switch (taskId) {
            case TASK_OF_DOWNLOADING_SOUND_FILE: {
                // Records the downloaded book and chapter in DownloadedSounds through a bulk
                // insert whose Uri carries the replace parameter. It then asks for an
                // interstitial, starts playback and bumps the play counter. The one-time event is
                // sent when the returned count is 3 or more, for example on the third
                // download-and-play.
                if (msg.what == -3) {
                    final ContentValues values = new ContentValues();
                    values.put("book_id", getBookId());
                    values.put("chapter", getChapter());
                    final Uri uriForInsert = SimpleContract
                            .getContentUri(context, Bible.class, Bible.DownloadedSounds.class)
                            .buildUpon()
                            .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.replace", SimpleContract.TRUE_AS_STRING)
                            .build();
                    CPOExecutor.IntentBuilder.newBulkInsert(
                            context,
                            UUID.randomUUID().toString(),
                            uriForInsert
                    ).addValues(values).start();
                    // An ad failure is logged and swallowed so playback still starts.
                    try {
                        show_interstitial_ad(AdPlace.AUDIO_PLAYED_INTERSTITIAL, null);
                    } catch (Throwable e) {
                        Log.e(App.TAG, e.getMessage(), e);
                    }
                    Log.i(App.TAG, ID + " -> prepare to play new downloaded audio file...");
                    play_audio_file();
                    if (AppSettings.incrementUserVerseAudioPlayCount(context) >= 3) {
                        CloudEvents.sendOnce(context, CloudEvents.OneTimeEvent.USER_PLAYED_3_VERSICLES);
                    }
                }
                break;
            }
            case TASK_OF_PICKING_TEXT_SIZE_SP: {
                if (msg.what == -3) {
                    // Stores the chosen size, then broadcasts it so every open instance updates
                    // its adapter in onReceiveGi3Broadcast.
                    final Integer textSize = ((FragmentNumberPicker) dialog).getNumber();
                    if (textSize != null) {
                        AdapterOfBookChapterVerses.saveTextSizeSp(context, textSize);
                        FragmentBookChapter.setTextSizeSp(context, textSize);
                    }
                }
                break;
            }
            case TASK_OF_PICKING_BOOK_CHAPTER: {
                if (msg.what == -3) {
                    final Integer number = ((FragmentNumberPicker) dialog).getNumber();
                    if (number != null) {
                        // Second step of the jump dialog: offers verses 1 through the picked
                        // chapter's verse count. The chapter rides along in the picker's
                        // arguments.
                        final FragmentNumberPicker picker = FragmentNumberPicker.newDefaultDialog(
                                getString(R.string.text__select_verse),
                                AdapterOfNumbers.makeArray(1, Bible.getVerseCount(context, getBookId(), number))
                        );
                        picker.getArguments().putInt(EXTRA_PICKED_CHAPTER, number);
                        picker
                                .addFad7Handlers(this)
                                .setTaskId(TASK_OF_PICKING_CHAPTER_VERSE)
                                .show(getFragmentManager());
                    }
                }
                break;
            }
            case TASK_OF_PICKING_CHAPTER_VERSE: {
                if (msg.what == -3) {
                    final Integer number = ((FragmentNumberPicker) dialog).getNumber();
                    if (number != null) {
                        final long bookId = getBookId();
                        // The chapter is read back from the verse picker's arguments. The runnable
                        // opens FragmentBook at the picked place and finishes this activity; it
                        // runs right away when no interstitial is shown, and otherwise the ad
                        // calls it when finished.
                        final int chapter = dialog.getArguments().getInt(EXTRA_PICKED_CHAPTER);
                        Runnable r = () -> {
                            FragmentBook.startWithActivity(context, bookId, chapter, number);
                            finishActivity();
                        };
                        if (!show_interstitial_ad(AdPlace.CHAPTER_INTERSTITIAL_2, r)) {
                            r.run();
                        }
                    }
                }
                break;
            }
            case TASK_OF_ENTERING_NEW_NOTE: {
                if (msg.what == -3) {
                    final Uri uriOfVerse = dialog
                            .getArguments()
                            .getParcelable(EXTRA_VERSE_URI);
                    // The input dialog's text value is the note text. It replaces any note
                    // already on the verse.
                    final String note = Strings.toString(dialog.getCharSequenceValue(InputDialog.ID_VALUE_TEXT), true);
                    // A batch with one update that writes the note into the text_note column of
                    // the verse row named by the dialog's Uri.
                    CPOExecutor.IntentBuilder.newBatchOperations(
                            context,
                            UUID.randomUUID().toString(),
                            uriOfVerse.getAuthority()
                    ).addOperations(
                            CPOBuilder.newUpdate(uriOfVerse)
                                    .withValue("text_note", note)
                                    .build()
                    ).start();
                }
                break;
            }
        }
    }

    /**
     * Subscribes this fragment to ACTION_SET_TEXT_SIZE_SP, so onReceiveGi3Broadcast gets the
     * broadcasts sent by setTextSizeSp.
     */
    @Override
    protected IntentFilter shouldUseGi3() {
        return Gi3.newIntentFilter(null, ACTION_SET_TEXT_SIZE_SP);
    }

    /**
     * Broadcasts the new size to every instance listening through shouldUseGi3, including this
     * one.
     */
    protected static void setTextSizeSp(
            @NonNull Context context,
            int textSizeSp
    ) {
        Gi3.sendBroadcast(
                context,
                new Intent(ACTION_SET_TEXT_SIZE_SP)
                        .putExtra(EXTRA_TEXT_SIZE_SP, textSizeSp)
        );
    }

    /**
     * Applies the broadcast size to this instance's adapter. A missing extra would pass 0.
     */
    @Override
    protected void onReceiveGi3Broadcast(
            BroadcastReceiver broadcastReceiver,
            Intent intent,
            String action,
            Uri data
    ) {
        super.onReceiveGi3Broadcast(broadcastReceiver, intent, action, data);
        if (ACTION_SET_TEXT_SIZE_SP.equals(action) && (adapterOfBookChapterVerses != null)) {
            adapterOfBookChapterVerses.setTextSizeSp(intent.getIntExtra(EXTRA_TEXT_SIZE_SP, 0));
        }
    }

    /**
     * Layout that must contain the chapter selector and the player control; the banner containers
     * in it are optional.
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__book_chapter;
    }

    /**
     * Immutable bookmark value built only by getLastPlace. The verse saved by saveLastPlace is
     * 1-based, and chapter and verse read 0 when their settings are missing.
     */
    public static final class LastPlace {
        public final long bookId;
        public final int chapter;
        public final int verse;
        private LastPlace(long bookId, int chapter, int verse) {
            this.bookId = bookId;
            this.chapter = chapter;
            this.verse = verse;
        }
    }
}
