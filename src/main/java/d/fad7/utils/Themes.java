package d.fad7.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.appcompat.R;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;

import d.res.Ru;

/**
 * Gives toolbars the look of the theme's action bar.
 */
public final class Themes {

    private Themes() {
    }

    /**
     * Inflates the layout. Index 0 of the result is its root view and index 1 the Toolbar with
     * the given id. With the action bar style, the layout is inflated in the theme's
     * actionBarTheme and the toolbar gets the action bar's background and popup theme.
     */
    public static View[] inflateToolbar(Context context, @LayoutRes int layout, @IdRes int toolbarId, boolean useActionBarStyle) {
        Context inflaterContext = context;
        if (useActionBarStyle) {
            final int actionBarTheme = Ru.resolveResourceId(context, R.attr.actionBarTheme);
            if (actionBarTheme != 0)
                inflaterContext = new ContextThemeWrapper(context, actionBarTheme);
        }
        final View view = LayoutInflater.from(inflaterContext).inflate(layout, null, false);
        final Toolbar toolbar = view.findViewById(toolbarId);
        if (useActionBarStyle)
            applyActionBarTheme(context, toolbar);
        return new View[]{view, toolbar};
    }

    /**
     * Sets the background of the theme's actionBarStyle and its actionBarPopupTheme on the toolbar.
     */
    public static void applyActionBarTheme(Context context, Toolbar toolbar) {
        final int popupTheme = Ru.resolveResourceId(context, R.attr.actionBarPopupTheme);
        if (popupTheme != 0)
            toolbar.setPopupTheme(popupTheme);
        final int actionBarStyle = Ru.resolveResourceId(context, R.attr.actionBarStyle);
        if (actionBarStyle != 0) {
            final TypedArray a = context.obtainStyledAttributes(actionBarStyle, new int[]{R.attr.background});
            try {
                final Drawable background = a.getDrawable(0);
                if (background != null)
                    toolbar.setBackground(background);
            } finally {
                a.recycle();
            }
        }
    }
}
