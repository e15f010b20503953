/*
 * Shows, in a three-column grid, the chapters of one book that have downloaded sound files, and
 * plays a chapter's sound when its cell is tapped. startWithActivity puts a group id and a book id
 * into the fragment arguments and opens the fragment in HomeAsUpActivity. onCreate builds the
 * adapter, subscribes to the view model's cursor and gives that cursor a raw SQL query filtered by
 * both ids. Each cursor delivery becomes a list of Chapter items for the adapter, which is
 * attached once the view exists. The fragment's class is registered with PlayerCtrl on create and
 * removed on destroy.
 */
package app.fragments;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.activities.HomeAsUpActivity;
import app.activities.MainActivity;
import app.adapters.AdapterOfBookSounds;
import app.kit.CloudSoundFile;
import app.providers.Bible;
import app.services.AudioPlayer;
import app.widgets.PlayerCtrl;

import d.arch.AcuVm;
import d.fad7.ActivityWithFragments;
import d.fad7.RvAdapter;
import d.fad7.fragments.RecyclerViewFragment;
import d.sp.SimpleContract;
import d.sp.utils.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FragmentOfBookSounds extends RecyclerViewFragment {
    /**
     * Prefix for the argument keys below, so they differ from the keys FragmentOfBooks and
     * FragmentOfBooksOfSounds build from the same suffixes on their own prefixes.
     */
    private static final String ID = "3cf4ac1b-e73a1289-43a4bc49-e92cb79e.FragmentOfBookSounds";

    /**
     * Column names are qualified by table because the query below joins downloaded_sounds with
     * books and refers to columns of both.
     */
    private static final String TABLE_DOWNLOADED_SOUNDS_COLUMN_BOOK_ID = "downloaded_sounds.book_id";
    private static final String TABLE_BOOKS_COLUMN_ID = "books._id";
    private static final String TABLE_BOOKS_COLUMN_BOOK_GROUP_ID = "books.book_group_id";
    @SuppressWarnings("SpellCheckingInspection")
    private static final String TABLE_DOWNLOADED_SOUNDS_COLUMN_CHAPTER = "downloaded_sounds.chapter";

    private static final String EXTRA_BOOK_GROUP_ID = ID + ".book_group_id";
    private static final String EXTRA_BOOK_ID = ID + ".book_id";


    /**
     * Only the two ids travel as arguments; groupName is used just as the activity title, and
     * FragmentOfBooksOfSounds passes a book's name here.
     */
    public static void startWithActivity(@NonNull final Context context,
                                         @NonNull final String groupName,
                                         final long groupId,
                                         final long bookId) {
        final Bundle args = new Bundle();
        args.putLong(EXTRA_BOOK_GROUP_ID, groupId);
        args.putLong(EXTRA_BOOK_ID, bookId);
        new ActivityWithFragments.IntentBuilder(context, HomeAsUpActivity.class)
                .setFragment(FragmentOfBookSounds.class, args)
                .setTitle(groupName)
                .start();
    }

    /**
     * A subclass of its own gives ViewModelProviders a separate key for this screen; the cursor it
     * exposes comes from AcuVm.
     */
    protected static final class ModelOfBookSounds extends AcuVm {
        public ModelOfBookSounds(@NonNull Application application) { super(application); }
    }

    private AdapterOfBookSounds adapterOfBookSounds;

    private PlayerCtrl playerCtrl;

    @Override
    @CallSuper
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        // Paired with remove_host_fragment in onDestroy, so the registration lasts from creation
        // to destruction.
        PlayerCtrl.add_host_fragment(getClass());
        super.onCreate(savedInstanceState);

        final Context context = getContext();

        (adapterOfBookSounds = new AdapterOfBookSounds(context)).setItemClickHandler(chapter -> {
            // The tapped item carries only the book id and chapter number, so the matching sound
            // file is looked up from them.
            final CloudSoundFile soundFile = CloudSoundFile.find(
                    /* context = */ context,
                    /* book_id = */ chapter.bookId,
                    /* chapter_id = */ chapter.chapter);
            final Uri uri = Uri.fromFile(soundFile.local_file(context));
            // Playback already running is stopped before the new single-file list starts.
            AudioPlayer.stop(context);
            // The recovery task comes from a MainActivity builder that opens the same book and
            // chapter, with verse passed as -1.
            AudioPlayer.play(
                    /* context = */ context,
                    /* list = */ Arrays.asList(soundFile),
                    /* notersRps = */ null,
                    /* recoveryTask = */
                    MainActivity.newBuilderForOpeningBook(
                            /* context = */ context,
                            /* bookId = */ chapter.bookId,
                            /* chapter = */ chapter.chapter,
                            /* verse = */ -1
                    ).makeRestartTask().build());
        });

        // Get ViewModel
        final ModelOfBookSounds modelOfBookSounds = ViewModelProviders.of(this).get(ModelOfBookSounds.class);
        modelOfBookSounds.cursor.observe(this, cursor -> {
            if (null == adapterOfBookSounds) {
                return;
            }
            final List<RvAdapter.Item> data;
            // A null or row-less cursor yields null data, not an empty list.
            if ((null != cursor) && cursor.moveToFirst()) {
                final int count = cursor.getCount();
                data = new ArrayList<>( /* initialCapacity = */ count);
                // The query selects table-qualified columns, but the cursor reports them under
                // bare names, which is what these lookups use.
                final int columnIndex_BOOK_ID = cursor.getColumnIndex("book_id");
                //noinspection SpellCheckingInspection
                final int columnIndex_chapter = cursor.getColumnIndex("chapter");
                // moveToFirst already placed the cursor on row 0, so each pass reads the current
                // row and then advances; with 3 rows the loop reads rows 0, 1 and 2.
                for (int i = 0; i < count; i++) {
                    data.add(new AdapterOfBookSounds.Chapter(
                            /* bookId = */ cursor.getLong(columnIndex_BOOK_ID),
                            /* chapterId = */ cursor.getInt(columnIndex_chapter))
                    );
                    cursor.moveToNext();
                }
            } else { /* cursor is empty */
                data = null;
            }
            adapterOfBookSounds.setData(data);
        });
        // The whole SQL statement goes in the selection slot, with the raw-sql flag on the URI;
        // with group 2 and book 5 the WHERE part compares books.book_group_id to 2 and books._id
        // to 5, so only that book's downloaded chapters come back.
        modelOfBookSounds.cursor.setParams(
                /* uri = */ SimpleContract.getContentUri(context, Bible.class, Bible.DownloadedSounds.class)
                        .buildUpon()
                        .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql" /* use raw sql */, SimpleContract.TRUE_AS_STRING)
                        .build(),
                /* projection = */ null,
                /* selection = */ Strings.join(
                        "SELECT",
                        TABLE_DOWNLOADED_SOUNDS_COLUMN_BOOK_ID + "," + TABLE_DOWNLOADED_SOUNDS_COLUMN_CHAPTER,
                        "FROM",
                        "downloaded_sounds",
                        "JOIN",
                        "books",
                        "ON",
                        TABLE_DOWNLOADED_SOUNDS_COLUMN_BOOK_ID,
                        '=',
                        TABLE_BOOKS_COLUMN_ID,
                        "WHERE",
                        TABLE_BOOKS_COLUMN_BOOK_GROUP_ID,
                        '=',
                        getGroupId(),
                        "AND",
                        TABLE_BOOKS_COLUMN_ID,
                        '=',
                        getBookId()),
                /* selectionArgs = */ null,
                /* sortOrder = */ null);
    }

    @Override
    @NonNull
    protected RecyclerView.LayoutManager newLayoutManager() {
        return new GridLayoutManager(getContext(), /* spanCount = */ 3);
    }

    @Override
    @CallSuper
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shown while the adapter has no items.
        setEmptyText(R.string.text__no_data);
        // The adapter from onCreate is attached here because the list view exists only after the
        // view is created.
        setAdapter(adapterOfBookSounds);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__of_book_sounds;
    }

    @Override
    @CallSuper
    public void onStop() {
        super.onStop();
    }

    @Override
    @CallSuper
    public void onDestroy() {
        PlayerCtrl.remove_host_fragment(getClass());
        super.onDestroy();
    }

    /**
     * Assumes arguments were set, as startWithActivity does; a missing id becomes -1 and goes into
     * the query unchanged.
     */
    private long getGroupId() {
        return getArguments().getLong(EXTRA_BOOK_GROUP_ID, -1L);
    }

    private long getBookId() {
        return getArguments().getLong(EXTRA_BOOK_ID, -1L);
    }
}
