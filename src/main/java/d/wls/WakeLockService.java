package d.wls;

import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.Nullable;

public final class WakeLockService {

    private WakeLockService() {
    }

    /**
     * Returns a partial wake lock that is already held, for the given time in milliseconds or,
     * with null, until the caller releases it.
     */
    public static PowerManager.WakeLock acquirePartialWakeLock(Context context, String tag, @Nullable Long timeout) {
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        if (timeout != null)
            wakeLock.acquire(timeout);
        else
            wakeLock.acquire();
        return wakeLock;
    }
}
