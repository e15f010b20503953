package d.net;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Configures a connection before it connects, e.g. request headers or timeouts. Net applies it on
 * every redirect hop.
 */
public interface HttpUrlConnectionBuilder {
	void
	build(HttpURLConnection conn) throws IOException;
}
