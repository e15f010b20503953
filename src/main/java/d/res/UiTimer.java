/*
 * Ticks a java.util.Timer at a fixed rate, and on each tick posts the task to a Handler on the
 * main looper, so the task runs on the UI thread with failures logged. The ticks and post share
 * one handler, which lets cancel stop the timer and also drop anything still queued.
 */
package d.res;

import android.os.Handler;
import android.util.Log;

import java.util.TimerTask;

/**
 * Wrapper for {@link java.util.Timer} that delegates task execution to UI thread which allows
 * safe UI updates.
 */
@SuppressWarnings("unused")
public final class UiTimer {

    /**
     * Period in milliseconds used by loop.
     */
    public static final long DEFAULT_DELAY = 300L;

    public static UiTimer loop(final Runnable runnable) {
        return loopAt(DEFAULT_DELAY, runnable);
    }

    public static UiTimer loopAt(final long period, final Runnable task) {
        final UiTimer result = new UiTimer();
        result.timer.scheduleAtFixedRate(
            new TimerTask() {
                @Override
                public void run() {
                    // The timer thread only posts. If the UI thread is busy, posted runs queue up
                    // and then execute back to back.
                    result.handler.post(() -> {
                        try {
                            task.run();
                        }
                        catch (Throwable e) {
                            Log.e(D.TAG, e.getMessage(), e);
                        }
                    });
                }
            },
            0L,
            period
        );
        return result;
    }

    private final Handler         handler = Threads.newUiHandler();
    private final java.util.Timer timer   = new java.util.Timer();

    private UiTimer() {}

    public void post(final Runnable task) {
        handler.post(task);
    }

    public void cancel() {
        timer.cancel();
        // Removes every Runnable and message queued on this handler that has not yet started,
        // including those from post.
        handler.removeCallbacksAndMessages(null);
    }

}
