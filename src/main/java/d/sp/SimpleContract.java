package d.sp;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import d.sp.annotation.Table;
import d.sp.database.BaseTable;

public final class SimpleContract {

    /**
     * Value of the boolean query parameters of {@link SimpleProvider}.
     */
    public static final String TRUE_AS_STRING = "true";


    /**
     * @param table table interface
     * @return its {@link Table#value()}
     */
    static String getTableName(Class<?> table)
    {
        return table.getAnnotation(Table.class).value();
    }


    /**
     * @return {@code content://<authority of provider>/<table name>}
     */
    public static Uri getContentUri(Context context, Class<? extends SimpleProvider> provider, Class<? extends BaseTable> table)
    {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(SimpleProvider.getAuthorities(context, provider))
                .appendPath(getTableName(table))
                .build();
    }


    /**
     * @return {@code content://<authority of provider>/<table name>/<id>}
     */
    public static Uri getContentItemUri(Context context, Class<? extends SimpleProvider> provider, Class<? extends BaseTable> table, long id)
    {
        return ContentUris.withAppendedId(getContentUri(context, provider, table), id);
    }


    public static String getContentItemType(String authority)
    {
        return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + authority;
    }


    /**
     * @return {@code <table name>.<column>}
     */
    public static String makeFullColumnName(Class<? extends BaseTable> table, String column)
    {
        return getTableName(table) + "." + column;
    }


    private SimpleContract()
    {
        // disable
    }
}
