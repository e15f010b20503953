/*
 * Downloads a URL into a file while showing a dialog with a progress bar; the dialog is set not
 * cancellable and has a cancel button. onCreate starts a Downloader thread that reads the whole
 * body into memory, writes it to a ".tmp" file beside the target, and renames it over the target
 * when the thread was not interrupted. The worker writes progress into two int fields, and a
 * looping UiTimer copies them into the bar. Completion and failure both post dismiss() through
 * that timer. onDestroy interrupts the thread and cancels the timer.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import app.App;
import app.R;
import app.providers.Bible;

import d.fad7.Fad7;
import d.net.DownloadEvents;
import d.net.Net;
import d.res.UiTimer;
import d.res.Views;
import d.wls.ToastsService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicReference;

public final class FragmentFileDownloader extends BaseFragment {
    private static final String ID = "4a1735ef-1f63d4d1-17dfd908-6b6a75db.FragmentFileDownloader";
    public static final String EXTRA_URI = ID + ".uri";
    public static final String EXTRA_OUTPUT_FILE = ID + ".output_file";


    // Static Utils //

    public static FragmentFileDownloader newDefaultDialog(final String url, final File file) {
        final FragmentFileDownloader fragment = new FragmentFileDownloader();
        fragment.getArguments().putString(EXTRA_URI, url); fragment.getArguments().putSerializable(EXTRA_OUTPUT_FILE, file);
        fragment.setCancellable(false).setNegativeButton(R.string.cancel);
        return fragment;
    }


    // Fields //

    private final AtomicReference<Downloader>
            downloader = new AtomicReference<>();
    private ProgressBar
            progressBar;
    /**
     * If contentLength is below zero the bar is indeterminate; URLConnection reports -1 when the
     * length is unknown. Otherwise the progress is clamped to the length. For example, a length of
     * 1000 with 1200 bytes counted shows 1000 of 1000.
     */
    private final UiTimer
            uiTimer = UiTimer.loop(
            () -> {

                // obtain from field, may be null at runtime.
                final ProgressBar bar = progressBar;
                if(bar != null) {
                    final int contentLength = FragmentFileDownloader.this.contentLength;
                    final int totalBytes = Math.min(contentLength, FragmentFileDownloader.this.totalBytesDownloaded);
                    if(contentLength >= 0) {
                        bar.setIndeterminate(false); // determinable
                        bar.setMax(contentLength); bar.setProgress(totalBytes);
                    }
                    else
                        bar.setIndeterminate(true /* show indeterminable progress */);
                }
            }
    );
    /**
     * Written by the progressed callback on the downloader thread and read by the UiTimer loop.
     */
    private int
            contentLength,
            totalBytesDownloaded;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();
        // This context is captured once and used by the callbacks that run on the downloader
        // thread.
        final Context applicationContext = getContext();
        // The target file only appears through the rename in finished(), after the whole body has
        // been written to the ".tmp" sibling.
        final File
                outputFile = (File) arguments.getSerializable(EXTRA_OUTPUT_FILE),
                tmpOutputFile = new File(outputFile.getParentFile(), outputFile.getName() + ".tmp");
        final Downloader downloader;
        // Size limit of Bible.MAX_SOUND_FILE_SIZE, i.e. 9,437,184 bytes, passed to Net.
        downloader = new Downloader(applicationContext, arguments.getString(EXTRA_URI), Bible.MAX_SOUND_FILE_SIZE, tmpOutputFile) {

            // Runs on the downloader thread. It only stores the values, and the UiTimer loop
            // applies them to the bar.
            @Override
            protected final void progressed (final int contentLength, final int totalBytesDownloaded) {
                super.progressed(contentLength, totalBytesDownloaded);

                FragmentFileDownloader.this.contentLength = contentLength;
                FragmentFileDownloader.this.totalBytesDownloaded = totalBytesDownloaded;
            }

            @Override
            protected final void finished () {
                super.finished();

                try {
                    // The dialog is dismissed whether or not the rename succeeds; a failed rename
                    // adds an error toast. In the finally block, the delete has no effect after a
                    // successful rename and removes the written data after a failed one.
                    if (tmpOutputFile.renameTo(outputFile)) {
                        uiTimer.post(() -> {
                            try {
                                sendMsg(-3);
                            }
                            catch (final Throwable t) { Log.e(App.TAG, t.getMessage(), t); }
                        });
                    }
                    else
                        ToastsService.startToShowShortToast(applicationContext, R.string.msg__unknown_error_try_again);

                    uiTimer.post(() -> {
                        try {
                            dismiss();
                        }
                        catch (final Throwable t) { Log.e(App.TAG, t.getMessage(), t); }
                    });
                }
                catch (final Throwable t) { Log.e(App.TAG, t.getMessage(), t); }
                finally { tmpOutputFile.delete(); }
            }

            @Override
            protected final void failed() {
                // The partial ".tmp" file is deleted whether or not the toast and dismiss steps
                // throw.
                super.failed();

                try {
                    ToastsService.startToShowShortToast(applicationContext, R.string.msg__unknown_error_try_again);

                    uiTimer.post(() -> {
                        try {
                            dismiss();
                        }
                        catch (final Throwable t) { Log.e(App.TAG, t.getMessage(), t); }
                    });
                }
                finally { tmpOutputFile.delete(); }
            }
        };
        // The thread is started only if no downloader is stored yet.
        if(this.downloader.compareAndSet(null, downloader)) downloader.start();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // do not create views if we are being displayed on alert dialog AND
        // layout inflater doesn't support custom alert dialog layout.
        if(getShowsDialog() && !Fad7.isUsedForAlertDialog(inflater)) return null;

        // inflate this fragment's view.
        return inflater.inflate(R.layout.fragment__file_downloader, container, false);
    }

    @Override
    public void onViewCreated(View v_fragment, Bundle savedInstanceState) {
        super.onViewCreated(v_fragment, savedInstanceState);

        // Only reached when onCreateView returned a view. Otherwise progressBar stays null and the
        // timer loop skips its updates.
        progressBar = Views.findById(v_fragment, R.id.progress_bar);
    }

    @Override
    public void onDestroy() {
        // getAndSet(null) makes sure the thread is interrupted at most once. An interrupt noticed
        // in run() after the download skips finished(), so there is no rename and no dismiss.
        final Downloader downloader = this.downloader.getAndSet(null /* reset */);
        if(downloader != null) downloader.interrupt();
        uiTimer.cancel();
        super.onDestroy();
    }



    // Downloader //

    private static class Downloader extends Thread {
        final private Context context;
        final private String uri;
        final private int maxSize;
        final private File outputFile;

        private Downloader(Context context, String uri, int maxSize, File outputFile) {
            this.context = context;
            this.uri = uri;
            this.maxSize = maxSize;
            this.outputFile = outputFile;
        }

        /**
         * Any Throwable from the download or the file write is logged and ends in failed().
         */
        public void run() {
            try {
                // The whole response is held in memory, limited to maxSize bytes. Each progress
                // event forwards the connection's reported length together with the running byte
                // count.
                final byte[] data = Net.downloadAsBytes(
                        uri,
                        null,
                        (byte) 6,
                        maxSize,
                        new DownloadEvents() {

                            @Override
                            public void started(URLConnection connection) {}

                            @Override
                            public void progressed(URLConnection connection, int totalBytesDownloaded) {
                                Downloader.this.progressed(connection.getContentLength(), totalBytesDownloaded);
                            }
                        }
                );

                if(isInterrupted()) return;

                // try-with-resources closes the stream even if the write throws. The exception
                // then reaches the outer catch.
                try (final OutputStream stream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
                    stream.write(data); stream.flush();
                }

                // If the thread was interrupted while writing, the written file is removed and
                // finished() is not called.
                if(isInterrupted()) this.outputFile.delete();
                else finished();
            }
            catch(final Throwable t) { Log.e(App.TAG, t.getMessage(), t); failed(); }
        }

        /**
         * Default no-op hooks, invoked on the downloader thread.
         */
        protected void progressed(final int contentLength, final int totalBytesDownloaded) {}

        protected void finished() {}

        protected void failed() {}
    }
}
