/*
 * Plays a list of downloaded sound files one after another inside a foreground service, keeping a
 * notification that shows the current book and chapter. `play` stops any earlier playback, then
 * hands the list to `FgService.start_with`, which runs `PlayerJob`. The job walks the list by
 * index, starts each file with `Player.play` and polls until `Player.get` returns null for that
 * uri. At most one job is registered in `PlayerJob.INSTANCE`. The static methods reach the running
 * job through `INSTANCE` and return defaults when there is none; they read its title and file,
 * move through the list, and set or clear a sleep timer.
 */
package app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import app.App;
import app.R;
import app.activities.MainActivity;
import app.kit.CloudEvents;
import app.kit.CloudSoundFile;
import app.kit.Player;
import app.providers.Bible;
import app.receivers.Notifs;

import d.fad7.ActivityWithFragments;
import d.wls.FgService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class AudioPlayer extends FgService {
    private final static String ID = "AudioPlayer";
    private final static String EXTRA_CLOUD_SOUND_FILE_LIST = "AudioPlayer.EXTRA_CLOUD_SOUND_FILE_LIST";
    private final static String EXTRA_SELECTED = "AudioPlayer.EXTRA_SELECTED";
    private final static String EXTRA_CONTENT_INTENT = "AudioPlayer.EXTRA_CONTENT_INTENT";
    private final static String NOTIFICATION_CHANNEL_ID = "AudioPlayer.d898d32f-ddb80e26-83b20bcd-54f98e36";
    private final static int NOTIFICATION_ID = 8910;

    /**
     * What to do once the current track's wait ends. `default_or` turns a null action, meaning no
     * request was made during the track, into `PLAY_NEXT`, so playback moves forward by default.
     */
    private static enum Action {
        PLAY_NEXT, PLAY_LAST;
        public static final Action default_or(Action action) {
            if (action == null) return PLAY_NEXT;
            return action;
        }
    }

    /**
     * Runs one whole playlist. Its atomic fields are written by the playing loop and by the static
     * controls of `AudioPlayer`, which can be called while the loop is waiting.
     */
    public static final class PlayerJob implements FgService.Job {
        /**
         * The job currently playing, or null. It is set only by a successful `compareAndSet` at
         * the start of `run` and cleared in `finally` only if it still holds this job.
         */
        private final static AtomicReference<PlayerJob> INSTANCE = new AtomicReference<>(null);
        private final static int NOTIFICATION_ID = 8911;

        /**
         * Once true, no further track starts, because the flag is tested at the top of each pass.
         * It is set by the sleep timer and by `stop`.
         */
        private final AtomicBoolean stopped = new AtomicBoolean(false);
        /**
         * A pending skip request. It is read and cleared with `getAndSet(null)` after each track,
         * so one request moves the index once.
         */
        private final AtomicReference<Action> action = new AtomicReference<>(null);
        private final AtomicReference<String> current_title = new AtomicReference<>(null);
        private final AtomicReference<CloudSoundFile> current_file = new AtomicReference<>(null);
        /**
         * Sleep timer as epoch milliseconds. The poll loop acts only on positive values, so
         * `Long.MIN_VALUE` means no timer.
         */
        private final AtomicLong stop_time = new AtomicLong(Long.MIN_VALUE);

        /**
         * The action is set before `Player.release`, so the switch after the poll loop already
         * sees it when the release ends the wait. `synchronized` keeps a next and a last request
         * from interleaving their two steps.
         */
        private synchronized void play_next() { action.set(Action.PLAY_NEXT); Player.release(); }
        private synchronized void play_last() { action.set(Action.PLAY_LAST); Player.release(); }

        @Override
        public void run(FgService service, Intent intent) {
            // A second job arriving while one plays returns here, before the `try`, so it neither
            // takes a wake lock nor clears `INSTANCE`.
            if (!INSTANCE.compareAndSet(null, this)) return;
            final PowerManager.WakeLock wake_lock = Notifs.acquirePartialWakeLockForShowingNotifications(service, ID);
            try {
                @SuppressWarnings("unchecked") final ArrayList<CloudSoundFile> list = (ArrayList<CloudSoundFile>) intent.getSerializableExtra(EXTRA_CLOUD_SOUND_FILE_LIST);
                final Intent content_intent = intent.getParcelableExtra(EXTRA_CONTENT_INTENT);
                // Boxed so that null can mark the one-minute event as already sent. It is measured
                // from the start of the job, so time spent across several tracks counts together.
                Long start_time = System.currentTimeMillis();
                // A selected file that is null or not in the list gives `indexOf` -1, which
                // `Math.max` turns into 0. The loop ends once the index leaves `0..size-1`.
                for (int i = Math.max(0, list.indexOf(intent.getSerializableExtra(EXTRA_SELECTED))); i >= 0 && (i < list.size()); ) {
                    if (stopped.get()) break;

                    // Cleared before the file check, so a break on a missing file leaves
                    // `current_file()` returning null.
                    current_file.set(null);
                    final CloudSoundFile element = list.get(i);
                    final File local_file = element.local_file(service);
                    // A file that has not been downloaded ends the whole playlist; it is not
                    // skipped.
                    if (!local_file.isFile()) break;
                    current_file.set(element);
                    current_title.set(String.format("%s, %s", Bible.getBookName(service, element.book_id), service.getString(R.string.fmt__chapter_x, element.chapter)));
                    {
                        final Uri uri = Uri.fromFile(local_file);
                        // Inside `PlayerJob`, `NOTIFICATION_ID` is `PlayerJob`'s 8911, the same id
                        // `play` passes to `start_with`. Each track therefore updates the one
                        // service notification with its own title.
                        service.startForeground(NOTIFICATION_ID, make_notification_for_fg_service(service, current_title.get(), content_intent));
                        Player.play(service, uri);
                        // Poll until the player releases this uri, watching the sleep timer
                        while (Player.get(uri) != null) {
                            Thread.sleep(300L);
                            final long now = System.currentTimeMillis();
                            final long stop_at = stop_time.get();
                            // For example, with a timer set to 22:00, the first poll at or after
                            // 22:00 sets `stopped` and leaves the wait. The break at the top of
                            // the next pass then ends the playlist.
                            if ((stop_at > 0) && (stop_at <= now)) {
                                stopped.set(true);
                                break;
                            }
                            if (start_time != null) {
                                final long delta = (now - start_time);
                                // 60 × 1000 ms is one minute. The event is sent once per job,
                                // after which `start_time` becomes null and this block is skipped.
                                if (delta >= 60L * 1000L) {
                                    CloudEvents.send(service, CloudEvents.Event.USER_PLAYING_AN_AUDIO_1M_PLUS);
                                    start_time = null;
                                }
                            }
                        }
                        // Reached when the player drops the uri or the timer fires. Releasing here
                        // makes sure the next `Player.play` starts from a released player.
                        current_file.set(null);
                        Player.release();
                    }

                    // For example, in a list of 3, `PLAY_NEXT` at index 2 gives 3, and `PLAY_LAST`
                    // at index 0 gives -1; either one ends the loop.
                    switch (Action.default_or(action.getAndSet(null))) {
                        case PLAY_NEXT: i++; break;
                        case PLAY_LAST: i--; break;
                    }
                }
            } catch (Throwable e) {
                // Any failure, such as an interrupted sleep or a null list extra, is logged and
                // ends the playlist without a rethrow.
                Log.e(App.TAG, e.getMessage(), e);
            } finally {
                // `compareAndSet` clears `INSTANCE` only if it still holds this job, so a job
                // registered later is never unregistered by this one.
                INSTANCE.compareAndSet(this, null);
                wake_lock.release();
            }
        }
    }

    /**
     * Builds the low-priority foreground notification. Tapping it opens the caller's
     * `content_intent`, or restarts `MainActivity` when none was given.
     */
    private static Notification make_notification_for_fg_service(Context context, String content_title, Intent content_intent) {
        final NotificationManager notification_manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        @NonNull final PendingIntent pending_content_intent = (content_intent != null) ? PendingIntent.getActivity(context, 0, content_intent, PendingIntent.FLAG_UPDATE_CURRENT) :
                new ActivityWithFragments.IntentBuilder(context, MainActivity.class).makeRestartTask().buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // Notification channels exist from Android O on, and a channel must exist before a
        // notification can be posted to it. The channel is created on every call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notification_manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.main_app_name), NotificationManager.IMPORTANCE_NONE));
        }
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(content_title)
                .setSmallIcon(R.drawable.notif_icon__audio_player)
                .setWhen(System.currentTimeMillis())
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentIntent(pending_content_intent)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Any running playlist is stopped first, so the new job's `compareAndSet` on `INSTANCE` can
     * succeed. `list` must not be empty, because the first notification title comes from
     * `list.get(0)`.
     */
    public static final void play(@NonNull Context context, @NonNull List<CloudSoundFile> list, @Nullable CloudSoundFile selected, @Nullable Intent content_intent) {
        stop(context);
        FgService.start_with(
                context, AudioPlayer.class, PlayerJob.class,
                new Intent()
                        .putExtra(EXTRA_CLOUD_SOUND_FILE_LIST, list instanceof ArrayList ? (ArrayList<CloudSoundFile>) list : new ArrayList<>(list))
                        .putExtra(EXTRA_SELECTED, selected)
                        .putExtra(EXTRA_CONTENT_INTENT, content_intent),
                PlayerJob.NOTIFICATION_ID, make_notification_for_fg_service(
                        context,
                        String.format(
                                "%s, %s", Bible.getBookName(context, list.get(0).book_id),
                                context.getString(R.string.fmt__chapter_x, list.get(0).chapter)),
                        content_intent
                )
        );
    }

    /**
     * Does nothing when no job is registered. `play_last` below works the same way, but steps back
     * one track.
     */
    public final static void play_next() {
        final PlayerJob job = PlayerJob.INSTANCE.get();
        if (job != null) job.play_next();
    }
    public final static void play_last() {
        final PlayerJob job = PlayerJob.INSTANCE.get();
        if (job != null) job.play_last();
    }

    /**
     * Null when no job runs. While a job runs, this is the title last set by the playing loop.
     */
    public final static String current_title() { final PlayerJob job = PlayerJob.INSTANCE.get(); return (job == null) ? null : job.current_title.get(); }

    /**
     * Null when no job runs, between tracks, and after a missing file ends the list.
     */
    public final static CloudSoundFile current_file() { final PlayerJob job = PlayerJob.INSTANCE.get(); return (job == null) ? null : job.current_file.get(); }

    /**
     * Times at or before now are ignored, so a timer can only be set in the future, and only while
     * a job runs.
     */
    public final static void set_stop_time(long epoch_millis) {
        if (epoch_millis > System.currentTimeMillis()) {
            final PlayerJob job = PlayerJob.INSTANCE.get();
            if (job != null) job.stop_time.set(epoch_millis);
        }
    }

    /**
     * `Long.MIN_VALUE` both when no job runs and when the running job has no timer.
     */
    public final static long stop_time() {
        final PlayerJob job = PlayerJob.INSTANCE.get();
        return (job == null) ? Long.MIN_VALUE : job.stop_time.get();
    }

    public final static void clear_stop_time() {
        final PlayerJob job = PlayerJob.INSTANCE.get();
        if (job != null) job.stop_time.set(Long.MIN_VALUE);
    }

    /**
     * Stops the service and releases the player. The job's `stopped` flag is set first, so the job
     * does not start another track.
     */
    public final static void stop(final Context context) {
        final Runnable runnable = () -> {
            context.stopService(new Intent(context, AudioPlayer.class));
            Player.release();
        };
        // Keep stopping until the running job has unregistered itself
        while (true) {
            final PlayerJob job = PlayerJob.INSTANCE.get();
            if (job == null) break;
            // Setting the flag first means that when the release ends the poll loop, the job
            // leaves its loop and runs its `finally`, which clears `INSTANCE` and ends this loop.
            job.stopped.set(true);
            runnable.run();
        }
        // Runs even when no job was registered, so the service and player are stopped in every
        // case.
        runnable.run();
    }

    /**
     * When the app's task is removed, playback stops along with it.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        Log.i(App.TAG, "AudioPlayer::onTaskRemoved()");
        stop(this);
        super.onTaskRemoved(rootIntent);
    }
}
