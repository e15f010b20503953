/*
 * Gives a Drawee view a progress bar tinted with the theme's colorAccent attribute over a
 * transparent background. Views whose hierarchy is not a GenericDraweeHierarchy are left
 * unchanged. Any error during setup is logged and swallowed, so the caller never sees an exception
 * from this method.
 */
package app.kit;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import app.App;
import app.R;

import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeHierarchy;
import com.facebook.drawee.view.DraweeView;

import d.res.Ru;

public final class Fresco {
    private Fresco() {
        // static access only
    }

    public static void setupDraweeView(final Context ctx, final DraweeView draweeView) {
        try {
            DraweeHierarchy h = draweeView.getHierarchy();
            if (!(h instanceof GenericDraweeHierarchy)) {
                return;
            }
            GenericDraweeHierarchy hierarchy = (GenericDraweeHierarchy) h;
            ProgressBarDrawable pdr = new ProgressBarDrawable();
            pdr.setColor(Ru.getAttrColor(ctx, R.attr.colorAccent, Color.WHITE));
            pdr.setBackgroundColor(Color.TRANSPARENT);
            hierarchy.setProgressBarImage(pdr);
        } catch (Throwable e) {
            Log.e(App.TAG, e.getMessage(), e);
        }
    }
}
