package dla.admob;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Holds one delivered unified native ad, for filling the native view and for releasing the ad.
 */
public final class DikUna {

    final UnifiedNativeAd ad;

    public DikUna(final UnifiedNativeAd ad) {
        this.ad = ad;
    }

    public void destroy() {
        ad.destroy();
    }

}
