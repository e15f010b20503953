// Stand-in for AdView of the Google Mobile Ads SDK (play-services-ads), an outside SDK that can't be had here.
// A real, empty view: every load reports "no fill" to the listener on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {}

    public void setAdSize(AdSize adSize) {}

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            final AdListener listener = adListener;
            if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    /** Null: no ad was ever loaded. */
    public String getMediationAdapterClassName() {
        return null;
    }

    public void resume() {}

    public void pause() {}

    public void destroy() {
        adListener = null;
        removeAllViews();
    }
}
