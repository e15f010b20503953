/*
 * Lists Bible verses in one of three modes (favorite verses, verses with notes, or a random daily
 * sample), lets the user search them, and lets the user edit a verse's note. onCreate wires the
 * adapter, observes the ModelOfVerses cursor and pushes an initial raw SQL query into it. Search
 * text is kept in the fragment arguments; each change rebuilds the SQL through buildRawSql and
 * buildSqlWhereClauses and hands it back to the same model. Note edits go through an InputDialog
 * whose result comes back in handleFad7Msg and is written as a batch update.
 */
package app.fragments;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.App;
import app.R;
import app.adapters.AdapterOfVerses;
import app.providers.Bible;

import d.arch.AcuVm;
import d.fad7.Fad7;
import d.fad7.Fad7Handler;
import d.fad7.RvAdapter;
import d.fad7.fragments.InputDialog;
import d.fad7.fragments.RecyclerViewFragment;
import d.res.Ru;
import d.res.Views;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;
import d.sp.utils.CPOBuilder;
import d.sp.utils.SQLite;
import d.sp.utils.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class FragmentOfVerses extends RecyclerViewFragment implements Fad7Handler {
    public final static String EXTRA_MODE = "7fb876e8-0549066b-92a8d621-2dbce899.FragmentOfVerses.mode";
    private final static String ID = "7fb876e8-0549066b-92a8d621-2dbce899.FragmentOfVerses";

    /**
     * Argument keys are derived from ID, so they stay distinct from keys that other components put
     * in the same bundles.
     */
    private final static String EXTRA_SEARCH_QUERY = ID + ".search_query";
    private final static String EXTRA_VERSE_URI = ID + ".verse_uri";
    private final static String TASK_OF_EDITING_NOTE = ID + ".editing_note";

    /**
     * Fully qualified column names avoid ambiguity in the verses-books JOIN, where both tables
     * have an _id column.
     */
    private static final String COLUMN_BOOK_ID = SimpleContract.makeFullColumnName(Bible.Books.class, "_id");
    private static final String COLUMN_BOOK_NAME = SimpleContract.makeFullColumnName(Bible.Books.class, "name");
    private static final String COLUMN_VERSE_ID = SimpleContract.makeFullColumnName(Bible.Verses.class, "_id");
    private static final String COLUMN_VERSE_BOOK_ID = SimpleContract.makeFullColumnName(Bible.Verses.class, "book_id");
    private static final String COLUMN_VERSE_CHAPTER = SimpleContract.makeFullColumnName(Bible.Verses.class, "chapter");
    private static final String COLUMN_VERSE_VERSE = SimpleContract.makeFullColumnName(Bible.Verses.class, "verse");
    private static final String COLUMN_VERSE_TEXT_VERSE = SimpleContract.makeFullColumnName(Bible.Verses.class, "text_verse");
    private static final String COLUMN_VERSE_TEXT_NOTE = SimpleContract.makeFullColumnName(Bible.Verses.class, "text_note");
    private static final String COLUMN_VERSE_FAVORITE = SimpleContract.makeFullColumnName(Bible.Verses.class, "favorite");
    private static final String COLUMN_VERSE_DATE_MODIFIED = SimpleContract.makeFullColumnName(Bible.Verses.class, "_date_modified");

    private AdapterOfVerses adapterOfVerses;
    private SearchView searchView;

    @Override
    public void onCreate(Bundle savedState) {
        // Set before super.onCreate so the fragment is already flagged for options menu callbacks
        // when the superclass finishes creating it.
        setHasOptionsMenu(true);
        super.onCreate(savedState);
        this.adapterOfVerses = new AdapterOfVerses(getContext(), getMode());
        this.adapterOfVerses.setItemClickHandler(new AdapterOfVerses.ItemClickHandler() {
            @Override
            public void onClick(AdapterOfVerses.Verse item) {
                FragmentBook.startWithActivity(getContext(), item.bookId, item.chapter, item.verse);
            }

            @Override
            public void onEditClick(AdapterOfVerses.Verse item) {
                InputDialog inputDialog = new InputDialog();
                inputDialog.getArguments().putParcelable(EXTRA_VERSE_URI, SimpleContract.getContentItemUri(getContext(), Bible.class, Bible.Verses.class, item.id));
                inputDialog
                        .setText(item.textNote)
                        .setTaskId(TASK_OF_EDITING_NOTE)
                        .addFad7Handlers(FragmentOfVerses.this)
                        .setNegativeButton(R.string.cancel)
                        .setPositiveButton(R.string.ok)
                        .show(getFragmentManager());
            }

            @Override
            public void onShareClick(AdapterOfVerses.Verse item) {
                try {
                    startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, item.textVerse));
                } catch (Throwable error) {
                    Log.e(App.TAG, error.getMessage(), error);
                }
            }
        });
        // ViewModelProviders returns the same model for this fragment on every call, so this
        // observer and updateParamsForModelOfVerses work on one shared cursor holder.
        ViewModelProviders.of(this).get(ModelOfVerses.class).cursor.observe(this, new Observer<Cursor>() {
            @Override
            public void onChanged(Cursor cursor) {
                final AdapterOfVerses adapterOfVerses = FragmentOfVerses.this.adapterOfVerses;

                if (adapterOfVerses == null) {
                    return;
                }

                Log.i(App.TAG, ID + " -> new data: " + (cursor == null ? -1 : cursor.getCount()));

                final List<RvAdapter.Item> adapterItems;

                // A null cursor or an empty result both give the adapter null rather than an empty
                // list.
                if (cursor == null || !cursor.moveToFirst()) {
                    adapterItems = null;
                } else {
                    adapterItems = new ArrayList<>(cursor.getCount());
                    do {
                        // Column indices follow the SELECT order in buildRawSql: 0 book id, 1 book
                        // name, 2 verse id, 3 chapter, 4 verse, 5 verse text, 6 note text;
                        // reordering that SELECT requires changing these indices.
                        adapterItems.add(
                                new AdapterOfVerses.Verse(
                                        cursor.getLong(2), cursor.getLong(0), cursor.getString(1),
                                        cursor.getInt(3), cursor.getInt(4),
                                        cursor.getString(5), cursor.getString(6))
                        );
                    } while (cursor.moveToNext());
                }

                adapterOfVerses.setData(adapterItems);
            }
        });

        // Runs after the observer is attached, so the first query's result reaches the adapter.
        updateParamsForModelOfVerses();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the favorite and note modes get an empty-state text; DAILY_VERSE sets none.
        switch (getMode()) {
            case VERSE:
            case NOTE:
                setEmptyText(R.string.text__no_data);
                break;
        }
        setAdapter(this.adapterOfVerses);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.fragment__of_verses, menu);
        this.searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action__search));
        this.searchView.setIconifiedByDefault(true);
        this.searchView.setSubmitButtonEnabled(false);
        this.searchView.setOnQueryTextListener(this.searchViewOnQueryTextListener);
        this.searchView.setOnCloseListener(this.searchViewOnCloseListener);
        final View searchTextView = this.searchView.findViewById(R.id.search_src_text);
        // The search field is looked up by id and recolored only if it really is a TextView.
        if (searchTextView instanceof TextView) {
            ((TextView) searchTextView).setTextColor(Ru.getColor(getContext(), R.color.action_bar__text));
        }
    }

    /**
     * Read from the arguments on every call, so the mode is fixed by what the fragment was created
     * with; getArguments must not be null.
     */
    private AdapterOfVerses.Mode getMode() {
        return AdapterOfVerses.Mode.defaultOr((AdapterOfVerses.Mode) getArguments().getSerializable(EXTRA_MODE));
    }

    private String getSearchQuery() {
        return Strings.toString(getArguments().getString(EXTRA_SEARCH_QUERY), true);
    }

    /**
     * Example in VERSE mode with query "love": SELECT book id, book name, verse id, chapter,
     * verse, text, note FROM verses JOIN books ON verse book id = book id WHERE favorite = 1 AND
     * text LIKE the escaped '%love%' ORDER BY date modified DESC.
     */
    private String buildRawSql() {
        final StringBuilder stringBuilder = new StringBuilder(Strings.join(
                "SELECT",
                Strings.joinWith(',', COLUMN_BOOK_ID, COLUMN_BOOK_NAME, COLUMN_VERSE_ID, COLUMN_VERSE_CHAPTER, COLUMN_VERSE_VERSE, COLUMN_VERSE_TEXT_VERSE, COLUMN_VERSE_TEXT_NOTE),
                "FROM", "verses", "JOIN", "books",
                "ON", COLUMN_VERSE_BOOK_ID, '=', COLUMN_BOOK_ID
        ));
        final String additionalWhereClause = buildSqlWhereClauses();
        // buildSqlWhereClauses returns null when there are no conditions, so the WHERE keyword is
        // added only when there is something to follow it.
        if (!TextUtils.isEmpty(additionalWhereClause)) {
            stringBuilder.append(" ");
            stringBuilder.append("WHERE");
            stringBuilder.append(" ");
            stringBuilder.append(additionalWhereClause);
        }
        switch (getMode()) {
            case VERSE:
            case NOTE:
                stringBuilder.append(" ");
                stringBuilder.append(Strings.join("ORDER", "BY", COLUMN_VERSE_DATE_MODIFIED, "DESC"));
                break;
            case DAILY_VERSE:
                stringBuilder.append(" ");
                // DAILY_VERSE has no sort column and returns 50 randomly ordered rows, so each
                // reload can give a different set.
                stringBuilder.append(Strings.join("ORDER", "BY", "RANDOM()", "LIMIT", 50));
                break;
        }
        return stringBuilder.toString();
    }

    /**
     * Conditions are collected and then joined with AND; the search term is wrapped in % wildcards
     * and passed through SQLite.escape before it goes into the SQL text.
     */
    private String buildSqlWhereClauses() {
        final List<CharSequence> whereClauses = new ArrayList<>(2);
        final String searchQuery = getSearchQuery();
        switch (getMode()) {
            case VERSE:
                whereClauses.add(Strings.join(COLUMN_VERSE_FAVORITE, '=', 1));
                if (!TextUtils.isEmpty(searchQuery))
                    whereClauses.add(Strings.join(COLUMN_VERSE_TEXT_VERSE, "LIKE", SQLite.escape("%" + searchQuery + "%")));
                break;
            case NOTE:
                // IFNULL turns a null note into '' and TRIM drops blanks, so only verses whose
                // note has visible characters match.
                whereClauses.add(Strings.join("LENGTH(TRIM(IFNULL(" + COLUMN_VERSE_TEXT_NOTE, ", ''))) > 0"));
                if (!TextUtils.isEmpty(searchQuery))
                    whereClauses.add(Strings.join(COLUMN_VERSE_TEXT_NOTE, "LIKE", SQLite.escape("%" + searchQuery + "%")));
                break;
            case DAILY_VERSE:
                if (!TextUtils.isEmpty(searchQuery))
                    whereClauses.add(Strings.join(COLUMN_VERSE_TEXT_VERSE, "LIKE", SQLite.escape("%" + searchQuery + "%")));
                break;
        }
        return whereClauses.isEmpty() ? null : Strings.joinListWith(" AND ", whereClauses);
    }

    private void updateParamsForModelOfVerses() {
        // The URI carries an extra query parameter set to SimpleContract.TRUE_AS_STRING, and the
        // full statement from buildRawSql is passed with it; the statement is rebuilt from the
        // current arguments on each call.
        ViewModelProviders.of(this).get(ModelOfVerses.class).cursor.setParams(
                SimpleContract.getContentUri(getContext(), Bible.class, Bible.Verses.class)
                        .buildUpon()
                        .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", SimpleContract.TRUE_AS_STRING)
                        .build(),
                null, buildRawSql(), null, null
        );
    }

    private void updateSearchQuery(String newSearchQuery) {
        // The query is stored in the arguments rather than in a field, so it survives fragment
        // recreation together with the mode.
        getArguments().putString(EXTRA_SEARCH_QUERY, newSearchQuery);
        updateParamsForModelOfVerses();
    }

    private final SearchView.OnQueryTextListener searchViewOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            handleNewSearchQuery(s);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            handleNewSearchQuery(s);
            return true;
        }

        private void handleNewSearchQuery(String newSearchQuery) {
            // The text is normalized with Strings.toString(..., true) before it is compared, so
            // submit and change events go through the same checks.
            newSearchQuery = Strings.toString(newSearchQuery, true);
            final String oldSearchQuery = getArguments().getString(EXTRA_SEARCH_QUERY);

            // Example: old "abc" and new "" clears the stored query and reloads; old "abc" and new
            // "ABC" is equal ignoring case, so no reload happens.
            if (newSearchQuery == null || newSearchQuery.length() == 0) {
                if (oldSearchQuery != null && oldSearchQuery.length() > 0)
                    updateSearchQuery(null);
            } else if (!newSearchQuery.equalsIgnoreCase(oldSearchQuery)) {
                updateSearchQuery(newSearchQuery);
            }
        }
    };
    /**
     * Hides the keyboard and clears the query text, which lets the change listener drop the stored
     * search; returning false keeps SearchView's default close behavior.
     */
    private final SearchView.OnCloseListener searchViewOnCloseListener = () -> {
        final View rootView = getView();

        if (rootView != null) {
            Views.hideSoftInput(getContext(), rootView);
        }

        if (searchView != null) {
            searchView.setQuery(null, true);
        }

        return false;
    };

    @Override
    public String fad7HandlerId() {
        return super.fad7HandlerId();
    }

    @Override
    public void handleFad7Msg(Fad7 dialog, String task, Message msg) {
        // Messages without a task name are ignored; only TASK_OF_EDITING_NOTE is handled.
        if (TextUtils.isEmpty(task)) {
            return;
        }
        final Context context = getContext();
        switch (task) {
            case TASK_OF_EDITING_NOTE:
                switch (msg.what) {
                    // Only message code -3 from the note dialog writes anything; other codes leave
                    // the note unchanged.
                    case -3:
                        // The verse URI was put into the dialog arguments in onEditClick, so it is
                        // read back from the dialog itself rather than from fragment state.
                        final Uri uri = dialog.getArguments().getParcelable(EXTRA_VERSE_URI);
                        final String text = Strings.toString(dialog.getCharSequenceValue(InputDialog.ID_VALUE_TEXT), true);
                        // The update runs as a CPOExecutor batch, keyed by a random UUID and aimed
                        // at the URI's authority, and writes only the text_note column.
                        CPOExecutor.IntentBuilder.newBatchOperations(context, UUID.randomUUID().toString(), uri.getAuthority())
                                .addOperations(
                                        CPOBuilder.newUpdate(uri)
                                                .withValue("text_note", text)
                                                .build()
                                )
                                .start();
                        break;
                }
            default:
                break;
        }
    }

    /**
     * Holds the cursor that onCreate observes and that updateParamsForModelOfVerses feeds with
     * query parameters; the constructor takes the Application and passes it to AcuVm.
     */
    protected final static class ModelOfVerses extends AcuVm {
        public ModelOfVerses(Application application) {
            super(application);
        }
    }
}
