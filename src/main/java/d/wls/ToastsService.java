package d.wls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Short toasts from any thread.
 */
public final class ToastsService {

    private ToastsService() {
    }

    /**
     * Shown at once on the main thread, and posted to it from any other.
     */
    public static void toastShort(Context context, @StringRes int text) {
        final Context appContext = context.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper())
            Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
        else
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show());
    }

    /**
     * The same as {@link #toastShort(Context, int)}.
     */
    public static void startToShowShortToast(Context context, @StringRes int text) {
        toastShort(context, text);
    }
}
