/*
 * Helpers for app-specific external storage. Names common file extensions, and makeExternalDir
 * returns the external files directory for a type, creating the directory and a .nomedia marker in
 * it when either is absent.
 */
package d.res;

import android.content.Context;
import android.util.Log;

import java.io.File;

@SuppressWarnings("WeakerAccess")
public final class Files {

    public static final String EXT_JAR = "jar";
    public static final String EXT_APK = "apk";
    public static final String EXT_ZIP = "zip";

    public static final String EXT_OGG = "ogg";

    public static final String FILE_NAME_NOMEDIA = ".nomedia";

    private Files() {

    }

    public static File makeExternalDir(Context context, String type) {
        File dir = context.getExternalFilesDir(type);
        if (!dir.isDirectory()) {
            // The mkdirs result is not checked, so a failure here only shows when the marker file
            // cannot be created.
            dir.mkdirs();
        }
        // Keeps media scanners away from the directory
        File file = new File(dir, FILE_NAME_NOMEDIA);
        if (!file.exists()) {
            try {
                // Failures are logged under the library tag and swallowed, so the directory is
                // returned either way.
                file.createNewFile();
            } catch (Throwable t) {
                Log.e(D.TAG, t.getMessage(), t);
            }
        }
        return dir;
    }

}
