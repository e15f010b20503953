/*
 * Shows Bible book groups as ViewPager tabs, with a loading view at first and a shortcut to the
 * last reading place. The view model queries the BookGroups table in its constructor. The cursor
 * observer hides the loading view, shows the content, and on a posted runnable either swaps the
 * cursor into the existing pager adapter or builds one. The Mode argument picks the fragment class
 * for each page and the argument key that carries the group id. onResume refreshes the
 * last-reading shortcut every time the fragment resumes.
 */
package app.fragments;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import app.App;
import app.R;
import app.adapters.AdapterOfFragmentOfBooks;
import app.providers.Bible;

import com.google.android.material.tabs.TabLayout;

import d.arch.AcuVm;
import d.res.Views;
import d.sp.SimpleContract;

public final class FragmentOfBookGroups
        extends AdFragment {

    /**
     * Argument key holding a Mode; a missing value falls back to BOOKS through Mode.defaultOr.
     */
    public static final String EXTRA_MODE = "da564a46-64524904-fd86df72-506af5a9.FragmentOfBookGroups.mode";
    public static final Mode EXTRA_MODE_DEFAULT = Mode.BOOKS;

    private static final String ID = "da564a46-64524904-fd86df72-506af5a9.FragmentOfBookGroups";

    /**
     * Obtained in onCreate, before any view exists, so its cursor may arrive before or after
     * onCreateView.
     */
    private ModelOfBookGroups modelOfBookGroups;
    private TabLayout tabLayout;
    private ViewPager pager;

    // views for viewing state of the data
    private View loadingView;
    /**
     * Hidden until the first cursor arrives; it contains the tabs, the pager and the last-reading
     * row.
     */
    private View containerContent;
    private View containerLastReading;
    private TextView textLastReading;

    private AdapterOfFragmentOfBooks adapterOfFragmentOfBooks;

    public FragmentOfBookGroups() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        modelOfBookGroups = ViewModelProviders.of(this).get(ModelOfBookGroups.class);
        // Every view access below is null-checked because the cursor can be delivered while no
        // view exists.
        modelOfBookGroups.cursor.observe(this, cursor -> {
            // loading state
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
                // Cleared after hiding, so later cursor deliveries skip this step until
                // onCreateView finds the view again.
                loadingView = null;
            }
            if (containerContent != null) {
                containerContent.setVisibility(View.VISIBLE);
                // The adapter work is deferred to the content view's message queue instead of
                // running inside the observer callback.
                containerContent.post(() -> {
                    if (pager != null) {
                        // An existing adapter only swaps its cursor; the first delivery creates
                        // the adapter from the current Mode.
                        if (pager.getAdapter() instanceof AdapterOfFragmentOfBooks) {
                            ((AdapterOfFragmentOfBooks) (pager.getAdapter())).changeCursor(cursor);
                        } else {
                            final Mode mode = getMode();
                            pager.setAdapter(new AdapterOfFragmentOfBooks(
                                    getContext()
                                    , getChildFragmentManager()
                                    , mode.classOfFragmentOfBooks
                                    , mode.extraGroupIdOfFragmentOfBooks
                                    , cursor
                            ));
                        }
                        Log.i(App.TAG, ID + " -> changing adapter: done");
                    }
                });
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment__of_book_groups, container, false);
        // state views
        {
            loadingView = Views.findById(view, R.id.loading);
            containerContent = Views.findById(view, R.id.content);
        }
        // main content views
        {
            containerLastReading = Views.findById(view, R.id.container__last_reading);
            textLastReading = Views.findById(view, R.id.text__last_reading);
            tabLayout = Views.findById(view, R.id.tab_layout);
            pager = Views.findById(view, R.id.pager);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has found both views, so the tabs follow the pager adapter's
        // pages.
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    public void onResume() {
        final Context context = getContext();

        // May be null, for example when no reading place has been recorded; the row is then
        // hidden.
        final FragmentBookChapter.LastPlace lastPlace = FragmentBookChapter.getLastPlace(context);
        Log.i(App.TAG, ID + "::onResume()"
                + " -> lastPlace: bookId=" + ((lastPlace != null) ? lastPlace.bookId : -1)
                + ", chapter=" + ((lastPlace != null) ? lastPlace.chapter : -1)
                + ", verse=" + ((lastPlace != null) ? lastPlace.verse : -1)
        );

        if (lastPlace != null) {
            // For example, book id 1 at chapter 3, verse 16 shows the book name followed by
            // "3:16", and a click opens that exact verse.
            textLastReading.setText(String.format("%s %d:%d", Bible.getBookName(context, lastPlace.bookId), lastPlace.chapter, lastPlace.verse));
            containerLastReading.setVisibility(View.VISIBLE);
            containerLastReading.setOnClickListener((view) -> FragmentBook.startWithActivity(
                    context,
                    lastPlace.bookId,
                    lastPlace.chapter,
                    lastPlace.verse
            ));
        } else {
            containerLastReading.setVisibility(View.GONE);
        }

        // super.onResume runs after the shortcut has been updated.
        super.onResume();
    }

    private Mode getMode() {
        // Missing or null mode arguments resolve to EXTRA_MODE_DEFAULT, which is BOOKS.
        return Mode.defaultOr((Mode) getArguments().getSerializable(EXTRA_MODE));
    }

    public enum Mode {
        /**
         * Each mode pairs the fragment class shown per group with the argument key that fragment
         * reads the group id from.
         */
        BOOKS(FragmentOfBooks.class, FragmentOfBooks.EXTRA_GROUP_ID)
        , BOOKS_OF_SOUNDS(FragmentOfBooksOfSounds.class, FragmentOfBooksOfSounds.EXTRA_GROUP_ID)
        ;

        private final Class<? extends Fragment> classOfFragmentOfBooks;
        private final String extraGroupIdOfFragmentOfBooks;

        private Mode(Class<? extends Fragment> classOfFragmentOfBooks, String extraGroupIdOfFragmentOfBooks) {
            this.classOfFragmentOfBooks = classOfFragmentOfBooks;
            this.extraGroupIdOfFragmentOfBooks = extraGroupIdOfFragmentOfBooks;
        }

        private static Mode defaultOr(Mode mode) {
            return (mode != null) ? mode : EXTRA_MODE_DEFAULT;
        }
    }

    protected static final class ModelOfBookGroups
            extends AcuVm {

        public ModelOfBookGroups(Application application) {
            super(application);
            // The query is set once at construction, with no projection, selection, arguments or
            // sort, over the BookGroups content URI.
            cursor.setParams(
                    SimpleContract.getContentUri(application, Bible.class, Bible.BookGroups.class),
                    null, null, null, null
            );
        }
    }
}
