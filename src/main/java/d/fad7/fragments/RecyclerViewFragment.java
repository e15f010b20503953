/*
 * Shows a RecyclerView in one of three states: a progress bar, an empty-list message or the list
 * itself. The layout is picked from an argument, and the layout manager comes from an overridable
 * factory that runs again when the screen orientation changes. An observer registered on the
 * current adapter calls updateUI on full changes, insertions and removals, so the shown state
 * follows the item count. A nested, deprecated adapter base holds a Cursor, closes each replaced
 * one and batches refresh requests.
 */
package d.fad7.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import d.fad7.D;
import d.fad7.Fad7;
import d.fad7.R;
import d.res.Views;

public class RecyclerViewFragment extends Fad7
{
    private static final String CLASSNAME = RecyclerViewFragment.class.getName();

    /**
     * Read only by getLayoutResourceId, so it must be set before the view is created.
     */
    public static final String EXTRA_USE_WRAP_CONTENT_HEIGHT = CLASSNAME + ".USE_WRAP_CONTENT_HEIGHT";

    private View contentView;
    private RecyclerView recyclerView;
    private int screenOrientation;
    private TextView textMessage;
    private View progressBar;
    private TextView textProgressBarMessage;

    /**
     * Only stores the flag; a view that already exists keeps its layout.
     */
    public <T extends RecyclerViewFragment> T setUseWrapContentHeight(boolean use)
    {
        getArguments().putBoolean(EXTRA_USE_WRAP_CONTENT_HEIGHT, use);
        return (T) this;
    }

    public <T extends RecyclerViewFragment> T setUseWrapContentHeight()
    { return setUseWrapContentHeight(true); }


    protected int getLayoutResourceId()
    { return getArguments().getBoolean(EXTRA_USE_WRAP_CONTENT_HEIGHT, false) ? R.layout.fad7_f5f48ccd__fragment__recycler_view__wrap_content_height : R.layout.fad7_f5f48ccd__fragment__recycler_view; }

    /**
     * Overridable to give a grid or other manager; it is called on view creation and again after
     * an orientation change, so a subclass can choose spans by orientation.
     */
    protected RecyclerView.LayoutManager newLayoutManager()
    { return new LinearLayoutManager(getContext()); }

    protected void updateLayoutManager()
    {
        if (recyclerView != null)
        { recyclerView.setLayoutManager(newLayoutManager()); }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Kept to compare with the new orientation in onConfigurationChanged.
        screenOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (getShowsDialog() && !isUsedForAlertDialog(inflater))
        { return null; }

        View view = inflater.inflate(getLayoutResourceId(), container, false);

        contentView = view.findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__content);
        recyclerView = Views.findById(view, R.id.fad7_f5f48ccd__fragment__recycler_view__recycler);
        textMessage = Views.findById(view, R.id.fad7_f5f48ccd__fragment__recycler_view__text__message);
        progressBar = view.findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__progress_bar);
        textProgressBarMessage = Views.findById(view, R.id.fad7_f5f48ccd__fragment__recycler_view__text__progress_bar__message);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        updateLayoutManager();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Rebuilds only when the orientation really changed; other configuration changes keep the
        // current manager.
        if (shouldUpdateLayoutManagerWhenScreenOrientationChanged() && screenOrientation != newConfig.orientation)
        {
            screenOrientation = newConfig.orientation;
            updateLayoutManager();
        }
    }

    public RecyclerView getRecyclerView()
    { return recyclerView; }

    /**
     * Returns 0 without a view or manager, the span count for grids and 1 otherwise.
     * GridLayoutManager is a subclass of LinearLayoutManager, so the grid check has to come before
     * the linear one.
     */
    public int getColumns()
    {
        if (recyclerView == null)
        { return 0; }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null)
        { return 0; }

        if (layoutManager instanceof GridLayoutManager)
        { return ((GridLayoutManager) layoutManager).getSpanCount(); }

        if (layoutManager instanceof StaggeredGridLayoutManager)
        { return ((StaggeredGridLayoutManager) layoutManager).getSpanCount(); }

        if (layoutManager instanceof LinearLayoutManager)
        { return 1; }

        return 1;
    }

    /**
     * Moves the observer from the old adapter to the new one so that only the current adapter
     * drives updateUI. Unregistering an observer that isn't registered throws, hence the logged
     * catch. Needs the view to exist, as recyclerView is used directly.
     */
    public void setAdapter(RecyclerView.Adapter<?> adapter)
    {
        RecyclerView.Adapter<?> oldAdapter = recyclerView.getAdapter();
        if (oldAdapter != null)
        {
            try
            { oldAdapter.unregisterAdapterDataObserver(adapterDataObserver); }
            catch (Throwable th)
            { Log.e(D.TAG, th.getMessage(), th); }
        }
        if (adapter != null)
        { adapter.registerAdapterDataObserver(adapterDataObserver); }

        recyclerView.setAdapter(adapter);
        updateUI();
    }

    /**
     * Hides the whole content area; empty text hides the message line under the bar.
     */
    public void showProgressBarWithText(CharSequence text)
    {
        if (contentView != null)
        { contentView.setVisibility(View.GONE); }
        if (progressBar != null)
        { progressBar.setVisibility(View.VISIBLE); }
        if (textProgressBarMessage != null)
        {
            if (TextUtils.isEmpty(text))
            { textProgressBarMessage.setVisibility(View.GONE); } else
            {
                textProgressBarMessage.setText(text);
                textProgressBarMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The resource is resolved with getString, which needs the fragment to be attached.
     */
    public void showProgressBarWithText(@StringRes int text)
    { showProgressBarWithText(getString(text)); }

    public void showProgressBar()
    { showProgressBarWithText((CharSequence) null); }

    /**
     * The exact reverse of showProgressBarWithText, bringing the content area back.
     */
    public void hideProgressBar()
    {
        if (progressBar != null)
        { progressBar.setVisibility(View.GONE); }
        if (textProgressBarMessage != null)
        { textProgressBarMessage.setVisibility(View.GONE); }
        if (contentView != null)
        { contentView.setVisibility(View.VISIBLE); }
    }

    /**
     * Needs the view to exist; updateUI then decides whether the message is shown.
     */
    public void setEmptyText(@StringRes int text)
    {
        textMessage.setText(text);
        updateUI();
    }

    public void setEmptyText(CharSequence text)
    {
        textMessage.setText(text);
        updateUI();
    }

    /**
     * No adapter or zero items with an empty message counts as still loading and shows the
     * progress bar; zero items with a message shows only the message; any items show the list. For
     * example, setEmptyText("None") on an adapter with 0 items hides the bar and the list and
     * shows "None".
     */
    protected void updateUI()
    {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0)
        {
            if (TextUtils.isEmpty(textMessage.getText()))
            { showProgressBar(); } else
            {
                hideProgressBar();
                recyclerView.setVisibility(View.GONE);
                textMessage.setVisibility(View.VISIBLE);
            }
        } else
        {
            hideProgressBar();
            textMessage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Subclasses return false to keep the same layout manager across orientation changes.
     */
    protected boolean shouldUpdateLayoutManagerWhenScreenOrientationChanged()
    { return true; }

    /**
     * A full change and item insertions or removals, such as notifyItemInserted, refresh these
     * states.
     */
    private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver()
    {
        @Override
        public void onChanged()
        { updateUI(); }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount)
        { updateUI(); }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount)
        { updateUI(); }
    };

    /**
     * Reads its rows from a Cursor that it owns: the cursor is closed when replaced.
     */
    @Deprecated
    public static abstract class BaseCursorAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T>
    {
        private static final int MSG_UPDATE_DATA_SET = 0;
        /**
         * Length in milliseconds of the window during which refresh requests are merged.
         */
        private static final long MIN_PERIOD_DATA_SET_SMOOTH_UPDATE = 250;

        private final Context context;
        private Cursor cursor;
        /**
         * The no-argument Handler binds to the Looper of the constructing thread, so the adapter
         * has to be built on a thread with a Looper, normally the main thread.
         */
        private final Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == MSG_UPDATE_DATA_SET)
                { notifyDataSetChanged(); }
            }
        };

        public BaseCursorAdapter(Context context)
        { this.context = context; }

        @Override
        public int getItemCount()
        {
            // A missing or closed cursor counts as empty, and a failing getCount is logged and
            // also gives 0.
            if (cursor == null || cursor.isClosed())
            { return 0; }

            try
            { return cursor.getCount(); } catch (Throwable th)
            { Log.e(D.TAG, th.getMessage(), th); }

            return 0;
        }

        public Context getContext()
        { return context; }

        /**
         * The previous cursor is closed before the new one is taken; passing null empties the
         * list.
         */
        public synchronized void changeCursor(Cursor newCursor)
        {
            if (cursor != null)
            { cursor.close(); }
            cursor = newCursor;
            notifyDataSetChanged();
        }

        @Nullable
        public Cursor getCursor()
        { return cursor; }

        /**
         * Only one refresh is queued at a time: for example, ten calls within 100 ms produce a
         * single notifyDataSetChanged 250 ms after the first.
         */
        public void smoothNotifyDataSetChanged()
        {
            if (!handler.hasMessages(MSG_UPDATE_DATA_SET))
            { handler.sendEmptyMessageDelayed(MSG_UPDATE_DATA_SET, MIN_PERIOD_DATA_SET_SMOOTH_UPDATE); }
        }
    }
}
