package d.ads.admob;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdSize;

/**
 * Banner sizes: the standard banner, or an anchored adaptive banner as wide as the screen.
 */
public enum DSize {
    BANNER,
    ADAPTIVE;

    public static DSize getDefault() {
        return BANNER;
    }

    public AdSize adSize(Context context) {
        if (this == BANNER)
            return AdSize.BANNER;
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                context, (int) (metrics.widthPixels / metrics.density));
    }
}
