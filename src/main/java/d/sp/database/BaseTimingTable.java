package d.sp.database;

/**
 * A table whose rows keep the time (ms) of their last insert or update.
 */
public interface BaseTimingTable extends BaseTable {

    String _DATE_MODIFIED = "_date_modified";
}
