package d.sp.utils;

import android.database.DatabaseUtils;

public final class SQLite {

    /**
     * @param s text
     * @return the text as a quoted SQL string literal
     */
    public static String escape(String s)
    {
        return DatabaseUtils.sqlEscapeString(s);
    }


    private SQLite()
    {
        // disable
    }
}
