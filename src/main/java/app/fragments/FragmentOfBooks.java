/*
 * Lists the books of one book group, lets the user narrow them by name with a search view in the
 * options menu, and leads through two number-picker dialogs, chapter then verse, before opening
 * that verse. The current search text is kept in the fragment's own arguments; each change
 * rewrites it and rebuilds the raw SQL given to the view model's cursor, whose observer turns the
 * rows into Book items for the adapter. Picker results return through handleFad7Msg, told apart by
 * task id. The first picker's arguments carry the book id and the second's carry book id and
 * chapter, so no state between the steps is held in fields. Opening the verse may wait behind an
 * interstitial ad when the host activity is an AdActivity.
 */
package app.fragments;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import app.R;
import app.activities.AdActivity;
import app.adapters.AdapterOfBooks;
import app.adapters.AdapterOfNumbers;
import app.kit.CloudEvents;
import app.providers.Bible;

import d.arch.AcuVm;
import d.fad7.Fad7;
import d.fad7.Fad7Handler;
import d.fad7.RvAdapter;
import d.fad7.fragments.RecyclerViewFragment;
import d.res.Ru;
import d.res.Views;
import d.sp.SimpleContract;
import d.sp.utils.SQLite;
import d.sp.utils.Strings;

import dl.ad_settings.AdPlace;

import java.util.ArrayList;
import java.util.List;

public final class FragmentOfBooks extends RecyclerViewFragment
        implements Fad7Handler {
    private static final String ID = "01d7a818-f0f1cb99-113538d1-d4bb1413.FragmentOfBooks";

    /**
     * Public so callers can put the group id under it; getGroupId reads it with -1 as the default.
     */
    public static final String EXTRA_GROUP_ID = ID + ".group_id";
    /**
     * The search text lives in this fragment's arguments rather than a field, and
     * buildSqlWhereClauses reads it from there on every rebuild.
     */
    private static final String EXTRA_SEARCH_QUERY = ID + ".search_query";
    /**
     * These two keys go into the picker dialogs' arguments, not this fragment's, so each dialog
     * carries what the next step needs.
     */
    private static final String EXTRA_BOOK_ID = ID + ".book_id";
    private static final String EXTRA_BOOK_CHAPTER = ID + ".book_chapter";

    /**
     * Task ids that let handleFad7Msg tell the chapter picker from the verse picker.
     */
    private static final String TASK_OF_PICKING_BOOK_CHAPTER = ID + ".picking_book_chapter";
    private static final String TASK_OF_PICKING_CHAPTER_VERSE = ID + ".picking_chapter_verse";


    protected static final class ModelOfBooks extends AcuVm {
        public ModelOfBooks(@NonNull Application application) { super(application); }
    }

    private AdapterOfBooks adapterOfBooks;

    private SearchView searchView;

    /**
     * Submit and every text change run the same handler; returning true marks each event as
     * handled by this listener.
     */
    private final SearchView.OnQueryTextListener searchViewOnQueryTextListener =
            new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(final String query) {
                    handleNewSearchQuery(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(final String query) {
                    handleNewSearchQuery(query);
                    return true;
                }

                // Reloads only when the trimmed text differs from the stored query, ignoring case:
                // with "Gen" stored, typing "gen " trims to "gen" and nothing reloads. Empty text
                // clears the filter only if a non-empty query is stored; equalsIgnoreCase returns
                // false against null, so the first non-empty query always reloads.
                private void handleNewSearchQuery(final String query) {
                    final String str_query = Strings.toString(query, /* trim = */ true);
                    final String current_query = getArguments().getString(EXTRA_SEARCH_QUERY);
                    if (TextUtils.isEmpty(str_query)) { /* list should show all books of the group */
                        if (null != current_query && (0 < current_query.length())) {
                            updateSearchQuery( /* new_query = */ null);
                        }
                    } else { /* str_query is not empty */
                        if (!str_query.equalsIgnoreCase( /* anotherString = */ current_query)) {
                            updateSearchQuery( /* new_query = */ str_query);
                        }
                    }
                }
            };

    /**
     * Hides the keyboard and empties the search text, which reaches onQueryTextChange with an
     * empty string and drops the filter; returning false keeps the search view's default close
     * behaviour.
     */
    private final SearchView.OnCloseListener searchViewOnCloseListener = () -> {
        final View view = getView();
        if (null != view) {
            Views.hideSoftInput(getContext(), view);
        }
        if (null != searchView) {
            searchView.setQuery( /* query = */ null, /* submit = */ true);
        }
        return false;
    };

    @Override
    @CallSuper
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu, which installs the search view, to be called.
        setHasOptionsMenu( /* hasMenu = */ true);
        super.onCreate(savedInstanceState);
        (adapterOfBooks = new AdapterOfBooks(getContext(),
                AdapterOfBooks.Subtitle.CHAPTER_COUNT))
                .setItemClickHandler((book) -> {
                    // The chapter picker offers numbers starting at 1, sized by the book's chapter
                    // count, and the book id is stored in the picker's arguments so handleFad7Msg
                    // can read it back.
                    final FragmentNumberPicker p = FragmentNumberPicker.newDefaultDialog(
                            getString(R.string.text__select_chapter),
                            AdapterOfNumbers.makeArray(1, book.chapterCount));
                    p.getArguments().putLong(EXTRA_BOOK_ID, book.id);
                    p.addFad7Handlers(FragmentOfBooks.this)
                            .setTaskId(TASK_OF_PICKING_BOOK_CHAPTER)
                            .show(getFragmentManager());
                });
        // Get ViewModel
        final ModelOfBooks modelOfBooks = ViewModelProviders.of(this).get(ModelOfBooks.class);
        // Each delivery rebuilds the whole list; soundCount is -1 because this adapter shows
        // chapter counts as subtitles.
        modelOfBooks.cursor.observe(this, (cursor) -> {
            if (null == adapterOfBooks) {
                return;
            }
            final List<RvAdapter.Item> data;
            if ((null != cursor) && cursor.moveToFirst()) {
                final int count = cursor.getCount();
                data = new ArrayList<>( /* initialCapacity = */ count);
                // These names match the columns selected in buildRawSql.
                final int columnIndex_id = cursor.getColumnIndex(BaseColumns._ID);
                final int columnIndex_chapterCount = cursor.getColumnIndex("chapter_count");
                final int columnIndex_name = cursor.getColumnIndex("name");
                for (int i = 0; i < count; i++) {
                    data.add(new AdapterOfBooks.Book(
                            /* id = */ cursor.getLong(columnIndex_id),
                            /* name = */ cursor.getString(columnIndex_name),
                            /* chapterCount = */ cursor.getInt(columnIndex_chapterCount),
                            /* soundCount = */ -1)
                    );
                    cursor.moveToNext();
                }
            } else { /* cursor is empty */
                data = null;
            }
            adapterOfBooks.setData(data);
        });
        // First load, with the query taken from the arguments as they stand now.
        updateParamsForModelOfBooks();
    }

    /**
     * Fetches the same view model instance as onCreate and replaces its query with SQL built from
     * the current arguments, so every search change reloads the list.
     */
    private void updateParamsForModelOfBooks() {
        ViewModelProviders.of(this)
                .get(ModelOfBooks.class)
                .cursor
                .setParams(
                /* uri = */ SimpleContract.getContentUri(getContext(), Bible.class, Bible.Books.class)
                        .buildUpon()
                        .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql" /* use raw sql */, SimpleContract.TRUE_AS_STRING)
                        .build(),
                /* projection = */ null,
                /* selection = */ buildRawSql(),
                /* selectionArgs = */ null,
                /* sortOrder = */ null);
    }

    @Override
    @CallSuper
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setAdapter(adapterOfBooks);
    }

    @Override
    @CallSuper
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.fragment__of_books, menu);
        // Kept in a field so the close listener can clear its text.
        this.searchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action__search));
        this.searchView.setIconifiedByDefault( /* iconified = */ true);
        this.searchView.setSubmitButtonEnabled( /* enabled = */ false);
        this.searchView.setOnQueryTextListener(searchViewOnQueryTextListener);
        this.searchView.setOnCloseListener(searchViewOnCloseListener);
        // Make search text be the same color as action-bar title.
        final View searchTextView = searchView.findViewById(R.id.search_src_text);
        if (searchTextView instanceof TextView) {
            ((TextView) searchTextView)
                    .setTextColor(Ru.getColor(getContext(), R.color.action_bar__text));
        }
    }

    @MainThread
    @Override
    @CallSuper
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // Returning false lets other handlers process every item.
        return false;
    }

    @Override
    @CallSuper
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    private String getSearchQuery() {
        return Strings.toString(
                getArguments().getString(EXTRA_SEARCH_QUERY),
                /*trim=*/ true);
    }

    private long getGroupId() {
        return getArguments().getLong(EXTRA_GROUP_ID, -1L);
    }

    @SuppressWarnings({"SameParameterValue", "SpellCheckingInspection"})
    private String buildRawSql() {
        final StringBuilder stringBuilder = new StringBuilder(Strings.join(
                "SELECT",
                "_id,chapter_count,name",
                "FROM",
                "books"
        ));
        final String whereClauses = buildSqlWhereClauses();
        if (!TextUtils.isEmpty( /* str = */ whereClauses)) {
            stringBuilder.append(" ").append( /* str = */ "WHERE").append(" ").append( /* str = */ whereClauses);
        }
        stringBuilder.append(" ").append(Strings.join("ORDER", "BY", "books._id"));
        return stringBuilder.toString();
    }

    private String buildSqlWhereClauses() {
        final List<String> list = new ArrayList<>();
        final Bundle args = getArguments();
        // First of all, show only books of the current group
        list.add(Strings.join("book_group_id", '=', getGroupId()));

        final String searchQuery = getSearchQuery();
        if (!TextUtils.isEmpty(searchQuery)) {
            // The % on both sides matches the query anywhere in the name; SQLite's LIKE ignores
            // case for ASCII letters.
            list.add(Strings.join("name", "LIKE", SQLite.escape("%" + searchQuery + "%")));
        }
        if (list.isEmpty()) {
            return null;
        }
        // Clauses are joined with AND, so a search narrows the group and never widens it.
        return Strings.joinListWith(" AND ", list);
    }

    /**
     * A null new_query removes the search, leaving only the group filter.
     */
    private void updateSearchQuery(final String new_query) {
        getArguments().putString(EXTRA_SEARCH_QUERY, new_query);
        updateParamsForModelOfBooks();
    }

    @Override
    public String fad7HandlerId() {
        return super.fad7HandlerId();
    }

    @Override
    public void handleFad7Msg(final Fad7 sender, final String task_id, final Message msg) {
        if (TextUtils.isEmpty( /* str = */ task_id)) {
            return;
        }
        final Context context = getContext();
        switch (task_id) {
            case TASK_OF_PICKING_BOOK_CHAPTER: {
                // -3: a number has been picked
                if (-3 == msg.what) {
                    final Integer chapter = ((FragmentNumberPicker) sender).getNumber();
                    if (null != chapter) {
                        // Reads back the book id stored at the first step from the chapter
                        // picker's own arguments.
                        final long book_id = sender.getArguments().getLong(EXTRA_BOOK_ID);
                        // The verse picker is sized by the verse count of that book and chapter
                        // and carries both values forward for the last step.
                        final FragmentNumberPicker p = FragmentNumberPicker.newDefaultDialog(
                                getString(R.string.text__select_verse),
                                AdapterOfNumbers.makeArray(
                                        /*start = */ 1,
                                        Bible.getVerseCount(context, book_id, chapter)));
                        final Bundle args = p.getArguments();
                        args.putLong(EXTRA_BOOK_ID, book_id);
                        args.putInt(EXTRA_BOOK_CHAPTER, chapter);
                        p.addFad7Handlers(FragmentOfBooks.this)
                                .setTaskId(TASK_OF_PICKING_CHAPTER_VERSE)
                                .show(getFragmentManager());
                    }
                }
                break;
            }
            case TASK_OF_PICKING_CHAPTER_VERSE: {
                if (-3 == msg.what) {
                    final Integer verse = ((FragmentNumberPicker) sender).getNumber();
                    if (null != verse) {
                        final long book_id = sender.getArguments().getLong(EXTRA_BOOK_ID);
                        final int chapter = sender.getArguments().getInt(EXTRA_BOOK_CHAPTER);
                        // Wrapped in a runnable so the same opening can run either after the ad or
                        // right away.
                        final Runnable showFragment = () -> FragmentBook.startWithActivity(context, book_id, chapter, verse);
                        final FragmentActivity activity = getActivity();
                        // Runs now when the host is not an AdActivity or showInterstitialAd
                        // returns false; otherwise the runnable is handed to showInterstitialAd
                        // and not run here.
                        if (!(activity instanceof AdActivity)
                                || !((AdActivity) activity).showInterstitialAd(AdPlace.CHAPTER_INTERSTITIAL, showFragment)) {
                            showFragment.run();
                        }
                        // Sent as soon as a verse is picked, whether or not an ad was shown first.
                        CloudEvents.send(context, CloudEvents.Event.USER_OPENS_A_CHAPTER);
                    }
                }
                break;
            }
        }
    }
}
