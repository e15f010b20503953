/*
 * Fetches promotional messages and sends show/click reports over a TLS socket to a configurable
 * host, trusting only the certificates in a bundled PKCS12 store. The key store, trust managers
 * and socket factory are each built once on first use and then shared by all callers. Each request
 * is a JSON array of a command, the package name and a country code. The country code is agreed
 * among three sources, then cached in SimpleSettingsProvider for ten minutes. Both public entry
 * points run their network work on a new thread and only log failures.
 */
package d.cheap;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import d.sp.simplesettings.SimpleSettingsProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("EmptyCatchBlock")
public final class Api {
    private static final String ID = D.TAG + ".Api";

    /**
     * Host and port can be overridden through the system properties "app.cheap_host" and
     * "app.cheap_port".
     */
    private static final String HOST = System.getProperty("app.cheap_host", "203.0.113.10");
    private static final int PORT = Integer.getInteger("app.cheap_port", 46627);
    /**
     * Milliseconds; used as the socket read timeout and as the HTTP connect and read timeouts, so
     * it must fit in an int.
     */
    private static final long NETWORK_TIMEOUT = 30000;

    /**
     * Lazily filled caches, each built from the one above it: key store, then trust managers, then
     * socket factory.
     */
    private static final AtomicReference<KeyStore> KEY_STORE = new AtomicReference<>(null);
    private static final AtomicReference<TrustManager[]> TRUST_MANAGERS = new AtomicReference<>(null);
    private static final AtomicReference<SSLSocketFactory> SSL_SOCKET_FACTORY = new AtomicReference<>(null);

    private static final char[] CERT_PASSPHRASE = {
            'C', 'E', 'R', 'T', '_', 'P', 'A', 'S', 'S', 'P', 'H', 'R', 'A', 'S', 'E'
    };

    /**
     * Reads the PKCS12 store from the raw resource d_cheap__key on the first call and returns the
     * cached store after that.
     */
    private static KeyStore load_key_store(Context context) throws Exception {
        KeyStore r = KEY_STORE.get();
        if (r != null) return r;

        try (InputStream stream = new BufferedInputStream(context.getResources().openRawResource(R.raw.d_cheap__key))) {
            r = KeyStore.getInstance("PKCS12");
            r.load(stream, CERT_PASSPHRASE);
        }

        // If two threads build a store at once, the loser drops its copy and adopts the stored
        // one, so every caller sees the same instance.
        if (!KEY_STORE.compareAndSet(null, r)) r = KEY_STORE.get();

        return r;
    }

    private static TrustManager[] load_trust_managers(Context context) throws Exception {
        TrustManager[] r = TRUST_MANAGERS.get();
        if (r != null) return r;

        KeyStore key_store = load_key_store(context);

        // Trust managers initialised with this key store treat its certificates as the only trust
        // anchors, so server certificates outside the bundle are rejected.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(key_store);
        r = factory.getTrustManagers();

        if (!TRUST_MANAGERS.compareAndSet(null, r)) r = TRUST_MANAGERS.get();

        return r;
    }

    private static SSLSocketFactory load_ssl_socket_factory(Context context) throws Exception {
        SSLSocketFactory r = SSL_SOCKET_FACTORY.get();
        if (r != null) return r;

        TrustManager[] trust_managers = load_trust_managers(context);

        SSLContext ssl_context = SSLContext.getInstance("TLS");
        // No key managers are passed, so no client certificate is offered; the default random
        // source is used.
        ssl_context.init(null, trust_managers, null);
        r = ssl_context.getSocketFactory();

        if (!SSL_SOCKET_FACTORY.compareAndSet(null, r)) r = SSL_SOCKET_FACTORY.get();

        return r;
    }

    private static Socket make_socket(Context context) throws Exception {
        SSLSocketFactory ssl_socket_factory = load_ssl_socket_factory(context);

        // createSocket(host, port) connects at once with no explicit connect timeout; the timeout
        // set next only bounds reads.
        Socket r = ssl_socket_factory.createSocket(HOST, PORT);
        r.setSoTimeout((int) NETWORK_TIMEOUT);

        return r;
    }

    private static final String DB_KEY_COUNTRY_CODE = D.TAG + ".Api.DB_KEY_COUNTRY_CODE";

    /**
     * Returns the cached code when it was stored within the last ten minutes. Otherwise it asks
     * three sources and returns a code only if more than half of them answered and every answer
     * was the same. A non-empty result is written back with a fresh timestamp. Returns null when
     * no answer wins.
     */
    private static String load_country_code(Context context) {
        String r = SimpleSettingsProvider.SimpleSettings.getValue(context, DB_KEY_COUNTRY_CODE);

        if (!TextUtils.isEmpty(r)) {
            long date_modified = SimpleSettingsProvider.SimpleSettings.getDateModified(context, DB_KEY_COUNTRY_CODE);

            long now = System.currentTimeMillis();

            // A stored time later than now, for example after the clock was set back, skips the
            // cache and forces a fresh lookup.
            if (now >= date_modified) {
                long delta = now - date_modified;

                // 600000 ms is ten minutes.
                final long MAX_DELTA = 600000l;

                if (delta <= MAX_DELTA) {
                    if (D.DEBUG) D.log_info(String.format("country-code cache delta: %,d (ms)", delta));

                    return r;
                }
            }
        }

        // codes holds the distinct codes, answered counts the sources that answered and asked
        // counts the sources asked.
        HashSet<String> codes = new HashSet<>(3);

        byte answered = 0;
        byte asked = 0;

        asked++;
        String code = load_country_code_from_telephony_manager(context);
        if (!TextUtils.isEmpty(code)) {
            codes.add(code);
            answered++;
        }

        asked++;
        code = load_country_code_from_wikipedia();
        if (!TextUtils.isEmpty(code)) {
            codes.add(code);
            answered++;
        }

        asked++;
        code = load_country_code_from_dick();
        if (!TextUtils.isEmpty(code)) {
            codes.add(code);
            answered++;
        }

        r = null;

        float rate = 0.0f;

        // asked is always 3 here, so rate is 0, 1/3, 2/3 or 1, and at least two answers are
        // needed.
        if (asked > 0) {
            rate = (((float) answered) / ((float) asked));
        }

        // accept only a majority of agreeing sources
        if (rate > 0.5f) {
            if (codes.size() == 1) r = codes.iterator().next();
        }

        // A failed lookup leaves the previous stored value untouched, but because its timestamp is
        // old it is not served from the cache.
        if (!TextUtils.isEmpty(r)) {
            SimpleSettingsProvider.SimpleSettings.setValue(context, DB_KEY_COUNTRY_CODE, r);
        }

        return r;
    }

    private static String load_country_code_from_telephony_manager(Context context) {
        try {
            TelephonyManager telephony_manager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            String r = telephony_manager.getNetworkCountryIso();

            if (D.DEBUG) D.log_info("TelephonyManager::getNetworkCountryIso() -> " + r);

            if (!TextUtils.isEmpty(r)) {
                // Upper-cased so that it compares equal with the other sources in the set.
                r = r.trim().toUpperCase();
                return r;
            }
        } catch (Throwable e) {
            if (D.DEBUG) D.log_err(e.getMessage());
        }

        return null;
    }

    /**
     * Applies the shared timeout to both connecting and reading. The URL is opened but not yet
     * connected, so callers can still set the method.
     */
    private static HttpURLConnection open_http_connection(String url) throws Exception {
        HttpURLConnection r = (HttpURLConnection) (new URL(url)).openConnection();

        r.setConnectTimeout((int) NETWORK_TIMEOUT);
        r.setReadTimeout((int) NETWORK_TIMEOUT);

        return r;
    }

    private static String load_country_code_from_wikipedia() {
        try {
            // Only the response headers are needed, so a HEAD request is sent; the URL can be
            // overridden through "app.geoip_server".
            HttpURLConnection conn = open_http_connection(System.getProperty("app.geoip_server", "https://en.wikipedia.org"));
            conn.setRequestMethod("HEAD");

            try {
                conn.connect();

                Map<String, List<String>> header_fields = conn.getHeaderFields();

                if (header_fields != null) {
                    List<String> cookies = header_fields.get("set-cookie");

                    if (cookies != null) {
                        for (String cookie : cookies) {
                            final String GeoIP = "GeoIP=";

                            cookie = cookie.trim();
                            if (cookie.startsWith(GeoIP)) {
                                final char delimiter = ':';

                                int i = cookie.indexOf(delimiter);

                                // For a cookie "GeoIP=US:..." the text between "=" and the first
                                // ':' is returned, here "US". The check needs at least one
                                // character before the colon.
                                if (i > GeoIP.length()) {
                                    String r = cookie.substring(GeoIP.length(), i).toUpperCase();

                                    if (D.DEBUG) D.log_info("wikipedia.org -> " + r);

                                    return r;
                                }
                            }
                        }
                    }
                }
            } finally {
                conn.disconnect();
            }
        } catch (Throwable e) {
            if (D.DEBUG) D.log_err(e.getMessage());
        }

        return null;
    }

    private static String load_country_code_from_dick() {
        try {
            HttpURLConnection conn = open_http_connection(System.getProperty("app.country_service", "https://country-service.example/apis/1/country-code"));
            conn.setRequestMethod("GET");

            try {
                conn.connect();

                int response_code = conn.getResponseCode();

                // Any status other than 200 counts as no answer.
                if (response_code != HttpURLConnection.HTTP_OK) {
                    if (D.DEBUG) D.log_err("dick response-code=" + response_code);

                    return null;
                }

                try (InputStream istream = new BufferedInputStream(conn.getInputStream())) {
                    // Reads at most 64 bytes in one chunk and decodes them with the platform
                    // default charset.
                    String r = new String(read_with_limit(istream, 64, 64)).trim().toUpperCase();

                    if (!TextUtils.isEmpty(r)) {
                        if (D.DEBUG) D.log_info("dick code=" + r);

                        return r;
                    }
                }
            } finally {
                conn.disconnect();
            }
        } catch (Throwable e) {
            if (D.DEBUG) D.log_err(e.getMessage());
        }

        return null;
    }

    /**
     * Reads until end of stream or until the collected size reaches the limit. The limit is
     * checked after each chunk, so the result can exceed it by up to chunk_size - 1 bytes. With a
     * 64 KiB chunk and a 9 MiB limit, a reply is cut off at under 9 MiB + 64 KiB.
     */
    private static byte[] read_with_limit(InputStream istream, int chunk_size, final int MAX_READ_BYTES) throws Exception {
        try (ByteArrayOutputStream r = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[chunk_size];

            int n;
            while ((n = istream.read(buffer)) >= 0) {
                if (n <= 0) continue;

                r.write(buffer, 0, n);

                if (r.size() >= MAX_READ_BYTES) break;
            }

            return r.toByteArray();
        }
    }

    @SuppressWarnings("SwitchIntDef")
    private static HashMap<String, HashSet<Msg>> download_messages(Context context) throws Exception {
        // Without an agreed country code no request is sent and null is returned.
        String country_code = load_country_code(context);
        if (TextUtils.isEmpty(country_code)) return null;

        JSONArray json_array_o = new JSONArray();

        json_array_o.put("get-msg");

        json_array_o.put(context.getPackageName());

        json_array_o.put(country_code);

        Socket socket = null;

        JSONObject json_object_i;

        try {
            socket = make_socket(context);

            // the stream is left open: closing it would close the socket before shutdownOutput()
            OutputStream ostream = new BufferedOutputStream(socket.getOutputStream());
            ostream.write(json_array_o.toString().getBytes());
            ostream.flush();

            // Half-closing the output marks the end of the request, so the server can reply while
            // the input side stays open.
            socket.shutdownOutput();

            try (InputStream istream = new BufferedInputStream(socket.getInputStream())) {
                // The whole reply, capped at about 9 MiB, must parse as one JSON object; a cut-off
                // reply makes the JSON parser throw.
                json_object_i = new JSONObject(new String(read_with_limit(istream, 64 * 1024, 9 * 1024 * 1024)));
            }
        } finally {
            if (socket != null) socket.close();
        }

        HashMap<String, HashSet<Msg>> r = new HashMap<>(9);

        // Each top-level key, matched later against the device language, maps to an object whose
        // field names select a Msg.Kind.
        for (Iterator<String> i = json_object_i.keys(); i.hasNext(); ) {
            String key = i.next();

            JSONObject value_jo = json_object_i.getJSONObject(key);

            HashSet<Msg> value = new HashSet<>(value_jo.length());

            for (Iterator<String> j = value_jo.keys(); j.hasNext(); ) {
                String k = j.next();

                Msg.Kind kind = null;

                switch (k) {
                    case "icon-uri": {
                        kind = Msg.Kind.ICON_URI;
                    }
                    break;

                    case "title": {
                        kind = Msg.Kind.TITLE;
                    }
                    break;

                    case "subtitle": {
                        kind = Msg.Kind.SUBTITLE;
                    }
                    break;

                    case "main-command": {
                        kind = Msg.Kind.MAIN_COMMAND;
                    }
                    break;

                    case "main-command-uri": {
                        kind = Msg.Kind.MAIN_COMMAND_URI;
                    }
                    break;
                }

                // Fields other than the five known names are ignored.
                if (kind == null) continue;

                // Msg equality depends only on kind, so the set keeps at most one message per
                // kind.
                value.add(new Msg(kind, value_jo.getString(k)));
            }

            r.put(key, value);
        }

        return r;
    }

    /**
     * Does nothing but log when result_slot is null. done is called on the new thread, not the
     * caller's, and only when a non-empty map was downloaded; on failure the slot is never called.
     */
    public static void start_thread_to_download_messages(Context context, ResultSlot result_slot) {
        if (result_slot == null) {
            D.log_err("ResultSlot provided is null");

            return;
        }

        (new Thread(() -> {
            try {
                HashMap<String, HashSet<Msg>> messages = download_messages(context);

                if ((messages == null) || messages.isEmpty()) return;

                result_slot.done(FragmentCheap.class, FragmentCheap.new_args(messages));
            } catch (Throwable e) {
                D.log_err(e.getMessage());
            }
        })).start();
    }

    /**
     * Sends the report command with the package name and country code and reads no reply; a null
     * report or an unknown country code sends nothing.
     */
    private static void send_report(Context context, Report report) throws Exception {
        if (report == null) return;

        String country_code = load_country_code(context);
        if (TextUtils.isEmpty(country_code)) return;

        JSONArray json_array_o = new JSONArray();

        json_array_o.put(report.cmd);

        json_array_o.put(context.getPackageName());

        json_array_o.put(country_code);

        Socket socket = null;

        try {
            socket = make_socket(context);

            // the stream is left open: closing it would close the socket before shutdownOutput()
            OutputStream ostream = new BufferedOutputStream(socket.getOutputStream());
            ostream.write(json_array_o.toString().getBytes());
            ostream.flush();

            socket.shutdownOutput();
        } finally {
            if (socket != null) socket.close();
        }
    }

    /**
     * Errors from the lookup, connection or write are caught on the new thread and logged.
     */
    protected static void start_thread_to_send_report(Context context, Report report) {
        (new Thread(() -> {
            try {
                send_report(context, report);
            } catch (Throwable e) {
                D.log_err(e.getMessage());
            }
        })).start();
    }

    /**
     * Only static members, so no instances are made.
     */
    private Api() {
        super();
    }
}
