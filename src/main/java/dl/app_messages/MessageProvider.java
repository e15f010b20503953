/*
 * Declares the messages table schema through annotations for a SimpleProvider backed by
 * messages.sqlite; Jobs inserts, deletes and queries rows through its content URI.
 */
package dl.app_messages;

import androidx.annotation.NonNull;

import d.sp.SimpleProvider;
import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.BaseTimingTable;

public final class MessageProvider extends SimpleProvider {
  @Override
  @NonNull
  protected String getDatabaseFileName() {
    return "messages.sqlite";
  }

  /**
   * Queries without their own sort order list the newest start time first.
   */
  @Table(value = Messages.TABLE_NAME, defaultSortOrder = Messages.COLUMN_START_TIME + " DESC")
  public interface Messages extends BaseTimingTable {
    String TABLE_NAME = "messages";

    int STATUS_UNREAD = 0, STATUS_READ = 1;

    /**
     * This column is unique and not null: the server's string ID identifies a message across
     * downloads.
     */
    @Column(type = Column.Type.TEXT, notNull = true, unique = true)
    String COLUMN_STR_ID = "str_id";
    /** Server Unix Timestamp in second */
    @Column(type = Column.Type.INTEGER, notNull = true)
    String COLUMN_START_TIME = "start_time";
    /** Server Unix Timestamp in second */
    @Column(type = Column.Type.INTEGER, notNull = true)
    String COLUMN_END_TIME = "end_time";

    /**
     * Title and body are required, matching the required i18n keys 0 and 1 that Jobs reads.
     */
    @Column(type = Column.Type.TEXT, notNull = true)
    String COLUMN_TITLE = "title";
    @Column(type = Column.Type.TEXT, notNull = true)
    String COLUMN_BODY = "body";

    /**
     * The three button labels are the only text columns that may be null.
     */
    @Column(type = Column.Type.TEXT)
    String COLUMN_POSITIVE_BUTTON = "positive_button";
    @Column(type = Column.Type.TEXT)
    String COLUMN_NEGATIVE_BUTTON = "negative_button";
    @Column(type = Column.Type.TEXT)
    String COLUMN_NEUTRAL_BUTTON = "neutral_button";

    /**
     * Use {@link #STATUS_UNREAD} or {@link #STATUS_READ}
     */
    @Column(type = Column.Type.INTEGER, notNull = true, hasDefaultValue = true, defaultValueAsLong = STATUS_UNREAD)
    String COLUMN_STATUS = "status";
  }
}
