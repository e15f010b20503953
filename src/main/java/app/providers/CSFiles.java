/*
 * Runs a content provider over a database with a fixed file name, holding one table, files, that
 * stores a liked flag for each locale, book and chapter.
 */
package app.providers;

import d.sp.SimpleProvider;
import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.BaseTable;

public final class CSFiles extends SimpleProvider {

    @Override
    protected String getDatabaseFileName() {
        return DATABASE_FILENAME;
    }

    /**
     * The extra statement expands to UNIQUE(locale,book_id,chapter), so the table holds at most
     * one row for each locale, book and chapter combination.
     */
    @Table(value = Files.TABLE_NAME, columnsExtraStatements = "UNIQUE("
            + Files.COLUMN_LOCALE + "," + Files.COLUMN_BOOK_ID + "," + Files.COLUMN_CHAPTER + ")")
    public interface Files extends BaseTable {
        String TABLE_NAME = "files";
        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_LOCALE = "locale";
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_BOOK_ID = "book_id";
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_CHAPTER = "chapter";
        /**
         * A row inserted without a liked value gets 0.
         */
        @Column(type = Column.Type.INTEGER, defaultValueAsLong = 0, hasDefaultValue = true, notNull = true)
        String COLUMN_LIKED = "liked";
    }

    @SuppressWarnings("FieldCanBeLocal")
    private static final String ID = "fee5ea1a-305d53c7-2f5a811c-328389f8" + "." + CSFiles.class.getSimpleName();

    private static final String DATABASE_FILENAME = "cloud-sound-files.sqlite";

}
