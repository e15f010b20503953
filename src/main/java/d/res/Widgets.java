/*
 * Builds a PopupWindow that is focusable, so it can take key input, and sets the content view only
 * when one is given.
 */
package d.res;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public final class Widgets {

    private Widgets() {}

    public static PopupWindow newPopupWindow(final Context context, final View contentView) {
        final PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setFocusable(true);
        // With a null view, no content is set, and the caller must set one before showing.
        if (contentView != null) popupWindow.setContentView(contentView);
        return popupWindow;
    }

}
