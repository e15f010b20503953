/*
 * Gathers static helpers for Android networking: connectivity and Wi-Fi checks through system
 * services, creation of HTTP connections with fixed 30-second timeouts, URL-encoding of form
 * parameters, and whole-body downloads. downloadAsBytes opens a connection with openHttpConnection
 * and lets an optional connection_builder configure it before connecting. It follows 301 and 302
 * responses by calling itself with one fewer redirect allowed. It reads the body into memory in 8
 * KiB chunks and reports progress to a DownloadEvents callback, and downloadAsText wraps that
 * result in a String.
 */
package d.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class Net {

	public static final String SCHEME_HTTP  = "http";
	public static final String SCHEME_HTTPS = "https";

	/**
	 * Timeout in milliseconds: 30 * 1000 = 30 seconds. It is used for connecting and reading here,
	 * and as the socket read timeout in Sockets.
	 */
	public static final int NETWORK_IO_TIMEOUT = 30 * 1000;

	public static final String METHOD_GET     = "GET";
	public static final String METHOD_POST    = "POST";
	public static final String METHOD_PUT     = "PUT";
	public static final String METHOD_DELETE  = "DELETE";
	public static final String METHOD_HEAD    = "HEAD";
	public static final String METHOD_OPTIONS = "OPTIONS";
	public static final String METHOD_TRACE   = "TRACE";

	// Request fields
	public static final String HEADER_USER_AGENT = "User-Agent";

	// Response Fields
	public static final String HEADER_LAST_MODIFIED = "Last-Modified";
	public static final String HEADER_LOCATION      = "Location";

	public static final String HEADER_LAST_MODIFIED_DATE_FORMAT_PATTERN = "E, d MMM yyyy HH:mm:ss z";

	/**
	 * Download read buffer: 8 * 1024 = 8192 bytes per read at most.
	 */
	public static final int IO_BUFFER_SIZE = 8 * 1024;

	public static final int DEFAULT_HTTP_PORT  = 80;
	public static final int DEFAULT_HTTPS_PORT = 443;

	public static final byte DEFAULT_MAX_REDIRECTS = 6;


	private Net() {}

	/**
	 * Empty content URI used only as a starting point for a Uri.Builder, so buildHttpParams can
	 * reuse its query encoding.
	 */
	private static final Uri DUMMY_URI = Uri.parse("content://");

	/**
	 * Returns true as soon as any network reports both available and connected. On API level M and
	 * newer it checks getAllNetworks, and otherwise the older getAllNetworkInfo. A null array from
	 * the manager yields false.
	 */
	public static boolean
	isNetworkAvailable(Context c) {
		ConnectivityManager m = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Network[] nets = m.getAllNetworks();
			if (nets == null) {
				return false;
			}

			for (Network n : nets) {
				info = m.getNetworkInfo(n);
				if (info != null && info.isAvailable() && info.isConnected())
					return true; // true if data available/full conectivity will work
			}

		} else {
			NetworkInfo ainfo[] = m.getAllNetworkInfo();

			if (ainfo == null) {
				return false;
			}

			for (NetworkInfo i : ainfo)
				if (i.isAvailable() && i.isConnected())
					return true;
		}

		return false;
	}

	public static boolean
	isWifiEnabled(Context context) {
		WifiManager wifiMg;

		wifiMg = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// Reports whether the Wi-Fi radio is switched on, not whether a Wi-Fi network is
		// connected.
		return wifiMg.isWifiEnabled();
	}

	/**
	 * Use it for Fast HTTP Connection objects creation
	 *
	 * @param url to connect and download data from
	 * @return conn object with a connection to that URL
	 * @throws java.io.IOException:
	 */
	public static HttpURLConnection
	openHttpConnection(String url) throws IOException {
		HttpURLConnection conn = null;

		URL web_url = new URL(url);

		// openConnection only creates the connection object and sends nothing until connect or a
		// read, so callers can still set headers. The cast requires an http or https URL.
		conn = (HttpURLConnection) web_url.openConnection();

		// prevent connect and read operations from potentially blocking a thread indefinitely
		conn.setConnectTimeout(NETWORK_IO_TIMEOUT);
		conn.setReadTimeout(NETWORK_IO_TIMEOUT); // it is dependend of a network throughput

		return conn;
	}


	/**
	 * Encodes each names[i]=values[i] pair with Uri.Builder and joins them with '&'. For example,
	 * names {"q","n"} with values {"a b",2} gives the bytes of q=a%20b&n=2. Null arrays or arrays
	 * of unequal length give an empty array.
	 */
	public static byte[]
	buildHttpParams(String[] names, Object[] values) {
		if (names == null
			|| values == null
			|| names.length != values.length) {
			return new byte[0];
		} else {
			Uri.Builder builder = DUMMY_URI.buildUpon();

			for (int index = 0, n = names.length; index < n; ++index) {
				builder.appendQueryParameter(names[index], values[index].toString()); // NPE due to each value not able to be null
			}

			// getEncodedQuery is null when no parameter was appended, as with two empty arrays,
			// and that case also maps to an empty array.
			String query = builder.build().getEncodedQuery();
			return query == null ? new byte[0] : query.getBytes();
		}
	}

	/**
	 * Fast method for downloading remote data from HTTP(S) supporting the data fetching
	 * with progress callback, following up to max_redirects redirects
	 *
	 * @param data_size_limit maximum allowed size of the downloaded data in bytes
	 * @throws java.io.IOException
	 */
	public static byte[]
	downloadAsBytes(String url, HttpUrlConnectionBuilder connection_builder, byte max_redirects, int data_size_limit, DownloadEvents callback) throws IOException {
		byte[] data;
		InputStream in = null;

		// The builder runs after the timeouts are set and before connect, so it can override them
		// or add headers while that is still allowed.
		HttpURLConnection conn = openHttpConnection(url);

		if (connection_builder != null) {
			connection_builder.build(conn);
		}

		try {
			conn.connect();

			// getResponseCode sends the request if needed and reads the status line. Only 200 and
			// 206 go on to read the body.
			int responce_code = conn.getResponseCode();
			switch (responce_code) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_PARTIAL:
					break;
				case HttpURLConnection.HTTP_MOVED_PERM:
				case HttpURLConnection.HTTP_MOVED_TEMP:
					// max_redirects counts the hops that remain: starting at 6, six redirects are
					// followed and the seventh throws.
					if (max_redirects <= 0) {
						throw new IOException("Too many redirects");
					} else {
						String location = conn.getHeaderField(HEADER_LOCATION);

						if (TextUtils.isEmpty(location)) {
							throw new IOException("Invalid redirect URL");
						}

						// The recursive call runs inside try, so finally still disconnects this
						// redirecting connection after the next hop returns or fails. The same
						// builder, size limit and callback apply to every hop.
						return downloadAsBytes(location, connection_builder, (byte) (max_redirects - 1), data_size_limit, callback);
					}
				// Any other status, including 303, 307 and error codes, ends the download with an
				// IOException that carries the code.
				default:
					throw new IOException("Responce code not supported: " + responce_code);
			}

			if (callback != null)
				callback.started(conn);

			int cur_tot_len = 0;
			int read_len = 0;

			in = conn.getInputStream();
			try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[IO_BUFFER_SIZE];

				// read blocks until data arrives and returns -1 at end of stream. It may also
				// return 0, which the read_len > 0 check skips.
				while ((read_len = in.read(buffer)) >= 0) {
					// network stream gives -1 as soon as connection closes

					if (Thread.currentThread().isInterrupted())
						throw new IOException("Interrupted");

					if (read_len > 0) {
						out.write(buffer, 0, read_len);
						cur_tot_len = out.size();

						// The limit is checked after writing, so up to one buffer beyond it is
						// held before failing. For example, with a limit of 10000, reads of 8192
						// and 8192 reach 16384 and throw, while a body of exactly 10000 bytes
						// passes.
						if (cur_tot_len > data_size_limit) {
							throw new IOException("Data size exceeded max allowed");
						}

						// progressed receives the running total so far, not the size of this
						// chunk.
						if (callback != null)
							callback.progressed(conn, cur_tot_len);
					}
				}

				data = out.toByteArray();
			}

		} finally {
			// Closing the stream and disconnecting in finally releases the connection on both the
			// success path and the exception paths.
			if (in != null)
				in.close();

			conn.disconnect();
		}

		return data;
	}

	public static String
	downloadAsText(String url, HttpUrlConnectionBuilder connection_builder, byte max_redirects, int data_size_limit, DownloadEvents callback) throws IOException {
		// new String(byte[]) decodes with the platform default charset, whatever charset the
		// response declares.
		return new String(downloadAsBytes(url, connection_builder, max_redirects, data_size_limit, callback));
	}

}
