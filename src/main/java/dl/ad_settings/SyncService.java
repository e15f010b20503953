/*
 * Downloads per-placement ad flags from a TLS server and stores them through AdPlace. start
 * launches the service, and onStartCommand spawns one worker thread guarded by SYNCING. The worker
 * calls requestAdSettings to open a socket and send a length-prefixed JSON request, then
 * parseAdSettingsAndClose to read the reply as JSON, then sets each AdPlace flag and stops the
 * service. Sockets come from an SSLSocketFactory that is built once from a bundled PKCS12 trust
 * store and cached in SOCKET_FACTORY.
 */
package dl.ad_settings;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class SyncService extends Service {
  public static void start(Context context) {
    context.startService(new Intent(context, SyncService.class));
  }

  /* Downloads the ad-settings in a background thread; only one download runs at a time */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or a sync already in progress makes this a no-op; the compare-and-set both
    // tests and claims the flag.
    if (intent != null && SYNCING.compareAndSet(false, true)) {
      new Thread(() -> {
        Throwable err;
        try {
          JSONObject config = parseAdSettingsAndClose(requestAdSettings(SyncService.this));
          if (D.DEBUG) Log.i(D.TAG, "Downloaded ad-settings: " + config);

          // Placements absent from the reply are reset to their defaultEnabled rather than left at
          // their previous value.
          for (AdPlace place : AdPlace.values()) place.setEnabled(
              SyncService.this, config.optBoolean(place.makeServerKey(SyncService.this), place.defaultEnabled));

          err = null;
        } catch (Throwable error) {
          err = error;
        }

        try {
          if (err != null) Log.e(D.TAG, err.getMessage(), err);
        } finally {
          // Clearing the flag in finally lets the next start command sync again even if logging
          // throws.
          SYNCING.compareAndSet(true, false);
          stopSelf();
        }
      }).start();
    }
    // Not sticky, so a killed process does not recreate the service just to resume a sync.
    return START_NOT_STICKY;
  }

  private static InputStream requestAdSettings(Context context) throws Throwable {
    Socket socket = makeSocket(context);
    try {
      JSONObject request = new JSONObject();
      request.put("auth", String.format("%s:%s", API_USER, new String(API_PASSWORD)));
      request.put("method", 0);
      request.put("id", 5);

      byte[] requestData = request.toString().getBytes();
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      // The request is framed as a two-byte big-endian length followed by the JSON bytes;
      // writeShort keeps only the low 16 bits of the length.
      out.writeShort(requestData.length);
      out.write(requestData);
      out.flush();

      // The socket stays open on success; closing the returned stream, as parseAdSettingsAndClose
      // does, also closes the socket.
      return socket.getInputStream();
    } catch (Throwable err) {
      socket.close();
      throw err;
    }
  }

  /* Return ad-settings JSONObject parsed from InputStream and close it */
  private static JSONObject parseAdSettingsAndClose(InputStream input) throws Throwable {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try {
      byte[] b = new byte[65536];
      // Reading stops at end of stream, on thread interrupt, or once more than 8192 bytes are
      // buffered; because one read can add up to 65536 bytes, the buffer can end at up to 8192 +
      // 65536 bytes.
      for (int n; !Thread.currentThread().isInterrupted() && buffer.size() <= 8192 && (n = input.read(b)) >= 0;)
        if (n > 0) buffer.write(b, 0, n);

      return new JSONObject(new String(buffer.toByteArray()));
    } finally {
      input.close();
      buffer.close();
    }
  }

  private static Socket makeSocket(Context context) throws IOException {
    SSLSocketFactory factory = SOCKET_FACTORY.get();

    if (factory == null) {
      /* Load key store */
      KeyStore keyStore = loadKeyStore(context);
      /* Init TrustManager */
      TrustManagerFactory trustManager;
      try {
        trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManager.init(keyStore);
      } catch (Throwable err) {
        throw new IOException(err);
      }
      /* Init SSLContext */
      SSLContext sslContext;
      try {
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManager.getTrustManagers(), null);
      } catch (Throwable err) {
        throw new IOException(err);
      }
      /* Get SSLSocketFactory */
      factory = sslContext.getSocketFactory();
      /* Save into cache */
      if (!SOCKET_FACTORY.compareAndSet(null, factory)) factory = SOCKET_FACTORY.get();
    }

    return factory.createSocket(API_HOST, API_PORT);
  }

  private static KeyStore loadKeyStore(Context context) throws IOException {
    try {
      try (InputStream input = new BufferedInputStream(
          context.getResources().openRawResource(R.raw.ks__api3))) {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(input, API_KEY_PASS1.toCharArray());
        return keyStore;
      }
    } catch (Throwable err) {
      throw new IOException(err);
    }
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  private static final String API_HOST = System.getProperty("app.ad_settings_host", "server.example");
  private static final int API_PORT = Integer.getInteger("app.ad_settings_port", 9192);
  private static final String API_USER = "api3";
  private static final char[] API_PASSWORD = "API_PASSWORD_PLACEHOLDER".toCharArray();
  private static final String API_KEY_PASS1 = "KEYSTORE_PASSWORD_PLACEHOLDER";
  private static final AtomicReference<SSLSocketFactory> SOCKET_FACTORY = new AtomicReference<>();
  private static final AtomicBoolean SYNCING = new AtomicBoolean(false);
}
