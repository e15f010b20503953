/*
 * Puts plain text on the system clipboard through a builder: setText stores the text, and start
 * writes it as the primary clip with a null label.
 */
package d.wls;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Copies text to the clipboard.
 */
public final class DickClipboard {

    private DickClipboard() {
    }

    public static class IntentBuilder {
        private final Context context;
        private CharSequence text;

        public IntentBuilder(Context context) {
            this.context = context;
        }

        public IntentBuilder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        /**
         * Puts the text on the primary clip.
         */
        public void start() {
            // The clipboard service is looked up on each start, so the builder keeps only the
            // context and the text.
            final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }
}
