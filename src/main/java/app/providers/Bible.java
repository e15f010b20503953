/*
 * Serves a locale-specific scripture database through a content provider and offers static helpers
 * for the rest of the app. The helpers build media-server URLs for per-chapter sounds and
 * per-verse images. They map a chapter's sound to a local file. They also read chapter counts,
 * verse counts and book names through the ContentResolver, keeping results in static caches. The
 * database file name follows the locale code from App.getLocale, and preparation copies the
 * packaged raw database into place when that file is absent. A change of default locale seen in
 * onConfigurationChanged calls restart().
 */
package app.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.App;
import app.R;
import app.kit.LocaleMap;

import d.res.Ru;
import d.sp.SimpleContract;
import d.sp.SimpleProvider;
import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.BaseTable;
import d.sp.database.BaseTimingTable;
import d.sp.utils.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class Bible extends SimpleProvider {

    /**
     * 9 * 1024 * 1024 works out to 9,437,184 bytes.
     */
    public static final int MAX_SOUND_FILE_SIZE = 9 * 1024 * 1024; // 9 MB

    public static String buildSoundUri(Context context, long bookId, int chapterNo) {
        final String localeCode = App.getLocale(context);
        // TextUtils.isEmpty covers both null and "", so the locale segment is dropped entirely;
        // for locale "en", book 1, chapter 3 the result is the base plus "/sounds/en/1/3.ogg", and
        // without a locale it is "/sounds/1/3.ogg".
        final String localeStr = TextUtils.isEmpty(localeCode) ? "" : localeCode + "/";
        return API_BASE_URI + "/sounds/" + localeStr + bookId + "/" + chapterNo + ".ogg";
    }

    public static String buildImageUri(Context context, long bookId, int chapterNo, int verseNo) {
        final String localeCode = App.getLocale(context);
        final String localeStr = TextUtils.isEmpty(localeCode) ? "" : localeCode + "/";
        // Same locale rule as buildSoundUri; book 1, chapter 3, verse 5 with locale "en" gives the
        // base plus "/images/en/1/3-5.jpg".
        return API_BASE_URI + "/images/" + localeStr + bookId + "/" + chapterNo + "-" + verseNo + ".jpg";
    }

    /**
     * Resolves files/sounds/[locale/]bookId/chapterNo, with no extension, and creates the book
     * directory first so callers can write the returned file straight away.
     */
    public static File getSoundFile(Context context, long bookId, int chapterNo) {
        File soundsDir = new File(context.getFilesDir(), "sounds");
        String localeCode = App.getLocale(context);
        if (!TextUtils.isEmpty(localeCode)) {
            soundsDir = new File(soundsDir, localeCode);
        }
        final File bookDir = new File(soundsDir, Long.toString(bookId));
        if (!bookDir.isDirectory()) {
            bookDir.mkdirs();
        }
        return new File(bookDir, Integer.toString(chapterNo));
    }

    public static void setChapterCountCache(long bookId, int chapterCount) {
        // Only positive counts are stored, so zero or a negative count leaves any earlier cached
        // entry untouched.
        if (chapterCount > 0) MAP_OF_BOOK_IDS_TO_CHAPTER_COUNTS.put(bookId, chapterCount);
    }

    public static int getChapterCount(Context context, long bookId) {
        // A cache hit returns without touching the database; otherwise the chapter_count column of
        // the books row whose _id equals bookId is read.
        final Integer chapterCount = MAP_OF_BOOK_IDS_TO_CHAPTER_COUNTS.get(bookId);
        if (chapterCount != null) return chapterCount;
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = SimpleContract.getContentUri(context, Bible.class, Bible.Books.class);
        final String[] projection = { Bible.Books.COLUMN_CHAPTER_COUNT };
        final String selection = Strings.join("_id", '=', bookId);
        Cursor cursor = null;
        int result = 0;
        try {
            cursor = resolver.query(uri, projection, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            // The result is cached even when no row matched, so an unknown book stays at 0 until
            // setChapterCountCache stores a positive value; if the query throws, nothing is
            // cached.
            MAP_OF_BOOK_IDS_TO_CHAPTER_COUNTS.put(bookId, result);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    public static int getVerseCount(Context context, long bookId, int chapterNo) {
        // The dot keeps keys distinct: book 1 chapter 23 becomes "1.23" while book 12 chapter 3
        // becomes "12.3".
        final String cacheKey = Long.toString(bookId) + "." + Integer.toString(chapterNo);
        final Integer verseCount = MAP_OF_BOOK_CHAPTERS_TO_VERSE_COUNTS.get(cacheKey);
        if (verseCount != null) return verseCount;
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = SimpleContract.getContentUri(context, Bible.class, Bible.Verses.class);
        // COUNT(*) makes the query return a single row whose first column is the number of verses
        // in that book and chapter.
        final String[] projection = { "COUNT(*)" };
        final String selection = Strings.join(
                Bible.Verses.COLUMN_BOOK_ID, '=', bookId, "AND",
                Bible.Verses.COLUMN_CHAPTER, '=', chapterNo
        );
        Cursor cursor = null;
        int result = 0;
        try {
            cursor = resolver.query(uri, projection, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            // A zero count is cached as well, so later calls for an empty chapter skip the query.
            MAP_OF_BOOK_CHAPTERS_TO_VERSE_COUNTS.put(cacheKey, result);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    public static String getBookName(Context context, long bookId) {
        Map<Long, String> cache = CACHE_OF_BOOK_NAMES.get();
        // Once any name map is present, every lookup is answered from it alone; an id missing from
        // the map returns null without a new query.
        if (cache != null) {
            return cache.get(bookId);
        }
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = SimpleContract.getContentUri(context, Bible.class, Bible.Books.class);
        final String[] projection = { "_id", Bible.Books.COLUMN_NAME };
        // One query loads the id and name of every book, so a single call fills the cache for all
        // later lookups.
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    cache = new HashMap<Long, String>();
                    final int idIdx = cursor.getColumnIndex(projection[0]);
                    final int nameIdx = cursor.getColumnIndex(projection[1]);
                    do {
                        cache.put(cursor.getLong(idIdx), cursor.getString(nameIdx));
                    } while (cursor.moveToNext());
                    // The map is stored only after at least one row was read; a null cursor or
                    // empty result returns null and leaves the next call to query again.
                    CACHE_OF_BOOK_NAMES.put(cache);
                    return cache.get(bookId);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Holds the default locale seen at construction or at the last detected change, for comparison
     * in onConfigurationChanged.
     */
    private final AtomicReference<Locale> locale = new AtomicReference<>(Locale.getDefault());

    @Override
    protected String getDatabaseFileName() {
        String loc = Strings.toString(App.getLocale(getContext()), true);
        // For a locale string "en" this yields "bible-en.sqlite"; an empty or null value yields
        // "bible.sqlite".
        return "bible" + (TextUtils.isEmpty(loc) ? "" : "-" + loc) + ".sqlite";
    }

    @Override
    protected void onPrepareDatabase() {
        super.onPrepareDatabase();
        final Context context = getContext();
        final File dbFile = context.getDatabasePath(getDatabaseFileName());
        final boolean dbFileExists = dbFile.isFile();
        // The last-modified time, or -1 when the file is absent, and the app's last-update value
        // feed only the log line below.
        final long dbFileLm = dbFileExists ? dbFile.lastModified() : -1;
        final long lua = App.getLastUpdate(context); // lua: last updated at
        // An existing database file is never replaced here; the packaged copy is written only when
        // no file is present.
        if (!dbFileExists) {
            Log.i(App.TAG, ID + String.format(": DB file last modified: %,d, app last updated: %,d", dbFileLm, lua));
            final File dir = dbFile.getParentFile();
            // The database directory may not exist before the first copy, so it is created first.
            if (!dir.isDirectory()) dir.mkdirs();
            try {
                Ru.copyRawResToFile(context, R.raw.db__sqlite, dbFile);
            } catch (Throwable t) {
                // Copy failures are logged and swallowed, so preparation carries on without
                // rethrowing.
                Log.e(App.TAG, t.getMessage(), t);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final Locale currentLocale = Locale.getDefault();
        // Wrapping each locale in a one-element array lets Arrays.equals compare them with
        // equals() and treat two nulls as equal.
        if (!Arrays.equals(new Locale[] { locale.get() }, new Locale[] { currentLocale })) {
            Log.i(App.TAG, ID + " -> " + "locale changed, restarting...");
            // The new locale is stored before restart() so the next configuration change compares
            // against it rather than the old one.
            locale.set(currentLocale);
            restart();
        }
    }

    /**
     * Books are ordered by _id, each row names its book group by foreign key and stores its
     * chapter_count, which getChapterCount reads.
     */
    @Table(value = Books.TABLE_NAME, defaultSortOrder = Books.DEFAULT_SORT_ORDER)
    public interface Books extends BaseTable {
        String TABLE_NAME = "books";
        String DEFAULT_SORT_ORDER = TABLE_NAME + "._id";
        @Column(type = Column.Type.TEXT)
        String COLUMN_NAME = "name";
        @Column(type = Column.Type.INTEGER, notNull = true, foreignKey = true,
                foreignKeyReferenceTable = BookGroups.class, foreignKeyReferenceColumn = "_id")
        String COLUMN_BOOK_GROUP_ID = "book_group_id";
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_CHAPTER_COUNT = "chapter_count";
    }

    @Table(value = BookGroups.TABLE_NAME, defaultSortOrder = BookGroups.DEFAULT_SORT_ORDER)
    public interface BookGroups extends BaseTable {
        String TABLE_NAME = "book_groups";
        String DEFAULT_SORT_ORDER = TABLE_NAME + "._id";
        @Column(type = Column.Type.TEXT)
        String COLUMN_NAME = "name";
    }

    /**
     * Verses sort by chapter then verse; both favorite flags default to 0, and each row points to
     * its book by foreign key.
     */
    @Table(value = Verses.TABLE_NAME, defaultSortOrder = Verses.DEFAULT_SORT_ORDER)
    public interface Verses extends BaseTimingTable {
        String TABLE_NAME = "verses";
        String DEFAULT_SORT_ORDER = TABLE_NAME + ".chapter," + TABLE_NAME + ".verse";
        @Column(type = Column.Type.TEXT)
        String COLUMN_TEXT_VERSE = "text_verse";
        @Column(type = Column.Type.TEXT)
        String COLUMN_TEXT_NOTE = "text_note";
        @Column(hasDefaultValue = true, defaultValueAsLong = 0, type = Column.Type.INTEGER, notNull = true)
        String COLUMN_FAVORITE = "favorite";
        @Column(hasDefaultValue = true, defaultValueAsLong = 0, type = Column.Type.INTEGER, notNull = true)
        String COLUMN_FAVORITE_IMAGE = "favorite_image";
        @Column(type = Column.Type.INTEGER, notNull = true, foreignKey = true,
                foreignKeyReferenceTable = Books.class, foreignKeyReferenceColumn = "_id")
        String COLUMN_BOOK_ID = "book_id";
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_CHAPTER = "chapter";
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_VERSE = "verse";
    }

    /**
     * The extra statement expands to UNIQUE(book_id,chapter), allowing at most one
     * downloaded-sound row per chapter of a book.
     */
    @Table(value = DownloadedSounds.TABLE_NAME, defaultSortOrder = DownloadedSounds.DEFAULT_SORT_ORDER,
            columnsExtraStatements = "UNIQUE(" + DownloadedSounds.COLUMN_BOOK_ID + "," + DownloadedSounds.COLUMN_CHAPTER + ")")
    public interface DownloadedSounds extends BaseTimingTable {
        String TABLE_NAME = "downloaded_sounds";
        String DEFAULT_SORT_ORDER = TABLE_NAME + ".chapter";
        @Column(type = Column.Type.INTEGER, notNull = true, foreignKey = true,
                foreignKeyReferenceTable = Books.class, foreignKeyReferenceColumn = "_id")
        String COLUMN_BOOK_ID = "book_id";
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_CHAPTER = "chapter";
    }

    /**
     * Log prefix made from a fixed string, a dot and the simple class name.
     */
    private final static String ID = "ee9e0290-9920fe89-912aad77-361569d9" + "." + Bible.class.getSimpleName();

    private final static boolean SHOULD_UPDATE_DB_FILE = false;

    /**
     * Base URL for all media requests, read from the app.media_server system property with a
     * built-in fallback; Images also builds its URLs from it.
     */
    protected static final String API_BASE_URI = System.getProperty("app.media_server", "https://media.example:37875");

    /**
     * Collections.synchronizedMap makes each single get or put synchronized, but the
     * check-then-query in getChapterCount is not atomic, so two callers may both query and store
     * the same value.
     */
    private final static Map<Long, Integer> MAP_OF_BOOK_IDS_TO_CHAPTER_COUNTS
            = Collections.synchronizedMap(new HashMap<Long, Integer>());

    /**
     * Keyed by "bookId.chapterNo" strings built in getVerseCount.
     */
    private final static Map<String, Integer> MAP_OF_BOOK_CHAPTERS_TO_VERSE_COUNTS
            = Collections.synchronizedMap(new HashMap<String, Integer>());

    /**
     * Holds the id-to-name map that getBookName fills from one full query of the books table.
     */
    private final static LocaleMap<Map<Long, String>> CACHE_OF_BOOK_NAMES = new LocaleMap<>();

}
