/*
 * Stores string settings keyed by name in one table of this provider, and the timing base keeps
 * each row's last-write time. SimpleSettings wraps the content resolver: reads fetch one column of
 * the row whose key matches, and writes insert with the replace parameter, so the UNIQUE key swaps
 * out the old row. Typed getters and setters convert to and from strings, and the overloads
 * without a provider class use SimpleSettingsProvider itself.
 */
package d.sp.simplesettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import d.sp.SimpleContract;
import d.sp.SimpleProvider;
import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.BaseTimingTable;

/**
 * Key/value settings. {@link SimpleSettings} reads and writes them synchronously; the methods without a provider
 * class use this provider.
 */
public class SimpleSettingsProvider extends SimpleProvider {

    @Override
    protected String getDatabaseFileName()
    {
        return "d.sp.simple-settings.sqlite";
    }


    @Table(Settings.TABLE_NAME)
    public interface Settings extends BaseTimingTable {

        String TABLE_NAME = "settings";

        /**
         * UNIQUE is what makes an insert with replace remove the key's old row before adding the
         * new one, which gets a fresh _id.
         */
        @Column(type = Column.Type.TEXT, notNull = true, unique = true)
        String COLUMN_KEY = "key";
        @Column(type = Column.Type.TEXT)
        String COLUMN_VALUE = "value";
    }


    public static class SimpleSettings {

        /**
         * @return the value of the column of the setting, or null if there is no such setting
         */
        private static String query(Context context, Class<? extends SimpleSettingsProvider> provider, String key, String column)
        {
            try (Cursor cursor = context.getContentResolver().query(
                    SimpleContract.getContentUri(context, provider, Settings.class),
                    new String[] {column}, Settings.COLUMN_KEY + "=?", new String[] {key}, null)) {
                // Returns null when the provider can't be reached or no row matches; the first row
                // is enough because keys are unique.
                return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }


        public static String getValue(Context context, Class<? extends SimpleSettingsProvider> provider, String key)
        {
            return query(context, provider, key, Settings.COLUMN_VALUE);
        }


        public static String getValue(Context context, String key)
        {
            return getValue(context, SimpleSettingsProvider.class, key);
        }


        /**
         * @return time (ms) of the last write of the setting, 0 if there is none
         */
        public static long getDateModified(Context context, String key)
        {
            final String value = query(context, SimpleSettingsProvider.class, key, Settings._DATE_MODIFIED);
            return value == null ? 0 : Long.parseLong(value);
        }


        public static boolean getBoolean(Context context, Class<? extends SimpleSettingsProvider> provider, String key, boolean defaultValue)
        {
            final String value = getValue(context, provider, key);
            // parseBoolean gives true only for "true", ignoring case, so any other stored text
            // reads as false rather than as the default.
            return value == null ? defaultValue : Boolean.parseBoolean(value);
        }


        public static boolean getBoolean(Context context, String key, boolean defaultValue)
        {
            return getBoolean(context, SimpleSettingsProvider.class, key, defaultValue);
        }


        public static int getInt(Context context, String key, int defaultValue)
        {
            final long value = getLong(context, key, defaultValue);
            // Falls back to the default when the stored long doesn't fit an int: 3000000000 casts
            // to -1294967296, which differs, so defaultValue is returned.
            return value == (int) value ? (int) value : defaultValue;
        }


        public static long getLong(Context context, String key, long defaultValue)
        {
            final String value = getValue(context, key);
            try {
                // A stored value that isn't a decimal long, such as "abc", gives defaultValue
                // instead of throwing.
                return value == null ? defaultValue : Long.parseLong(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }


        /**
         * Writes the setting, replacing an older value.
         */
        public static void setValue(Context context, Class<? extends SimpleSettingsProvider> provider, String key, String value)
        {
            // The replace parameter makes SimpleProvider insert with CONFLICT_REPLACE, so writing
            // the same key again replaces its row instead of failing on the UNIQUE key.
            final Uri uri = SimpleContract.getContentUri(context, provider, Settings.class).buildUpon()
                    .appendQueryParameter(PARAM_REPLACE, SimpleContract.TRUE_AS_STRING)
                    .build();
            final ContentValues values = new ContentValues(2);
            values.put(Settings.COLUMN_KEY, key);
            values.put(Settings.COLUMN_VALUE, value);
            context.getContentResolver().insert(uri, values);
        }


        public static void setValue(Context context, String key, String value)
        {
            setValue(context, SimpleSettingsProvider.class, key, value);
        }


        public static void setValue(Context context, String key, long value)
        {
            // Longs are stored as decimal text, which getLong and getInt parse back.
            setValue(context, key, Long.toString(value));
        }


        public static void setValue(Context context, Class<? extends SimpleSettingsProvider> provider, String key, boolean value)
        {
            setValue(context, provider, key, Boolean.toString(value));
        }


        public static void setValue(Context context, String key, boolean value)
        {
            setValue(context, SimpleSettingsProvider.class, key, value);
        }
    }
}
