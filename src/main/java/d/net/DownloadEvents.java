package d.net;

import java.net.URLConnection;

/**
 * Download callbacks; started fires only once a 200 or 206 response arrives.
 */
public interface DownloadEvents {
	/**
	 * Fires in the same thread of the broadcasting method
	 */
	void
	started(URLConnection c);

	/**
	 * Same thread that the data broadcaster method
	 *
	 * @param bytes_downloaded total bytes downloaded for the moment
	 */
	void
	progressed(URLConnection c, int bytes_downloaded);

}
