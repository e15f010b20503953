/*
 * Downloads cloud sound files to local storage, one at a time, inside a foreground service.
 * `download` puts the items in an Intent and starts a `DownloadJob`. Each job adds its items to a
 * static shared queue, but only the job that wins `MAIN_JOB_FLAG` drains it. Two static sets hold
 * hashes of the books and chapters that still have queued or active items. The book and chapter
 * screens read these sets through `book_is_being_downloaded` and `chapter_is_being_downloaded`,
 * and they are told to refresh whenever a set gains or loses a hash.
 */
package app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import app.App;
import app.R;
import app.activities.MainActivity;
import app.fragments.FragmentOfBookCloudSoundFiles;
import app.fragments.FragmentOfChapterCloudSoundFiles;
import app.kit.CloudSoundFile;
import app.providers.Bible;
import app.receivers.Notifs;

import d.fad7.ActivityWithFragments;
import d.kib.K;
import d.net.Net;
import app.cyrenor.SipHash;
import d.wls.FgService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CloudFileDownloader extends FgService {
    private final static String ID = "CloudFileDownloader";
    private final static String EXTRA_DOWNLOAD_ITEMS = "CloudFileDownloader.EXTRA_DOWNLOAD_ITEMS";
    private final static String NOTIFICATION_CHANNEL_ID = "CloudFileDownloader.d898d32f-ddb80e26-83b20bcd-54f98e36";
    private final static int NOTIFICATION_ID = 9101;

    /**
     * True from the moment an item of this locale and book is queued until the last one of them
     * has finished, whether or not that download succeeded.
     */
    public final static boolean book_is_being_downloaded(@NonNull CloudSoundFile item) { return DownloadJob.DOWNLOADING_BOOKS.contains(DownloadJob.hash_book(item)); }
    public final static boolean chapter_is_being_downloaded(@NonNull CloudSoundFile item) { return DownloadJob.DOWNLOADING_CHAPTER.contains(DownloadJob.hash_book_chapter(item)); }

    /**
     * Builds the minimum-priority downloading notification. A tap restarts `MainActivity`, and
     * `content_text` may be null.
     */
    private static Notification make_notification_for_fg_service(Context context, String content_title, String content_text) {
        final NotificationManager notification_manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        @NonNull final PendingIntent pending_content_intent =
                new ActivityWithFragments.IntentBuilder(context, MainActivity.class).makeRestartTask().buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notification_manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.main_app_name), NotificationManager.IMPORTANCE_NONE));
        }
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(content_title)
                .setSmallIcon(R.drawable.notif_icon__audio_player)
                .setWhen(System.currentTimeMillis())
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentText(content_text)
                .setContentIntent(pending_content_intent)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Writes the body to a uniquely named temp file in the same directory, then renames it over
     * the target. A partly written file is therefore never seen under the real name. Any failure
     * is logged and the target is deleted. The error is not rethrown, so the job goes on with the
     * next item.
     */
    private static void download_cloud_sound_file(Context context, String uri, File local_file) {
        try {
            if (local_file.isFile() && (local_file.length() > 0L)) return; // файл уже скачан
            // Removes a zero-length file left under the target name, so the rename does not meet
            // it.
            local_file.delete();
            final File tmp_file = new File(local_file.getParentFile(), String.format("%s.%s", local_file.getName(), UUID.randomUUID())); tmp_file.deleteOnExit();
            // The whole file is held in memory before writing. Bible.MAX_SOUND_FILE_SIZE is 9,437,184 bytes.
            final byte[] downloaded_data = Net.downloadAsBytes(uri, null, (byte) 6, Bible.MAX_SOUND_FILE_SIZE, null);
            try (final OutputStream local_file_output = new BufferedOutputStream(new FileOutputStream(tmp_file))) {
                local_file_output.write(downloaded_data); local_file_output.flush();
            }
            // When the rename fails, the temp file is removed and the throw leads to the catch
            // below, which also deletes the target.
            if (!tmp_file.renameTo(local_file)) { tmp_file.delete(); throw new RuntimeException(String.format("Failed to rename %s -> %s", tmp_file, local_file)); }
            Log.i(App.TAG, "CloudFileDownloader -> just downloaded: " + local_file + " -> " + K.format(local_file.length()));
            // The screens are refreshed only after a successful download, so they can show the
            // file as present.
            FragmentOfBookCloudSoundFiles.update_ui(context);
            FragmentOfChapterCloudSoundFiles.update_ui(context);
        } catch (Throwable e) {
            Log.e(App.TAG, e.getMessage(), e);
            try { local_file.delete(); } catch (Throwable e1) { Log.e(App.TAG, e1.getMessage(), e1); }
        }
    }

    /**
     * Queue entry that travels in the Intent as `Serializable`. Equality and hash use only
     * `cloud_sound_file`, so two entries for the same file with different uris count as
     * duplicates.
     */
    public static final class DownloadItem implements Serializable {
        private static final long serialVersionUID = 0L;
        public final CloudSoundFile cloud_sound_file;
        public final String book_name;
        public final String uri;
        private final File local_file;
        public DownloadItem(@NonNull CloudSoundFile cloud_sound_file, @NonNull String book_name, @NonNull String uri, @NonNull File local_file) {
            this.cloud_sound_file = cloud_sound_file;
            this.book_name = book_name;
            this.uri = uri;
            this.local_file = local_file;
        }
        @Override public int hashCode() { return cloud_sound_file.hashCode(); }
        @Override public boolean equals(Object obj) { return (obj instanceof DownloadItem) && cloud_sound_file.equals(((DownloadItem) obj).cloud_sound_file); }
    }

    public static final class DownloadJob implements FgService.Job {
        private final static int NOTIFICATION_ID = 9102;

        /**
         * True while some job is draining the queue. Later jobs only add items and return.
         */
        private final static AtomicBoolean MAIN_JOB_FLAG = new AtomicBoolean(false);
        /**
         * Access is through a synchronized wrapper, but iteration still needs an explicit lock on
         * the list, as the two loops below do.
         */
        private final static List<DownloadItem> DOWNLOAD_ITEMS = Collections.synchronizedList(new ArrayList<>());
        private final static Set<Long> DOWNLOADING_BOOKS = Collections.synchronizedSet(new HashSet<>());
        private final static Set<Long> DOWNLOADING_CHAPTER = Collections.synchronizedSet(new HashSet<>());

        /**
         * Hashes the string `"locale_hash:book_id"`. For locale hash 5, book 1 and chapter 3, the
         * book key is `"5:1"` and the chapter key is `"5:1:3"`.
         */
        private static long hash_book(CloudSoundFile file) { return SipHash.hash_str(Long.toString(file.locale_hash) + ':' + file.book_id); }
        private static long hash_book_chapter(CloudSoundFile file) { return SipHash.hash_str(Long.toString(file.locale_hash) + ':' + file.book_id + ':' + file.chapter); }

        /**
         * Skips items already queued. The screens are refreshed only when a book or chapter hash
         * is new to its set, so re-queuing known chapters causes no UI update.
         */
        private final static void add_new_download_items(@NonNull Context context, @Nullable List<DownloadItem> download_items) {
            if (download_items == null) return;
            boolean need_to_update_books = false;
            boolean need_to_update_chapters = false;
            for (DownloadItem item : download_items) {
                if (DOWNLOAD_ITEMS.contains(item)) continue;
                DOWNLOAD_ITEMS.add(item);
                if (DOWNLOADING_BOOKS.add(hash_book(item.cloud_sound_file))) need_to_update_books = true;
                if (DOWNLOADING_CHAPTER.add(hash_book_chapter(item.cloud_sound_file))) need_to_update_chapters = true;
            }
            if (need_to_update_books) FragmentOfBookCloudSoundFiles.update_ui(context);
            if (need_to_update_chapters) FragmentOfChapterCloudSoundFiles.update_ui(context);
        }

        /**
         * Called after an item has left the queue. The scan checks whether other queued items
         * still share its book or chapter. For example, with chapters 1 and 2 of one book queued,
         * finishing chapter 1 drops its chapter hash, but the book hash stays until chapter 2 is
         * done.
         */
        private static void remove_file_from_downloading_lists(Context context, CloudSoundFile file) {
            final long hash_book = hash_book(file);
            final long hash_book_chapter = hash_book_chapter(file);
            boolean book_exist = false;
            boolean chapter_exist = false;
            synchronized (DOWNLOAD_ITEMS) {
                // The scan stops early once both matches are found, since neither answer can
                // change after that.
                outer: for (DownloadItem item : DOWNLOAD_ITEMS) {
                    if (!book_exist && (hash_book(item.cloud_sound_file) == hash_book)) book_exist = true;
                    if (!chapter_exist && (hash_book_chapter(item.cloud_sound_file) == hash_book_chapter)) chapter_exist = true;
                    if (book_exist && chapter_exist) break outer;
                }
            }
            if (!book_exist)
                if (DOWNLOADING_BOOKS.remove(hash_book)) FragmentOfBookCloudSoundFiles.update_ui(context);
            if (!chapter_exist)
                if (DOWNLOADING_CHAPTER.remove(hash_book_chapter)) FragmentOfChapterCloudSoundFiles.update_ui(context);
        }

        @Override
        public void run(FgService context, Intent intent) {
            final PowerManager.WakeLock wake_lock = Notifs.acquirePartialWakeLockForShowingNotifications(context, ID);
            try {
                // Items are added before the flag check, so a job that finds another job draining
                // still leaves its items for that job.
                add_new_download_items(context, (ArrayList<DownloadItem>) intent.getSerializableExtra(EXTRA_DOWNLOAD_ITEMS));
                // Only one job drains the queue; later jobs just add their items
                if (!MAIN_JOB_FLAG.compareAndSet(false, true)) return;
                boolean flag_reset = false;
                try {
                    while (true) {
                        // An interrupt ends the loop between items. The download in progress is
                        // never cut off here.
                        if (Thread.currentThread().isInterrupted()) break;
                        final DownloadItem item;
                        // The head is taken and removed under one lock, so two threads can never
                        // take the same item. An empty queue resets the flag under that lock too,
                        // so a job that queues items later finds the flag clear and drains them.
                        synchronized (DOWNLOAD_ITEMS) {
                            final Iterator<DownloadItem> iterator = DOWNLOAD_ITEMS.iterator();
                            if (!iterator.hasNext()) { flag_reset = MAIN_JOB_FLAG.compareAndSet(true, false); break; } else {
                                item = iterator.next(); iterator.remove();
                                if (item == null) continue;
                            }
                        }
                        // The foreground notification is updated for each item, to show the book
                        // and chapter being fetched.
                        context.startForeground(
                                NOTIFICATION_ID, make_notification_for_fg_service(
                                        context, context.getString(R.string.text__downloading), String.format("%s, %s", item.book_name,
                                        context.getString(R.string.fmt__chapter_x, item.cloud_sound_file.chapter)))
                        );
                        try {
                            download_cloud_sound_file(context, item.uri, item.local_file);
                        } finally {
                            // In `finally`, so the book and chapter marks are cleared even when
                            // the download throws.
                            remove_file_from_downloading_lists(context, item.cloud_sound_file);
                        }
                    }
                } finally {
                    // Resetting the flag lets a later download call start a new draining job. A flag
                    // already reset at the empty queue may belong to such a job now.
                    if (!flag_reset) MAIN_JOB_FLAG.compareAndSet(true, false);
                }
            } catch (Throwable e) {
                // Failures outside a single download, such as a bad extra, are logged. The wake
                // lock is still released.
                Log.e(App.TAG, e.getMessage(), e);
            } finally {
                wake_lock.release();
            }
        }
    }

    /**
     * Copies the list into an `ArrayList` when needed, for the `Serializable` extra. The first
     * notification has no text until the job takes its first item.
     */
    public final static void download(
            @NonNull Context context, @NonNull List<DownloadItem> download_items
    ) {
        FgService.start_with(
                context, CloudFileDownloader.class, DownloadJob.class,
                new Intent()
                        .putExtra(EXTRA_DOWNLOAD_ITEMS, (ArrayList<DownloadItem>) ((download_items instanceof ArrayList) ? download_items : new ArrayList<>(download_items))),
                DownloadJob.NOTIFICATION_ID,
                make_notification_for_fg_service(context, context.getString(R.string.text__downloading), null)
        );
    }
}
