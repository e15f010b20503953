/*
 * Shows one book's chapters as swipeable tabs, with the book, chapter and verse passed as fragment
 * arguments. onCreate marks the arguments for a text banner ad and points the ModelOfChapters
 * cursor at the chapters that have verses in this book. When a cursor is delivered, the observer
 * hides the loading view, shows the content, and installs or refreshes the pager adapter, moving
 * to the requested chapter only the first time. onCreateView stores the views the observer reads,
 * and onViewCreated links the tabs to the pager. A Timer sends reading-time events at 1, 2, 3 and
 * 5 minutes until onDestroy cancels it.
 */
package app.fragments;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import app.App;
import app.R;
import app.activities.HomeAsUpActivity;
import app.adapters.AdapterOfFragmentBookChapters;
import app.kit.CloudEvents;
import app.providers.Bible;

import com.google.android.material.tabs.TabLayout;

import d.arch.AcuVm;
import d.fad7.ActivityWithFragments;
import d.res.Views;
import d.sp.SimpleContract;
import d.sp.utils.Strings;

import dl.ad_settings.AdPlace;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public final class FragmentBook extends AdFragment {
    private static final String ID = "5d4e9f80-fe645bfe-d65be819-73cbfce1.FragmentBook";
    public static final String EXTRA_BOOK_ID = ID + ".book_id";
    public static final String EXTRA_CHAPTER = ID + ".chapter";
    public static final String EXTRA_VERSE = ID + ".verse";

    /**
     * Opens HomeAsUpActivity with the book layout hosting this fragment. The chapter is 1-based,
     * because the observer selects page chapter - 1.
     */
    public static void startWithActivity(final Context context, final long bookId, final int chapter, final int verse) {
        final Bundle args = new Bundle();
        args.putLong(EXTRA_BOOK_ID, bookId);
        args.putInt(EXTRA_CHAPTER, chapter);
        args.putInt(EXTRA_VERSE, verse);
        new ActivityWithFragments.IntentBuilder(context, HomeAsUpActivity.class)
                .setLayoutId(R.layout.activity__book)
                .setFragment(FragmentBook.class, R.id.fragment__book, args)
                .start();
    }


    // Fields //

    private final Timer timer = new Timer();
    private View
            loadingView;
    private View
            content_view;
    private TabLayout
            tabLayout;
    private ViewPager
            pager;

    private ModelOfChapters
            modelOfChapters;
    private AdapterOfFragmentBookChapters
            adapterOfFragmentBookChapters;

    @Override
    public void onCreate (final Bundle savedInstanceState ) {

        // This needs the arguments Bundle that startWithActivity supplies. The ad extras are
        // written before super.onCreate, so they are already present when the base class's
        // onCreate runs.
        final Bundle arguments = getArguments();
        {
            arguments.putSerializable( EXTRA_AD, Ad.BANNER_TEXT );
            arguments.putSerializable( EXTRA_AD_PLACE, AdPlace.BANNER_TEXT );
        }
        super.onCreate( savedInstanceState );

        // The model is scoped to this fragment through ViewModelProviders.of(this).
        modelOfChapters = ViewModelProviders.of(this).get(ModelOfChapters.class);

        // The observer can fire again, for example when the cursor is refreshed. Each step below
        // is written so that repeating it is harmless.
        this.modelOfChapters.cursor.observe(
                this,
                cursor -> {
                    // remove loading view.
                    {
                        final View loading = loadingView;
                        if(loading != null) {
                            // The field is cleared after the first hide, so later deliveries skip
                            // this block.
                            loadingView = null;
                            // hide it.
                            loading.setVisibility( View.GONE );
                        }
                    }

                    final View contentView = content_view;
                    if(contentView != null) {
                        contentView.setVisibility(View.VISIBLE);
                    }

                    // set adapters
                    for(final View view : Arrays.asList(tabLayout, pager))
                        if(view != null)
                            if(view instanceof ViewPager)
                                view.post(() -> {
                                    // Only the pager passes the instanceof check; the tab layout
                                    // is linked to the pager in onViewCreated instead. The work is
                                    // posted so it runs on the pager's message queue.
                                    final ViewPager pager = (ViewPager) view;
                                    AdapterOfFragmentBookChapters fragmentBookChapters;
                                    // Both reads remove their keys from the arguments. The first
                                    // delivery gets the requested chapter and verse, and every
                                    // later delivery gets -1.
                                    final int chapter = getChapterAndReset();
                                    final int verse = getVerseAndReset();
                                    // An existing adapter receives the new cursor through
                                    // changeCursor. Otherwise a new adapter is built and set.
                                    if (pager.getAdapter() instanceof AdapterOfFragmentBookChapters) {
                                        (fragmentBookChapters = (AdapterOfFragmentBookChapters) pager.getAdapter())
                                                .changeCursor(getBookId(), chapter, verse, cursor);
                                    } else {
                                        pager.setAdapter(fragmentBookChapters = new AdapterOfFragmentBookChapters(
                                                getContext(),
                                                getFragmentManager(),
                                                // info.
                                                getBookId(),
                                                chapter,
                                                verse,
                                                cursor
                                        ));
                                    }

                                    // A chapter is selected only if it lies between 2 and the page
                                    // count. Chapter 1 is page 0, which is already shown, and -1
                                    // fails the test. For example, chapter 5 with 10 pages selects
                                    // index 4, while chapter 12 with 10 pages is ignored. The
                                    // selection is posted again so it runs after the adapter
                                    // change is handled.
                                    Log.i(App.TAG, ID + " -> changing adapter: done");

                                    // load passed chapter for the first time.
                                    if( chapter >= 2 && chapter <= fragmentBookChapters.getCount() )
                                        pager.post(() -> {
                                            Log.i(App.TAG, ID + " -> selecting chapter: " + chapter);
                                            pager.setCurrentItem(chapter - 1);
                                        });

                                });

                }
        );

        // Queries the Bible Verses content URI with a projection built from DISTINCT and chapter.
        // The selection is built from book_id, '=' and getBookId(), so there is one row per
        // chapter of this book.
        this.modelOfChapters.cursor.setParams(
                SimpleContract.getContentUri(getContext(), Bible.class, Bible.Verses.class),
                new String[] { Strings.join("DISTINCT", "chapter") },
                Strings.join( "book_id", '=', getBookId() ),
                null, null
        );

        // + 1 min
        timer.schedule(
                new TimerTask() {
                    // Runs on the Timer's own background thread once, 60 seconds after onCreate.
                    // Each event has its own try, so if the one-time event fails, the 1-minute
                    // reading event is still sent.
                    @Override
                    public void run() {
                        // collect events.
                        try {
                            final Context context = getContext();

                            // user is still on chapters screen.
                            try{ CloudEvents.sendOnce(context, CloudEvents.OneTimeEvent.USER_IN_VERSICLE_SCREEN_1PLUS_MINS); }
                            catch (final Throwable t) { Log.e(App.TAG, t.getMessage(), t); }

                            // user is still on chapters screen.
                            try {CloudEvents.send(context, CloudEvents.Event.USER_READING_A_BOOK_1M_PLUS);}
                            catch (final Throwable t) { Log.e(App.TAG, t.getMessage(), t); }
                        }
                        catch (final Throwable t) { Log.e(App.TAG, t.getMessage(), t); }
                    }
                },
                60 * 1000
        );

        /* engagement time schedule. */ {
            // The delays are 120000, 180000 and 300000 ms. Each entry becomes a one-shot task
            // timed from now, so the HashMap's iteration order does not change when the events
            // fire.
            final Map<Long, CloudEvents.Event> map = new HashMap<Long, CloudEvents.Event>();
            map.put(TimeUnit.MINUTES.toMillis(2), CloudEvents.Event.USER_READING_A_BOOK_2M_PLUS);
            map.put(TimeUnit.MINUTES.toMillis(3), CloudEvents.Event.USER_READING_A_BOOK_3M_PLUS);
            map.put(TimeUnit.MINUTES.toMillis(5), CloudEvents.Event.USER_READING_A_BOOK_5M_PLUS);
            for(final Map.Entry<Long, CloudEvents.Event> entry : map.entrySet() )
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // send event.
                                try {
                                    // Runs on the Timer thread.
                                    CloudEvents.send(getContext(), entry.getValue());
                                } catch (final Throwable t) { Log.e(App.TAG, t.getMessage(), t); }
                            }
                        },
                        entry.getKey()
                );
        }
    }

    @Override
    public View onCreateView (
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState
    ) {

        // The references stored here are read later by the cursor observer, which checks each one
        // for null.
        final View view = inflater.inflate(R.layout.fragment__book, container, false);

        loadingView = Views.findById(view, R.id.loading);

        content_view = Views.findById(view, R.id.content);
        tabLayout = Views.findById(view, R.id.tab_layout);
        pager = Views.findById(view, R.id.pager);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Makes the tabs follow the pages of whatever adapter the pager has, including one set
        // later by the observer.
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Cancelling the timer discards every event task that has not yet run, so no reading-time
     * events are sent after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {

        // cancel timer.
        timer.cancel();

        super.onDestroy();
    }


    // Utils/Views //

    private long getBookId() {
        // Returns -1 when no book id argument is present.
        return getArguments().getLong(EXTRA_BOOK_ID, -1);
    }

    /**
     * The chapter is consumed: after the first call, the key is gone and the next call returns -1.
     */
    private int getChapterAndReset() {
        final Bundle args = getArguments();
        final int chapter = args.getInt(EXTRA_CHAPTER, -1);
        args.remove(EXTRA_CHAPTER); // remove.
        return chapter;
    }

    /**
     * Same one-shot behaviour as getChapterAndReset, applied to the verse.
     */
    private int getVerseAndReset() {
        final Bundle args = getArguments();
        final int verse = getArguments().getInt(EXTRA_VERSE, -1);
        args.remove(EXTRA_VERSE); // remove.
        return verse;
    }




    // Inners //

    protected static final class ModelOfChapters extends AcuVm {
        /**
         * Adds nothing to AcuVm. Being its own class lets get(ModelOfChapters.class) return a
         * model that belongs only to this screen.
         */
        public ModelOfChapters(final Application application) {
            super(application);
        }
    }
}
