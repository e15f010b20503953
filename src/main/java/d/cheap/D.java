/*
 * Holds the debug flag and the tag shared by every class in the package. It also starts Fresco,
 * which the fragment's image view needs, and writes log lines Base64-encoded under that tag.
 */
package d.cheap;

import android.app.Application;
import android.util.Base64;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;

@SuppressWarnings({"WeakerAccess", "SameParameterValue", "unused"})
public final class D {
    public static boolean DEBUG;

    private static final String VERSION = "0.6.0";

    // TAG prefixes the settings key for the cached country code, so a new VERSION makes any
    // previously cached code unreachable.
    public static final String TAG = "sys::" + VERSION;

    public static void setup(Application application) {
        try {
            // Fresco is set up at most once, and a failure is only logged.
            if (!Fresco.hasBeenInitialized()) Fresco.initialize(application);
        } catch (Throwable e) {
            log_err(e.toString());
        }
    }

    private static String encode_log_msg(String msg) {
        msg = String.valueOf(msg);

        // URL-safe, with no padding or line breaks, so each message stays on one log line;
        // String.valueOf turns a null message into "null".
        return Base64.encodeToString(msg.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public static void log_info(String msg) {
        Log.i(TAG, encode_log_msg(msg));
    }

    public static void log_err(String msg) {
        Log.e(TAG, encode_log_msg(msg));
    }

    private D() {
        super();
    }
}
