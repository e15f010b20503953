/*
 * Base for content providers that only serve reads: insert, update and delete each throw
 * UnsupportedOperationException naming the concrete class, so subclasses implement only onCreate,
 * query and getType.
 */
package d.sp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * A provider that refuses every write.
 */
public abstract class ReadOnlyProvider extends ContentProvider {

    protected static String getAuthorities(Context context, Class<? extends ContentProvider> clazz)
    {
        // Delegates so that read-only and SQLite providers derive the same authority, which is the
        // package name plus the class name.
        return SimpleProvider.getAuthorities(context, clazz);
    }


    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException(getClass().getName() + " is read-only");
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException(getClass().getName() + " is read-only");
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException(getClass().getName() + " is read-only");
    }
}
