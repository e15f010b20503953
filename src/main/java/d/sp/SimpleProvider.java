/*
 * Maps content URIs onto SQLite tables found by reflection. The constructor collects the annotated
 * table interfaces by name. getDatabase opens one helper lazily and creates any missing table from
 * the Column annotations. Each CRUD method resolves the table from the first path segment, and
 * narrows to one row when a second segment holds an id. Writes stamp the modification time on
 * timing tables and then notify the table URI, which is also the URI that query cursors watch, so
 * observers of any row see every change to its table.
 */
package d.sp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.BaseTable;
import d.sp.database.BaseTimingTable;
import d.sp.utils.Strings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLite content provider. Its tables are the public interfaces nested in (or inherited by) the provider class that
 * carry {@link Table}; their columns are the String constants that carry {@link Column}.
 * <p>
 * URIs: {@code content://<authority>/<table>} and {@code content://<authority>/<table>/<id>}.
 */
public abstract class SimpleProvider extends ContentProvider {

    /**
     * Keys of the query parameters, all sharing one fixed prefix; callers append them to the URI
     * they pass in.
     */
    private static final String
            ID = "4210a3a5-141f0147-11609534-6f7cc523",
            PARAM_USE_RAW_SQL = ID + ".use_raw_sql",
            PARAM_LIMIT = ID + ".limit",
            PARAM_ON_CONFLICT = ID + ".on_conflict";

    /**
     * Protected so subclasses and their nested helpers can build URIs with it; set to "true", it
     * makes inserts replace conflicting rows.
     */
    protected static final String
            PARAM_REPLACE = ID + ".replace";

    /**
     * Maps table name to table interface; filled once in the constructor, then read by getTable,
     * getDatabase and restart.
     */
    private final Map<String, Class<?>>
            tables = new HashMap<>();

    private SQLiteOpenHelper
            helper;


    /**
     * @param context context
     * @param clazz   provider class
     * @return the authority under which the provider is declared: {@code <package name>.<full class name>}
     */
    public static String getAuthorities(Context context, Class<? extends ContentProvider> clazz)
    {
        // For example, package a.b and provider class a.b.P give a.b.a.b.P; the manifest must
        // declare the same authority, or the URIs built from it reach no provider.
        return context.getPackageName() + "." + clazz.getName();
    }


    public SimpleProvider()
    {
        // getClasses returns public member classes and interfaces, inherited ones included, so
        // tables may also be declared in a base provider; only interfaces carrying Table are kept.
        for (Class<?> c : getClass().getClasses())
            if (c.isInterface() && c.isAnnotationPresent(Table.class))
                this.tables.put(SimpleContract.getTableName(c), c);
    }


    /**
     * @return name of the database file, under {@link Context#getDatabasePath(String)}
     */
    protected abstract String getDatabaseFileName();


    /**
     * Called before the database is opened, the first time and after each {@link #restart()}.
     */
    protected void onPrepareDatabase()
    {
    }


    /**
     * Closes the database. The next call prepares and opens it again, under {@link #getDatabaseFileName()}.
     */
    protected void restart()
    {
        synchronized (this) {
            if (this.helper != null)
                this.helper.close();
            this.helper = null;
        }

        // Every table is notified so open cursors re-query; their next query reopens the database,
        // calling onPrepareDatabase first.
        final String authority = getAuthorities(getContext(), getClass());
        for (String table : this.tables.keySet())
            notifyChange(makeTableUri(authority, table));
    }


    private synchronized SQLiteDatabase getDatabase()
    {
        // onPrepareDatabase runs before the helper exists, so whatever it does to the file is done
        // before getWritableDatabase opens it and fires onOpen.
        if (this.helper == null) {
            onPrepareDatabase();
            // Version 1 with an empty onUpgrade: no version-based migration takes place, and
            // tables are only added in onOpen.
            this.helper = new SQLiteOpenHelper(getContext(), getDatabaseFileName(), null, 1) {

                @Override
                public void onCreate(SQLiteDatabase db)
                {
                    // tables are made in onOpen()
                }

                @Override
                public void onOpen(SQLiteDatabase db)
                {
                    // The file may be a prebuilt copy: make only the tables it lacks
                    for (Class<?> table : SimpleProvider.this.tables.values())
                        db.execSQL(makeCreateTableSql(table));
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
                {
                }
            };
        }
        return this.helper.getWritableDatabase();
    }


    private static String makeCreateTableSql(Class<?> table)
    {
        final List<String> definitions = new ArrayList<>();
        final List<String> foreignKeys = new ArrayList<>();

        // _id and _date_modified come from the base interfaces, whose fields carry no Column
        // annotation, so they are added here by hand; marking them with Column as well would
        // define them twice.
        definitions.add(Strings.join(BaseTable._ID, "INTEGER", "PRIMARY", "KEY", "AUTOINCREMENT"));
        if (BaseTimingTable.class.isAssignableFrom(table))
            definitions.add(Strings.join(BaseTimingTable._DATE_MODIFIED, "INTEGER"));

        // getFields includes inherited public constants, and only those with Column become
        // columns; their order follows reflection, which Java leaves unspecified.
        for (Field field : table.getFields()) {
            final Column column = field.getAnnotation(Column.class);
            if (column == null)
                continue;

            final String name;
            try {
                // Interface fields are static, so the null receiver reads the constant, whose
                // value is the column name; a non-String constant fails this cast.
                name = (String) field.get(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }

            final StringBuilder sb = new StringBuilder(Strings.join(name, column.type().name()));
            if (column.notNull())
                sb.append(" NOT NULL");
            if (column.unique())
                sb.append(" UNIQUE");
            if (column.hasDefaultValue())
                sb.append(" DEFAULT ").append(column.defaultValueAsLong());
            definitions.add(sb.toString());

            if (column.foreignKey())
                foreignKeys.add("FOREIGN KEY(" + name + ") REFERENCES "
                        + SimpleContract.getTableName(column.foreignKeyReferenceTable())
                        + "(" + column.foreignKeyReferenceColumn() + ")");
        }

        // SQLite requires table constraints after all column definitions, so the foreign keys and
        // the extra statements go last.
        definitions.addAll(foreignKeys);

        final String extra = table.getAnnotation(Table.class).columnsExtraStatements();
        if (!TextUtils.isEmpty(extra))
            definitions.add(extra);

        // For Settings this gives, for example, CREATE TABLE IF NOT EXISTS settings (_id INTEGER
        // PRIMARY KEY AUTOINCREMENT,_date_modified INTEGER,key TEXT NOT NULL UNIQUE,value TEXT);
        // IF NOT EXISTS makes running it on every open harmless.
        return Strings.join("CREATE", "TABLE", "IF", "NOT", "EXISTS", SimpleContract.getTableName(table),
                "(" + Strings.joinListWith(",", definitions) + ")");
    }


    private static Uri makeTableUri(String authority, String table)
    {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath(table).build();
    }


    private static boolean isItemUri(Uri uri)
    {
        // For example, /settings has one segment and /settings/5 has two; a second segment is
        // taken as a row id.
        return uri.getPathSegments().size() > 1;
    }


    private Class<?> getTable(Uri uri)
    {
        // The first segment names the table; an empty path or an unknown name throws
        // IllegalArgumentException.
        final Class<?> table = uri.getPathSegments().isEmpty() ? null : this.tables.get(uri.getPathSegments().get(0));
        if (table == null)
            throw new IllegalArgumentException("Unknown URI: " + uri);
        return table;
    }


    /**
     * @return the selection, limited to the row {@code <id>} of an item URI
     */
    private static String makeSelection(Uri uri, String selection)
    {
        if (!isItemUri(uri))
            return selection;

        final String byId = BaseTable._ID + "=?";
        // The parentheses stop an OR in the caller's selection from escaping the id test: "a=? OR
        // b=?" on /t/5 becomes "(a=? OR b=?) AND _id=?".
        return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
    }


    private static String[] makeSelectionArgs(Uri uri, String[] selectionArgs)
    {
        if (!isItemUri(uri))
            return selectionArgs;

        final int count = selectionArgs == null ? 0 : selectionArgs.length;
        final String[] result = new String[count + 1];
        if (count > 0)
            System.arraycopy(selectionArgs, 0, result, 0, count);
        // The id goes last to match the trailing _id=? placeholder: args {"x"} on /t/5 become
        // {"x","5"}, and null args become {"5"}. parseId throws NumberFormatException on a
        // non-numeric segment.
        result[count] = Long.toString(ContentUris.parseId(uri));
        return result;
    }


    /**
     * @return values with {@code _date_modified} set to now, for a {@link BaseTimingTable}
     */
    private static ContentValues touch(Class<?> table, ContentValues values)
    {
        if (!BaseTimingTable.class.isAssignableFrom(table))
            return values;

        // A copy is stamped, so the caller's ContentValues stay unchanged; the current time
        // overwrites any _date_modified the caller set.
        final ContentValues result = new ContentValues(values);
        result.put(BaseTimingTable._DATE_MODIFIED, System.currentTimeMillis());
        return result;
    }


    private void notifyChange(Uri uri)
    {
        // Always notifies the table URI rather than the item URI, which matches the notification
        // URI set on query cursors.
        getContext().getContentResolver().notifyChange(
                makeTableUri(uri.getAuthority(), uri.getPathSegments().get(0)), null);
    }


    @Override
    public boolean onCreate()
    {
        return true;
    }


    @Override
    public String getType(Uri uri)
    {
        return (isItemUri(uri) ? ContentResolver.CURSOR_ITEM_BASE_TYPE : ContentResolver.CURSOR_DIR_BASE_TYPE)
                + "/vnd." + uri.getAuthority() + "." + SimpleContract.getTableName(getTable(uri));
    }


    /**
     * With the parameter {@code use_raw_sql}, {@code selection} is a whole SQL statement and projection and sort
     * order are ignored.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        if (Sp.DEBUG)
            Log.i("D::SP::0.1.6", getClass().getName() + "::query() -> " + uri);

        final Class<?> table = getTable(uri);
        final Cursor cursor;

        // With raw SQL, the row id, projection, sort order and limit are all ignored, but the path
        // must still name a known table for getTable above.
        if (SimpleContract.TRUE_AS_STRING.equals(uri.getQueryParameter(PARAM_USE_RAW_SQL))) {
            cursor = getDatabase().rawQuery(selection, selectionArgs);
        } else {
            // A null or empty sort order falls back to the table's default; if that is empty too,
            // no ORDER BY is added.
            if (TextUtils.isEmpty(sortOrder))
                sortOrder = table.getAnnotation(Table.class).defaultSortOrder();

            cursor = getDatabase().query(SimpleContract.getTableName(table), projection,
                    makeSelection(uri, selection), makeSelectionArgs(uri, selectionArgs),
                    null, null, sortOrder, uri.getQueryParameter(PARAM_LIMIT));
        }

        // Cursors watch the table URI whatever row the query named, so a write to any row of the
        // table reaches them.
        cursor.setNotificationUri(getContext().getContentResolver(),
                makeTableUri(uri.getAuthority(), SimpleContract.getTableName(table)));
        return cursor;
    }


    /**
     * Inserts with the conflict algorithm of the parameters {@code replace} or {@code on_conflict}.
     *
     * @return row id, or -1 if it failed
     */
    private long insertRow(SQLiteDatabase db, Uri uri, ContentValues values)
    {
        final Class<?> table = getTable(uri);

        int conflictAlgorithm = SQLiteDatabase.CONFLICT_NONE;
        final String onConflict = uri.getQueryParameter(PARAM_ON_CONFLICT);
        // replace=true wins over on_conflict; otherwise on_conflict must be the decimal value of a
        // SQLiteDatabase.CONFLICT_ constant, and text that is not a number throws
        // NumberFormatException outside the try below.
        if (SimpleContract.TRUE_AS_STRING.equals(uri.getQueryParameter(PARAM_REPLACE)))
            conflictAlgorithm = SQLiteDatabase.CONFLICT_REPLACE;
        else if (!TextUtils.isEmpty(onConflict))
            conflictAlgorithm = Integer.parseInt(onConflict);

        try {
            // Both an error that insertWithOnConflict reports and a caught SQLException end as -1,
            // which insert and bulkInsert treat as a failed row.
            return db.insertWithOnConflict(SimpleContract.getTableName(table), null, touch(table, values), conflictAlgorithm);
        } catch (SQLException e) {
            Log.e("D::SP::0.1.6", e.getMessage(), e);
            return -1;
        }
    }


    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        final long id = insertRow(getDatabase(), uri, values);
        if (id == -1)
            return null;

        notifyChange(uri);
        // The row URI is built from the table segment only, so an id in the request URI is
        // dropped: inserting via /settings/9 may return /settings/12.
        return ContentUris.withAppendedId(makeTableUri(uri.getAuthority(), uri.getPathSegments().get(0)), id);
    }


    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        final SQLiteDatabase db = getDatabase();
        int count = 0;

        // All rows share one transaction, and a row that returns -1 is skipped without being
        // counted. An exception escaping the loop skips setTransactionSuccessful, so
        // endTransaction rolls back every row.
        db.beginTransaction();
        try {
            for (ContentValues v : values)
                if (insertRow(db, uri, v) != -1)
                    count++;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // A single notification covers the whole batch, and none is sent when nothing was
        // inserted.
        if (count > 0)
            notifyChange(uri);
        return count;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // On a timing table, touch stamps _date_modified on every row the update matches.
        final Class<?> table = getTable(uri);
        final int count = getDatabase().update(SimpleContract.getTableName(table), touch(table, values),
                makeSelection(uri, selection), makeSelectionArgs(uri, selectionArgs));

        if (count > 0)
            notifyChange(uri);
        return count;
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        final Class<?> table = getTable(uri);
        final int count = getDatabase().delete(SimpleContract.getTableName(table),
                makeSelection(uri, selection), makeSelectionArgs(uri, selectionArgs));

        if (count > 0)
            notifyChange(uri);
        return count;
    }
}
