package d.sp.database;

/**
 * Base of every table: the {@code _id} primary key.
 */
public interface BaseTable {

    String _ID = "_id";
}
