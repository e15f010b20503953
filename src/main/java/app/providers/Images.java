/*
 * Runs a content provider over an image catalogue database with a fixed file name. On preparation
 * it copies the packaged raw database into place when no file exists yet. Static helpers build
 * location strings for a category's cover image, read from app assets, and for numbered images
 * under Bible.API_BASE_URI. The categories table carries an image count per category, and the
 * images table ties each image id to its category.
 */
package app.providers;

import android.content.Context;
import android.util.Log;

import app.App;
import app.R;

import d.res.Ru;
import d.sp.SimpleProvider;
import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.BaseTable;

import java.io.File;

public final class Images extends SimpleProvider {

    public static String buildCoverImageUri(long categoryId) {
        return String.format("asset:///images/category-covers/%d.jpg", categoryId);
    }

    public static String buildImageUri(long categoryId, int categoryImageNo) {
        // Category 7, image 2 gives the media base plus "/other-images/7/2.jpg".
        return String.format("%s/other-images/%d/%d.jpg", Bible.API_BASE_URI, categoryId, categoryImageNo);
    }

    @Override
    protected void onPrepareDatabase() {
        super.onPrepareDatabase();
        final Context context = getContext();
        final File dbFile = context.getDatabasePath(getDatabaseFileName());
        final boolean dbFileExists = dbFile.isFile();
        // The last-modified time, or -1 when the file is absent, and the app's last-update value
        // are used only in the log line below.
        final long dbFileLm = dbFileExists ? dbFile.lastModified() : -1;
        final long lua = App.getLastUpdate(context); // lua: last updated at
        // An existing file is kept as is; the raw resource is copied only when the database file
        // is missing.
        if (!dbFileExists) {
            Log.i(App.TAG, ID + String.format(": DB file last modified: %,d, app last updated: %,d", dbFileLm, lua));
            final File dir = dbFile.getParentFile();
            if (!dir.isDirectory()) dir.mkdirs();
            try {
                Ru.copyRawResToFile(context, R.raw.images__sqlite, dbFile);
            } catch (Throwable t) {
                // Failures are logged rather than rethrown, so preparation continues even if the
                // copy did not happen.
                Log.e(App.TAG, t.getMessage(), t);
            }
        }
    }

    @Table(value = Categories.TABLE_NAME, defaultSortOrder = Categories.DEFAULT_SORT_ORDER)
    public interface Categories extends BaseTable {
        String TABLE_NAME = "categories";
        String DEFAULT_SORT_ORDER = TABLE_NAME + "._id";
        @Column(type = Column.Type.TEXT)
        String COLUMN_NAME = "name";
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_IMAGE_COUNT = "image_count";
    }

    /**
     * UNIQUE(category_id,image_id) allows each image id only once within a category, while the
     * same id may appear under different categories.
     */
    @Table(value = DkImages.TABLE_NAME, defaultSortOrder = DkImages.DEFAULT_SORT_ORDER,
            columnsExtraStatements = "UNIQUE(" + DkImages.COLUMN_CATEGORY_ID + "," + DkImages.COLUMN_IMAGE_ID + ")")
    public interface DkImages extends BaseTable {
        String TABLE_NAME = "images";
        String DEFAULT_SORT_ORDER = TABLE_NAME + "._id";
        @Column(type = Column.Type.INTEGER, hasDefaultValue = true, defaultValueAsLong = 0, notNull = true)
        String COLUMN_FAVORITE = "favorite";
        @Column(type = Column.Type.INTEGER, notNull = true, foreignKey = true,
                foreignKeyReferenceTable = Categories.class, foreignKeyReferenceColumn = "_id")
        String COLUMN_CATEGORY_ID = "category_id";
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_IMAGE_ID = "image_id";
    }

    @Override
    protected String getDatabaseFileName() {
        return DATABASE_FILENAME;
    }

    @SuppressWarnings("FieldCanBeLocal")
    private static final String ID = "fff833dc-a4c5403b-a0b6052c-2f179305" + "." + Images.class.getSimpleName();

    private static final String DATABASE_FILENAME = "images.sqlite";

    private static final boolean SHOULD_UPDATE_DB_FILE = false;

}
