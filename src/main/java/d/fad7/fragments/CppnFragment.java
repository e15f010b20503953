/*
 * Shows a page counter with previous and next buttons for rows counted from a content URI.
 * onCreate applies a style that the host theme must supply, then points the view model's cursor at
 * a COUNT(*) query with an optional selection and hands each delivered cursor to
 * changeCursorCount. The page state lives in the fragment's arguments bundle (current page, page
 * count, old page), which the click handlers, the count callback and updateControls all read and
 * write. Every page move goes through updatePages, which stores the new state and sends
 * MSG_PAGE_CHANGED. The setters take effect only if called before onCreate, since the query is
 * built from the arguments there once.
 */
package d.fad7.fragments;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import d.arch.AcuVm;
import d.fad7.Fad7;
import d.fad7.R;
import d.res.Ru;
import d.res.Views;

import java.util.MissingResourceException;

/**
 * Displays a page-counter with previous and next control views.
 */
public class CppnFragment extends Fad7 {

    /**
     * Subclass through which ViewModelProviders obtains the AcuVm whose cursor field feeds the
     * page count.
     */
    protected final static class CounterModel extends AcuVm {

        public CounterModel(Application application) {
            super(application);
        }

    }

    /**
     * Sent with the new page and the old page as its two int arguments.
     */
    public final static int MSG_PAGE_CHANGED = 0;
    /**
     * Equals 99, well above MSG_PAGE_CHANGED, the only code this class sends.
     */
    public final static int MSG_FIRST_USER = MSG_PAGE_CHANGED + 99;

    private final static String CLASSNAME = CppnFragment.class.getName();
    public final static String EXTRA_COUNT_URI = CLASSNAME + ".COUNT_URI";
    public final static String EXTRA_QUERY_SELECTION = CLASSNAME + ".QUERY_SELECTION";
    public final static String EXTRA_PAGE_SIZE = CLASSNAME + ".PAGE_SIZE";
    public final static String EXTRA_PAGE_COUNT = CLASSNAME + ".PAGE_COUNT";
    /**
     * Zero-based current page; -1 means no page, which is the state while the count is zero.
     */
    public final static String EXTRA_PAGE = CLASSNAME + ".PAGE";
    public final static String EXTRA_OLD_PAGE = CLASSNAME + ".OLD_PAGE";

    /**
     * Used as the sole projection column, so column 0 of the first row holds the row count.
     */
    public final static String SQLITE_CMD_COUNT_ALL_ROWS = "COUNT(*)";

    /* model */
    private CounterModel counterModel;

    /**
     * These stay null until onCreateView, which is why updateControls checks each one.
     */
    private ImageView imagePreviousPage;
    private ImageView imageNextPage;
    private TextView textInfo;

    // == COMMAND VIEWS OnClickListeners ==========================================================
    private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.fad7_f5f48ccd__image__previous_page) {
                int page = getArguments().getInt(EXTRA_PAGE, -1);
                // Page 0 or the -1 default leaves nothing to step back to, e.g. page 2 becomes
                // updatePages(1, 2).
                if (page > 0) {
                    updatePages(page - 1, page);
                    updateControls();
                }
            } else if (id == R.id.fad7_f5f48ccd__image__next_page) {
                int count = getArguments().getInt(EXTRA_PAGE_COUNT, 0);
                int page = getArguments().getInt(EXTRA_PAGE, -1);
                // With count 3, page 2 is the last page and does nothing, while page 1 moves to 2.
                if (count > 0 && page < count - 1) {
                    updatePages(page + 1, page);
                    updateControls();
                }
            }
        }
    };

    /**
     * Long clicks jump straight to the first or last page; they report the event as handled even
     * when no move is possible, and return false only for other views.
     */
    private final View.OnLongClickListener commandViewsOnLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            int id = v.getId();

            if (id == R.id.fad7_f5f48ccd__image__previous_page) {
                int page = getArguments().getInt(EXTRA_PAGE, -1);
                if (page <= 0)
                    return true;

                updatePages(0, page);
                updateControls();
            } else if (id == R.id.fad7_f5f48ccd__image__next_page) {
                int count = getArguments().getInt(EXTRA_PAGE_COUNT, 0);
                int page = getArguments().getInt(EXTRA_PAGE, -1);
                if (count == 0 || page >= count - 1)
                    return true;

                updatePages(count - 1, page);
                updateControls();
            } else
                return false;

            return true;
        }
    };

    /**
     * @param tableWithoutClass the URI whose rows are counted.
     */
    public <T extends CppnFragment> T setCountUri(Uri tableWithoutClass) {
        // Each setter writes into the arguments bundle and returns this, cast to the caller's
        // subclass, so calls can be chained.
        getArguments().putParcelable(EXTRA_COUNT_URI, tableWithoutClass);
        return (T) this;
    }

    /**
     * @param exp an SQLite expression, i.e. {@code "authorId IS NULL"}; could be {@code null}.
     */
    public <T extends CppnFragment> T setQuerySelection(String exp) {
        getArguments().putString(EXTRA_QUERY_SELECTION, exp);
        return (T) this;
    }

    /**
     * @param pageSize must be greater than zero.
     */
    public <T extends CppnFragment> T setPageSize(int pageSize) {
        getArguments().putInt(EXTRA_PAGE_SIZE, pageSize);
        return (T) this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        int themeId = Ru.resolveResourceId(getContext(), R.attr.fad7_f5f48ccd__fragment__cppn__resources);
        // A zero id means the attribute is absent from the theme; the forced applyStyle below then
        // overrides values already set.
        if (themeId == 0)
            throw new MissingResourceException("Missing 'fad7_f5f48ccd__fragment__cppn__resources' in your theme", "R.attr", "fad7_f5f48ccd__fragment__cppn__resources");
        // apply theme and overriding previous theme settings / attributes
        getContext().getTheme().applyStyle(themeId, true);

        /* Initializes the CounterModel + callbacks */
        this.counterModel = ViewModelProviders.of(this).get(CounterModel.class);
        // Selection comes from the arguments with no selection arguments or sort; observing with
        // this fragment's lifecycle sends every new cursor to changeCursorCount.
        counterModel.cursor
                .setParams(
                        getArguments().getParcelable(EXTRA_COUNT_URI),
                        new String[]{SQLITE_CMD_COUNT_ALL_ROWS},
                        getArguments().getString(EXTRA_QUERY_SELECTION),
                        /*selectionArgs*/null,
                        /*sortOrder*/null
                )
                .observe(this
                        , cursor -> changeCursorCount(cursor));

    }/*onCreate(...)*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fad7_f5f48ccd__fragment__cppn, container, false);

        imagePreviousPage = Views.findById(fragmentView, R.id.fad7_f5f48ccd__image__previous_page);
        imageNextPage = Views.findById(fragmentView, R.id.fad7_f5f48ccd__image__next_page);
        textInfo = Views.findById(fragmentView, R.id.fad7_f5f48ccd__text__info);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // the root view gets the listener too, so clicks on it are consumed
        view.setOnClickListener(this.commandViewsOnClickListener);

        for (View control : new View[]{
                imagePreviousPage
                , imageNextPage}) {
            // Controls start disabled; only updateControls enables them, once a page count is
            // known.
            control.setEnabled(false);
            control.setOnClickListener(this.commandViewsOnClickListener);
            control.setOnLongClickListener(this.commandViewsOnLongClickListener);
        }

    }/*onViewCreated(...)*/

    /**
     * Changes the internal page-count and updates the view accordingly.
     * <p/>
     * This method is invoked by {@link CounterModel#cursor}.
     */
    private synchronized void changeCursorCount(Cursor cursor) {
        int count = 0; {
            // A null or empty cursor leaves the row count at 0, which yields zero pages.
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }

            // Rounds up, with a page size below 1 treated as 1, e.g. 25 rows at page size 10 gives
            // ceil(2.5) = 3 pages.
            count = (int) Math.ceil(count / (float) Math.max(1, this.getArguments().getInt(EXTRA_PAGE_SIZE, getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size))));
        }

        getArguments().putInt(EXTRA_PAGE_COUNT, count);

        int n_page = getArguments().getInt(EXTRA_PAGE, -1);

        { // {-1; 0, 1, 2 (count = 3)}
            // Clamps the page to the new count: no pages forces -1, a first count moves -1 to 0,
            // and page 5 with count 3 becomes 2.
            if (count == 0)
                n_page = -1;
            else if (n_page == -1)
                n_page = 0;
            else if (n_page >= count)
                n_page = count - 1;
        }

        // The message goes out only when clamping actually moved the page.
        if (n_page != getArguments().getInt(EXTRA_PAGE, -1))
            updatePages(n_page, getArguments().getInt(EXTRA_PAGE, -1));

        updateControls();

    }/*changeCursorCount(...)*/

    /**
     * Invokes {@link #sendMsg(int, int, int)}.
     */
    private void updatePages(int newPage, int oldPage) {
        // Both values are stored before the message is sent, so a receiver reading the arguments
        // sees the new state.
        getArguments().putInt(EXTRA_OLD_PAGE, oldPage);
        getArguments().putInt(EXTRA_PAGE, newPage);

        this.sendMsg(MSG_PAGE_CHANGED, newPage, oldPage);
    }

    /**
     * Updates the view accordingly with the EXTRA_PAGE and EXTRA_PAGE_COUNT fragment arguments.
     *
     * @see #changeCursorCount(Cursor)
     */
    private void updateControls() {
        int page = getArguments().getInt(EXTRA_PAGE, -1);
        int count = getArguments().getInt(EXTRA_PAGE_COUNT, 0);
        View view = this.getView();

        // A positive count shows the view with a one-based label, e.g. page 0 of 3 displays 1 and
        // 3; previous is enabled past the first page and next before the last.
        if (count > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }

            if (textInfo != null)
                textInfo.setText(getString(R.string.fad7_f5f48ccd__ptext__x_of_y, page + 1, count));
            if (imagePreviousPage != null)
                imagePreviousPage.setEnabled(page > 0);
            if (imageNextPage != null)
                imageNextPage.setEnabled(page < count - 1);

        } else { // fragmentView INVISIBLE
            if (view != null) {
                // INVISIBLE hides the counter while keeping its layout space, unlike GONE.
                view.setVisibility(View.INVISIBLE);
            }
        }

    }

}
