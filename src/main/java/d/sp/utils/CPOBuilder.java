/*
 * Thin static shortcuts over ContentProviderOperation builders; newDelete also sets the selection
 * with null arguments, so any values must be written into the selection text itself.
 */
package d.sp.utils;

import android.content.ContentProviderOperation;
import android.net.Uri;

public final class CPOBuilder {

    public static ContentProviderOperation.Builder newInsert(Uri uri)
    {
        return ContentProviderOperation.newInsert(uri);
    }


    public static ContentProviderOperation.Builder newUpdate(Uri uri)
    {
        return ContentProviderOperation.newUpdate(uri);
    }


    public static ContentProviderOperation.Builder newDelete(Uri uri, String selection)
    {
        return ContentProviderOperation.newDelete(uri).withSelection(selection, null);
    }


    private CPOBuilder()
    {
        // disable
    }
}
