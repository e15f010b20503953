/*
 * Shows a dialog for picking the reading text size with a seek bar and decrement and increment
 * buttons. The size is saved through AdapterOfBookChapterVerses, and the seek bar progress is the
 * size minus MIN_TEXT_SIZES_IN_SP. A looping UiTimer keeps copying the saved size into the seek
 * bar, so button presses also show there. On destroy, a cloud event is sent if the user dragged
 * the seek bar.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentManager;

import app.App;
import app.R;
import app.adapters.AdapterOfBookChapterVerses;
import app.kit.CloudEvents;

import d.fad7.Fad7;
import d.res.Threads;
import d.res.UiTimer;
import d.res.Views;

public final class FragmentOfTextSizes extends AdFragment {
    private static final String ID = "2f74df6c-09030e2e-ffcaaacf-6af13696.FragmentOfTextSizes";
    private static final String EXTRA_USER_CHANGED_TEXT_SIZE = ID + '.' + "EXTRA_USER_CHANGED_TEXT_SIZE";
    private static final boolean EXTRA_USER_CHANGED_TEXT_SIZE_DEFAULT = false;

    public static void showAsDialog(FragmentManager fm) {
        new FragmentOfTextSizes().setTitle(R.string.text__select_text_size).setPositiveButton(R.string.ok).show(fm);
    }

    private final Handler uiHandler;

    public FragmentOfTextSizes() {
        this.uiHandler = Threads.newUiHandler();
        // Runs repeatedly until onDestroy cancels it; seekBar stays null until onCreateView, so
        // early ticks do nothing.
        this.uiTimer = UiTimer.loop(() -> {
            if (this.seekBar != null)
                this.seekBar.setProgress(
                        AdapterOfBookChapterVerses.loadTextSizeSp(this.getContext()) - AdapterOfBookChapterVerses.MIN_TEXT_SIZES_IN_SP
                );
        });
        this.onClickListenerOfCmdViews = view -> {
            final Context context = FragmentOfTextSizes.this.getContext();
            switch (view.getId()) {
                case R.id.cmd__decrement:
                    // Steps down by 1 sp but never below the minimum; at the minimum the same size
                    // is saved again.
                    FragmentOfTextSizes.this.saveTextSizeSp(
                            Math.max(AdapterOfBookChapterVerses.loadTextSizeSp(context) - 1, AdapterOfBookChapterVerses.MIN_TEXT_SIZES_IN_SP)
                    );
                    break;
                case R.id.cmd__increment:
                    // Steps up by 1 sp, capped at the maximum.
                    FragmentOfTextSizes.this.saveTextSizeSp(
                            Math.min(AdapterOfBookChapterVerses.loadTextSizeSp(context) + 1, AdapterOfBookChapterVerses.MAX_TEXT_SIZES_IN_SP)
                    );
                    break;
            }
        };
        this.seekBarOnChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int newProgress, boolean fromUser) {
                // setProgress calls from the timer report fromUser as false, so they neither save
                // again nor set the flag.
                if (!fromUser) return;
                // Only seek bar drags set this flag; the buttons change the size without it.
                FragmentOfTextSizes.this.getArguments().putBoolean(EXTRA_USER_CHANGED_TEXT_SIZE, true);
                FragmentOfTextSizes.this.saveTextSizeSp(newProgress + AdapterOfBookChapterVerses.MIN_TEXT_SIZES_IN_SP);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
    }

    private SeekBar seekBar;
    private final View.OnClickListener onClickListenerOfCmdViews;
    private final SeekBar.OnSeekBarChangeListener seekBarOnChangeListener;
    private final UiTimer uiTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When shown as a dialog, the content is only inflated for the alert dialog's inflater;
        // other calls get no view.
        if (this.getShowsDialog() && !Fad7.isUsedForAlertDialog(inflater)) return null;
        final View view = inflater.inflate(R.layout.fragment__of_text_sizes, container, false);
        this.seekBar = Views.findById(view, R.id.seek_bar);
        return view;
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        super.onViewCreated(fragmentView, savedInstanceState);
        final Context context = this.getContext();
        for (int id : new int[]{R.id.cmd__decrement, R.id.cmd__increment}) {
            fragmentView.findViewById(id).setOnClickListener(this.onClickListenerOfCmdViews);
        }
        // The bar spans the size range as offsets from the minimum; for instance with MIN 12 and
        // MAX 30 the max is 18, and progress 5 means 17 sp.
        this.seekBar.setMax(AdapterOfBookChapterVerses.MAX_TEXT_SIZES_IN_SP - AdapterOfBookChapterVerses.MIN_TEXT_SIZES_IN_SP);
        this.seekBar.setOnSeekBarChangeListener(this.seekBarOnChangeListener);
    }

    @Override
    public void onDestroy() {
        // Stopping the timer first keeps it from touching the seek bar after the fragment is gone.
        this.uiTimer.cancel();
        // Any failure while sending the event is logged and swallowed so super.onDestroy still
        // runs.
        try {
            if (this.getArguments().getBoolean(EXTRA_USER_CHANGED_TEXT_SIZE, EXTRA_USER_CHANGED_TEXT_SIZE_DEFAULT)) {
                CloudEvents.send(this.getContext(), CloudEvents.Event.USER_CHANGES_FONT_SIZE);
            }
        } catch (Throwable t) {
            Log.e(App.TAG, t.getMessage(), t);
        }
        super.onDestroy();
    }

    /**
     * Synchronized so saves run one at a time; FragmentBookChapter is told of the new size only
     * when the save reports true.
     */
    synchronized private void saveTextSizeSp(int textSizeSp) {
        final Context context = this.getContext();
        if (AdapterOfBookChapterVerses.saveTextSizeSp(context, textSizeSp)) {
            FragmentBookChapter.setTextSizeSp(context, textSizeSp);
        }
    }
}
