/*
 * Creates a Handler on the main looper, so posted work runs on the UI thread.
 */
package d.res;

import android.os.Handler;
import android.os.Looper;

public final class Threads {

    private Threads() {}

    public static Handler newUiHandler() {
        return new Handler(Looper.getMainLooper());
    }

}
