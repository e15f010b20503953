/*
 * Checks SimpleProvider through the ContentResolver against Bible's prebuilt verses and books
 * tables and its downloaded sounds table. Query options travel as uri query parameters whose names
 * start with P, while projection and sort order strings go into the SQL as given. Writes through
 * an item uri change that one row and stamp _date_modified, and inserts obey a replace flag or a
 * conflict algorithm. Registered ContentObservers count notifications, and rows() flattens the
 * first column of a cursor into one string for comparison.
 */
package d.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.providers.Bible;

/** The rules of SimpleProvider that the verse jobs, bookmarks and settings rest on. */
@RunWith(RobolectricTestRunner.class)
public class SimpleProviderTest {

    /**
     * The prefix for the provider's option parameter names; the tests append use_raw_sql, limit,
     * replace and on_conflict to it.
     */
    private static final String P = "4210a3a5-141f0147-11609534-6f7cc523.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Uri verses = SimpleContract.getContentUri(app, Bible.class, Bible.Verses.class);

    @Test
    public void queries_pass_raw_sql_limit_projection_and_sort_order_through() {
        // With use_raw_sql the selection string is the whole SELECT and the selection args bind
        // its ?. The "_id" projection and the "nonsense" sort order are not used, or the query
        // would fail or return ids.
        Uri raw = verses.buildUpon().appendQueryParameter(P + "use_raw_sql", SimpleContract.TRUE_AS_STRING).build();
        assertEquals("[Génesis 1:1]", rows(resolver.query(raw, new String[] {"_id"},
                "SELECT books.name || ' ' || chapter || ':' || verse FROM verses JOIN books ON verses.book_id = books._id"
                        + " WHERE verses._id = ?", new String[] {"1"}, "nonsense")));
        // the prebuilt DB was copied from the raw resource before the first open
        assertTrue(app.getDatabasePath("bible-es.sqlite").isFile());

        // The limit parameter caps the rows at 2, so book 1 gives its first two verses.
        assertEquals("[1:1, 1:2]", rows(resolver.query(verses.buildUpon().appendQueryParameter(P + "limit", "2").build(),
                new String[] {"chapter || ':' || verse"}, "book_id = 1", null, null)));
        // The projection text goes into SELECT as written, so DISTINCT works; book 29 has chapters
        // 1 to 3, sorted by chapter.
        assertEquals("[1, 2, 3]", rows(resolver.query(verses, new String[] {"DISTINCT chapter"}, "book_id = 29", null, "chapter")));
        assertEquals("[0]", rows(resolver.query(verses, new String[] {"COUNT(*)"}, "text_verse = ''", null, null)));
        // A sort order ending in "LIMIT 100" is appended after ORDER BY and limits the rows.
        // Splitting on commas counts 100 only because the first column holds no comma.
        assertEquals(100, rows(resolver.query(verses, null, null, null, "RANDOM() LIMIT 100")).split(",").length);
    }

    @Test
    public void item_uri_writes_touch_one_row_keep_date_modified_and_notify() throws Exception {
        List<Uri> changes = observe(verses);
        long before = System.currentTimeMillis();
        ContentValues favourite = new ContentValues();
        favourite.put("favorite", 1);
        // The item uri for id 5 targets one row, and update returns 1.
        assertEquals(1, resolver.update(SimpleContract.getContentItemUri(app, Bible.class, Bible.Verses.class, 5), favourite, null, null));
        Cursor row = resolver.query(verses, new String[] {"_id", "_date_modified"}, "favorite = 1", null, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(5, row.getLong(0));
        // The provider stamps _date_modified with the current time in milliseconds, so it lies
        // between the time taken before the write and now.
        assertTrue(row.getLong(1) >= before && row.getLong(1) <= System.currentTimeMillis());
        row.close();
        // One notification for one row changed.
        assertEquals(1, changes.size());

        // a write that matches no row changes nothing and notifies no one
        assertEquals(0, resolver.update(SimpleContract.getContentItemUri(app, Bible.class, Bible.Verses.class, 999999), favourite, null, null));
        assertEquals(1, changes.size());
    }

    @Test
    public void inserts_follow_replace_and_on_conflict() {
        Uri sounds = SimpleContract.getContentUri(app, Bible.class, Bible.DownloadedSounds.class);
        Uri replace = sounds.buildUpon().appendQueryParameter(P + "replace", SimpleContract.TRUE_AS_STRING).build();
        Uri onConflict = sounds.buildUpon()
                .appendQueryParameter(P + "on_conflict", Integer.toString(SQLiteDatabase.CONFLICT_REPLACE)).build();
        List<Uri> changes = observe(sounds);

        assertNotNull(resolver.insert(sounds, sound(1, 1)));
        assertNull(resolver.insert(sounds, sound(1, 1)));                      // UNIQUE(book_id,chapter) holds
        // bulkInsert counts only the rows that were inserted, so the duplicate gives 0.
        assertEquals(0, resolver.bulkInsert(sounds, new ContentValues[] {sound(1, 1)}));
        // With the replace flag the duplicate replaces the existing row and an item uri is
        // returned.
        assertNotNull(resolver.insert(replace, sound(1, 1)));
        assertEquals(2, resolver.bulkInsert(replace, new ContentValues[] {sound(1, 1), sound(1, 2)}));
        // CONFLICT_REPLACE replaces row 1:2 and inserts 1:3, so the count is 2.
        assertEquals(2, resolver.bulkInsert(onConflict, new ContentValues[] {sound(1, 2), sound(1, 3)}));
        // The _date_modified > 0 filter shows that every insert path stamped the column.
        assertEquals("[1:1, 1:2, 1:3]", rows(resolver.query(sounds,
                new String[] {"book_id || ':' || chapter"}, "_date_modified > 0", null, null)));
        // One notification per call that wrote rows: the first insert, the replacing insert and
        // the two bulk inserts make 4, and the two rejected duplicates add none.
        assertEquals(4, changes.size());
    }

    private static ContentValues sound(long book, int chapter) {
        ContentValues values = new ContentValues();
        values.put("book_id", book);
        values.put("chapter", chapter);
        return values;
    }

    private List<Uri> observe(Uri uri) {
        List<Uri> changes = new ArrayList<>();
        // A null handler makes onChange run inside the notifying call, so the list is filled by
        // the time the write returns; false asks for the exact uri only, not its descendants.
        resolver.registerContentObserver(uri, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri changed) {
                changes.add(changed);
            }
        });
        return changes;
    }

    /**
     * Reads column 0 of each row as a string, closes the cursor, and formats the list as "[a, b]"
     * for comparison.
     */
    private static String rows(Cursor cursor) {
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext())
            rows.add(cursor.getString(0));
        cursor.close();
        return rows.toString();
    }
}
