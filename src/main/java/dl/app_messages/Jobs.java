/*
 * Fetches in-app messages over HTTPS, stores them through MessageProvider and posts a notification
 * for each unread message. downloadMessages does the work on a new thread guarded by
 * MESSAGE_DOWNLOADING. It builds the request URL from the device language, a string resource and
 * the package name, connects through setupHttps, and on HTTP 200 reads the whole body.
 * parseAndUpdateMessages then replaces or clears the stored rows, and
 * showNotificationsOfUnreadMessages notifies for the rows that loadUnreadMessages finds unread and
 * currently active.
 */
package dl.app_messages;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import d.res.Ru;
import d.sp.SimpleContract;
import d.sp.utils.Strings;

import dl.app_messages.MessageProvider.Messages;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Jobs {
    public static void downloadMessages(@NonNull Context context, @NonNull Notif notif, @NonNull MsgIntent msgIntent) {
        // This is a cheap early exit on the calling thread; the compare-and-set inside the worker
        // is what claims the flag, so two callers passing this check still start only one
        // download.
        if (MESSAGE_DOWNLOADING.get()) return;
        // The application context is captured so the thread does not hold a short-lived context
        // such as an Activity.
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            if (!MESSAGE_DOWNLOADING.compareAndSet(false, true)) {
                Log.i(D.TAG, "Cannot start new message downloader because another one is running!");
                return;
            }
            Log.i(D.TAG, "Starting new message downloader...");

            Throwable err = null;
            try {
                String url = String.format("https://%s:%d/all-messages-for-one-app?language_code=%s&app_group_code_name=%s&app_code_name=%s",
                    HOST, PORT,
                    getLanguageCode(),
                    app.getString(R.string.dl_app_messages__app_group_code_name),
                    app.getPackageName());
                HttpsURLConnection connection = setupHttps((HttpsURLConnection) new URL(url).openConnection());
                connection.connect();
                int code = connection.getResponseCode();
                // A non-200 response is only logged; stored messages and notifications stay
                // unchanged.
                if (code != HttpURLConnection.HTTP_OK) {
                    Log.e(D.TAG, "Downloading messages: server responded: " + code);
                } else {
                    try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
                        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                            byte[] b = new byte[65536];
                            int n;
                            while ((n = input.read(b)) >= 0) if (n > 0) buffer.write(b, 0, n);
                            buffer.flush();

                            // Notifications are posted after the database update, so they reflect
                            // the rows just written.
                            Log.i(D.TAG, "Downloaded new message(s): " +
                                parseAndUpdateMessages(app, buffer.toByteArray()));
                            Log.i(D.TAG, "Showed notifications: " +
                                showNotificationsOfUnreadMessages(app, notif, msgIntent));
                        }
                    }
                }
            } catch (Throwable error) {
                err = error;
            }

            try {
                if (err != null) Log.e(D.TAG, err.getMessage(), err);
            } finally {
                // The flag is released in finally so a failed download does not block later ones.
                MESSAGE_DOWNLOADING.compareAndSet(true, false);
            }
        }).start();
    }

    @NonNull
    private static String getLanguageCode() {
        String code = Locale.getDefault().getLanguage();
        // n is the smaller separator index, so the code is cut only if both '-' and '_' occur
        // after its first character; for en both searches give -1, and en is returned whole.
        int n = Math.min(code.indexOf('-'), code.indexOf('_'));
        return n > 0 ? code.substring(0, n) : code;
    }

    private static HttpsURLConnection setupHttps(HttpsURLConnection https) throws Throwable {
        /* Accept only the server certificate with the expected serial number */
        TrustManager[] trustManagers = { new X509TrustManager() {
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws IllegalArgumentException, CertificateException {
                // Only the first certificate in the chain is checked; a missing chain or serial
                // fails the same way as a mismatch, and longValue compares the low 64 bits of the
                // serial.
                BigInteger serialNumber = chain != null && chain.length > 0 ? chain[0].getSerialNumber() : null;
                if (serialNumber == null || serialNumber.longValue() != 0x5f3acc45L) {
                    if (D.DEBUG) Log.e(D.TAG, String.format("Server cert serial number: 0x%08x", serialNumber));
                    throw new CertificateException("Unknown X509Certificate");
                }
            }

            // This method is empty, so client chains pass unchecked, and no accepted issuers are
            // advertised.
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws IllegalArgumentException, CertificateException {}

            @Override
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, null);
        https.setSSLSocketFactory(sslContext.getSocketFactory());
        // Every host name passes verification, so server identity rests on the serial-number check
        // above.
        https.setHostnameVerifier((hostname, session) -> true);

        // Connect and read each time out after 10 seconds, which bounds how long the worker holds
        // the download flag.
        https.setConnectTimeout(10000);
        https.setReadTimeout(10000);
        return https;
    }

    /** Parse JSON array, update database and return the number of inserted rows */
    private static int parseAndUpdateMessages(@NonNull Context context, @Nullable byte[] data) throws Throwable {
        // data is the raw body: an empty body deletes every stored message (selection 1=1), while
        // an empty JSON array is non-empty data and inserts zero rows, leaving the table as it
        // was.
        if (data != null && data.length > 0) {
            JSONArray messages = new JSONArray(new String(data));
            List<ContentValues> rows = new ArrayList<>(messages.length());
            for (int i = 0; i < messages.length(); i++) {
                ContentValues values = new ContentValues();
                JSONObject msg = messages.getJSONObject(i);

                // str_id, start_time and end_time are required; getString and getLong throw on a
                // missing key, which aborts the whole batch before anything is inserted.
                values.put(Messages.COLUMN_STR_ID, msg.getString("str_id"));
                values.put(Messages.COLUMN_START_TIME, msg.getLong("start_time"));
                values.put(Messages.COLUMN_END_TIME, msg.getLong("end_time"));
                /* Throws if the i18n object is missing */
                JSONObject i18n = msg.getJSONObject("i18n");
                values.put(Messages.COLUMN_TITLE, i18n.getString("0"));
                values.put(Messages.COLUMN_BODY, i18n.getString("1"));
                // Button labels are optional; optString stores an empty string when a key is
                // absent.
                values.put(Messages.COLUMN_POSITIVE_BUTTON, i18n.optString("2"));
                values.put(Messages.COLUMN_NEGATIVE_BUTTON, i18n.optString("3"));
                values.put(Messages.COLUMN_NEUTRAL_BUTTON, i18n.optString("4"));

                rows.add(values);
            }

            // The extra query parameter carries SQLiteDatabase.CONFLICT_REPLACE for the provider
            // to apply when an inserted str_id, a unique column, already exists.
            Uri uri = SimpleContract
                .getContentUri(context, MessageProvider.class, MessageProvider.Messages.class)
                .buildUpon().appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.on_conflict",
                    Integer.toString(SQLiteDatabase.CONFLICT_REPLACE)).build();
            // Returns the inserted-row count reported by the provider, which downloadMessages
            // logs.
            return context.getContentResolver().bulkInsert(uri, rows.toArray(new ContentValues[rows.size()]));
        } else {
            /* When the server returns no data, delete all the messages on client's side */
            context.getContentResolver().delete(SimpleContract.getContentUri(context, MessageProvider.class, Messages.class), "1=1", null);
            return 0;
        }
    }

    private static int showNotificationsOfUnreadMessages(@NonNull Context context, @NonNull Notif notif, @NonNull MsgIntent msgIntent) throws Throwable {
        List<Msg> unreadMessages = loadUnreadMessages(context);
        // loadUnreadMessages returns null when nothing matches; both null and an empty list mean
        // no notifications.
        if (unreadMessages == null || unreadMessages.isEmpty()) return 0;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Msg msg : unreadMessages) {
            // msgIntent is given each message before its notification is built, and its intent is
            // copied into a new Intent for each notification.
            msgIntent.run(context, msg);
            /* Initialize common or required fields before preparing the notification */
            long when = System.currentTimeMillis();
            // The large icon and channel name are the same for every message but are loaded on
            // each iteration.
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), notif.launcherIcon);
            String channelName = context.getString(R.string.dl_app_messages__notification_channel_name);

            // Notification channels exist only from Android O; creating the same channel again on
            // each iteration leaves the existing one in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT));
            }
            // The row id is the PendingIntent request code, so each message gets its own
            // PendingIntent; FLAG_UPDATE_CURRENT refreshes an existing one with the new intent's
            // extras.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(msg.title)
                .setContentText(Ru.fromHtml(msg.body))
                .setSmallIcon(notif.icon)
                .setLargeIcon(largeIcon)
                .setWhen(when)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(PendingIntent.getActivity(context, (int) msg.id, new Intent(msgIntent.intent), PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);
            // The tag plus row id identify the notification, so a later run re-posts the same
            // notification for a still-unread message instead of adding another.
            notificationManager.notify(NOTIFICATION_CHANNEL_ID + "." + msg.strId, (int) msg.id, builder.build());
        }

        return unreadMessages.size();
    }

    @Nullable
    private static List<Msg> loadUnreadMessages(@NonNull Context context) throws Throwable {
        // Stored times are server Unix seconds, so the current time is converted from
        // milliseconds.
        long now = System.currentTimeMillis() / 1000;
        // The selection keeps unread rows whose start time is before now and whose end time is
        // after now; both bounds are strict.
        Cursor cur = context.getContentResolver().query(
            SimpleContract.getContentUri(context, MessageProvider.class, Messages.class),
            new String[] { BaseColumns._ID, Messages.COLUMN_STR_ID, Messages.COLUMN_TITLE, Messages.COLUMN_BODY,
                Messages.COLUMN_POSITIVE_BUTTON, Messages.COLUMN_NEGATIVE_BUTTON, Messages.COLUMN_NEUTRAL_BUTTON },
            Strings.join(
                Messages.COLUMN_STATUS, '=', Messages.STATUS_UNREAD, "AND",
                Messages.COLUMN_START_TIME, '<', now, "AND",
                Messages.COLUMN_END_TIME, '>', now),
            null, null);
        try {
            // An empty result returns null rather than an empty list; finally still closes the
            // cursor.
            if (!cur.moveToFirst()) return null;

            List<Msg> messages = new ArrayList<>(cur.getCount());
            /* Acquire column indices only once */
            int idxId = cur.getColumnIndex(BaseColumns._ID),
                idxStrId = cur.getColumnIndex(Messages.COLUMN_STR_ID),
                idxTitle = cur.getColumnIndex(Messages.COLUMN_TITLE),
                idxBody = cur.getColumnIndex(Messages.COLUMN_BODY),
                idxPos = cur.getColumnIndex(Messages.COLUMN_POSITIVE_BUTTON),
                idxNeg = cur.getColumnIndex(Messages.COLUMN_NEGATIVE_BUTTON),
                idxNeutral = cur.getColumnIndex(Messages.COLUMN_NEUTRAL_BUTTON);
            do {
                messages.add(new Msg(
                    cur.getLong(idxId), cur.getString(idxStrId),
                    cur.getString(idxTitle), cur.getString(idxBody),
                    cur.getString(idxPos), cur.getString(idxNeg), cur.getString(idxNeutral)));
            } while (cur.moveToNext());

            return messages;
        } finally {
            cur.close();
        }
    }

    private Jobs() {}

    /* Endpoints of the API */
    private static final String HOST = System.getProperty("app.messages_host", "server.example");
    private static final int PORT = Integer.getInteger("app.messages_port", 39297);

    /** Only one message downloader runs at a time */
    private static final AtomicBoolean MESSAGE_DOWNLOADING = new AtomicBoolean(false);

    /**
     * The ID is built from D.TAG, which includes VERSION, so a different module version uses a
     * different channel ID.
     */
    private static final String NOTIFICATION_CHANNEL_ID = D.TAG + ".432dabd5-a15ee28a-18e2eb90-d997bfb4";
}
