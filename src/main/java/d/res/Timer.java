/*
 * Runs a task on a java.util.Timer thread, either once at a wall-clock time or repeatedly at a
 * fixed rate. The task is wrapped so that anything it throws is logged and scheduling carries on.
 * Each factory call creates its own Timer and thread, which cancel stops.
 */
package d.res;

import android.util.Log;

import java.util.Date;
import java.util.TimerTask;

/**
 * Wrapper for {@link java.util.Timer} that prevents exceptions from killing timer thread
 */
@SuppressWarnings("unused")
public final class Timer {

    public static Timer loopAt(final long period, final Runnable task) {
        final Timer timer = new Timer();
        // The first run is immediate; at a fixed rate, runs delayed by a slow task are made up in
        // quick succession.
        timer.timer.scheduleAtFixedRate(
            new TimerTask() {
                @Override
                public void run() {
                    try {
                        task.run();
                    }
                    catch (Throwable e) {
                        Log.e(D.TAG, e.getMessage(), e);
                    }
                }
            },
            0L,
            period
        );
        return timer;
    }

    public static Timer runAt(final long time, final Runnable task) {
        final Timer timer = new Timer();
        // time is milliseconds since the epoch, and a time already past runs at once.
        timer.timer.schedule(
            new TimerTask() {
                @Override
                public void run() {
                    try {
                        task.run();
                    }
                    catch (Throwable e) {
                        Log.e(D.TAG, e.getMessage(), e);
                    }
                }
            },
            new Date(time)
        );
        return timer;
    }

    private final java.util.Timer timer = new java.util.Timer();

    private Timer() {}

    public void cancel() {
        // Scheduled runs are dropped, and a run already in progress finishes.
        timer.cancel();
    }

}
