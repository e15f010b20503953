/*
 * Reads a cursor's row count, giving 0 when the cursor is null, already closed or throws while
 * counting; failures are logged with their stack trace.
 */
package d.sp;

import android.database.Cursor;
import android.util.Log;

public final class Cursors {

    public static int getCount(final Cursor cursor)
    {
        if (cursor == null)
            return 0;

        if (cursor.isClosed())
            return 0;

        try {
            return cursor.getCount();
        } catch (Throwable t) {
            Log.e("D::SP::0.1.6", t.getMessage(), t);
        }

        return 0;
    }


    private Cursors()
    {
        // disable
    }
}
