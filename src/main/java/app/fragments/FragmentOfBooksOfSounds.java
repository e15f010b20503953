/*
 * Lists, for one book group, the books that have downloaded sound files, each with its count of
 * downloaded files as subtitle; tapping a book opens FragmentOfBookSounds for it. onCreate builds
 * the adapter, observes the view model's cursor and sets its raw SQL query, which joins
 * downloaded_sounds with books and groups by book. Each cursor delivery becomes Book items with
 * chapterCount -1 and soundCount from the query's COUNT column, and the adapter is attached in
 * onViewCreated.
 */
package app.fragments;

import android.app.Application;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import app.R;
import app.adapters.AdapterOfBooks;
import app.providers.Bible;

import d.arch.AcuVm;
import d.fad7.RvAdapter;
import d.fad7.fragments.RecyclerViewFragment;
import d.sp.SimpleContract;
import d.sp.utils.Strings;

import java.util.ArrayList;
import java.util.List;

public final class FragmentOfBooksOfSounds extends RecyclerViewFragment {
    private static final String ID = "b94812f3-2fd2d456-17a7dc8c-00f66e52.FragmentOfBooksOfSounds";
    /**
     * Public so callers can pass the group id; getGroupId reads it with -1 as the default.
     */
    public static final String EXTRA_GROUP_ID = ID + ".group_id";

    private static final String TABLE_BOOKS_COLUMN_ID = "books._id";
    private static final String TABLE_BOOKS_COLUMN_NAME = "books.name";
    private static final String TABLE_DOWNLOADED_SOUNDS_COLUMN_BOOK_ID = "downloaded_sounds.book_id";
    private static final String TABLE_BOOKS_COLUMN_BOOK_GROUP_ID = "books.book_group_id";


    /**
     * A subclass of its own gives ViewModelProviders a separate key for this screen; the cursor
     * comes from AcuVm.
     */
    protected static final class ModelOfBooksOfSounds extends AcuVm {
        public ModelOfBooksOfSounds(@NonNull Application application) { super(application); }
    }

    private AdapterOfBooks adapterOfBooks;

    @Override
    @CallSuper
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        (adapterOfBooks = new AdapterOfBooks(getContext(), AdapterOfBooks.Subtitle.DOWNLOADED_SOUND_COUNT))
                .setItemClickHandler(book -> {
                    // The book's name becomes the next screen's title, and this fragment's group
                    // id is passed along with the book id.
                    FragmentOfBookSounds.startWithActivity(getContext(), book.name, getGroupId(), book.id);
                });

        // Get ViewModel
        final ModelOfBooksOfSounds modelOfBooksOfSounds = ViewModelProviders.of(this).get(ModelOfBooksOfSounds.class);
        modelOfBooksOfSounds.cursor.observe(this, cursor -> {
            if (null == adapterOfBooks) {
                return;
            }
            final List<RvAdapter.Item> data;
            // A null or row-less cursor yields null data, and the empty text set in onViewCreated
            // applies.
            if ((null != cursor) && cursor.moveToFirst()) {
                final int count = cursor.getCount();
                data = new ArrayList<>( /* initialCapacity = */ count);
                // books._id comes back under the bare name _id, so the BaseColumns._ID lookup
                // finds it.
                final int columnIndex_id = cursor.getColumnIndex(BaseColumns._ID);
                final int columnIndex_name = cursor.getColumnIndex("name");
                // Matches the alias given to COUNT(downloaded_sounds.book_id) in buildRawSql.
                final int columnIndex_downloadedSoundCount = cursor.getColumnIndex("COUNT");
                // moveToFirst already placed the cursor on row 0, so each pass reads one row and
                // then advances.
                for (int i = 0; i < count; i++) {
                    data.add(new AdapterOfBooks.Book(
                            /* id = */ cursor.getLong(columnIndex_id),
                            /* name = */ cursor.getString(columnIndex_name),
                            /* chapterCount = */ -1,
                            /* soundCount = */ cursor.getInt(columnIndex_downloadedSoundCount))
                    );
                    cursor.moveToNext();
                }
            } else { /* cursor is empty */
                data = null;
            }
            adapterOfBooks.setData(data);
        });
        updateParamsForModelOfBooksOfSounds();
    }


    @Override
    @CallSuper
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.text__no_data);
        setAdapter(adapterOfBooks);
    }


    private long getGroupId() {
        return getArguments().getLong(EXTRA_GROUP_ID, -1L);
    }

    /**
     * Counts downloaded_sounds rows per book for books of the group; the inner join leaves out
     * books with no downloaded sounds. With three chapters downloaded for book 1 in group 2, the
     * query gives one row for book 1 with COUNT 3.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private String buildRawSql() {
        //noinspection SpellCheckingInspection
        return Strings.join(
                "SELECT",
                TABLE_BOOKS_COLUMN_ID + "," + TABLE_BOOKS_COLUMN_NAME + "," + "COUNT(" + TABLE_DOWNLOADED_SOUNDS_COLUMN_BOOK_ID + ")",
                "AS",
                "COUNT",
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
                "GROUP",
                "BY",
                TABLE_DOWNLOADED_SOUNDS_COLUMN_BOOK_ID);
    }

    /**
     * Sends the whole statement as the selection to the DownloadedSounds URI, with the raw-sql
     * flag and every other query slot null.
     */
    private void updateParamsForModelOfBooksOfSounds() {
        ViewModelProviders.of(this)
                .get(ModelOfBooksOfSounds.class)
                .cursor
                .setParams(
                /* uri = */ SimpleContract.getContentUri(getContext(), Bible.class, Bible.DownloadedSounds.class)
                        .buildUpon()
                        .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql" /* use raw sql */, SimpleContract.TRUE_AS_STRING)
                        .build(),
                /* projection = */ null,
                /* selection = */ buildRawSql(),
                /* selectionArgs = */ null,
                /* sortOrder = */ null);
    }
}
