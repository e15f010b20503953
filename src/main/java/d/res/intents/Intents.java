package d.res.intents;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import d.res.D;

public final class Intents {

    private Intents() {
    }

    /**
     * Checks an intent that arrived inside another one before it is started. It is returned only
     * when it names this app's own package, through its component or its package, and then without
     * URI grant flags; otherwise, or for null, the result is null.
     */
    public static Intent fk_internal_redirected_intents(Context context, Intent intent) {
        if (intent == null)
            return null;
        final ComponentName component = intent.getComponent();
        final String packageName = component != null ? component.getPackageName() : intent.getPackage();
        if (!context.getPackageName().equals(packageName))
            return null;
        intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        return intent;
    }

    /**
     * Keeps the read and write grants of a document result (its data and clip URIs) after restarts.
     * Without a persistable grant nothing is taken; a URI that refuses is logged and skipped.
     */
    public static void takeAllPersistableUriPermissions(Context context, Intent data) {
        if (data == null || (data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) == 0)
            return;
        final int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (flags == 0)
            return;
        takePersistableUriPermission(context, data.getData(), flags);
        final ClipData clipData = data.getClipData();
        if (clipData != null)
            for (int i = 0; i < clipData.getItemCount(); i++)
                takePersistableUriPermission(context, clipData.getItemAt(i).getUri(), flags);
    }

    private static void takePersistableUriPermission(Context context, Uri uri, int flags) {
        if (uri == null)
            return;
        try {
            context.getContentResolver().takePersistableUriPermission(uri, flags);
        } catch (SecurityException e) {
            Log.e(D.TAG, e.getMessage(), e);
        }
    }
}
