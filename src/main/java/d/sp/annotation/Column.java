package d.sp.annotation;

import d.sp.database.BaseTable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a String constant of a {@link Table} interface as a column; the constant's value is the column name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    enum Type {
        INTEGER, TEXT
    }

    Type type();

    boolean notNull() default false;

    boolean unique() default false;

    boolean hasDefaultValue() default false;

    long defaultValueAsLong() default 0;

    boolean foreignKey() default false;

    Class<? extends BaseTable> foreignKeyReferenceTable() default BaseTable.class;

    String foreignKeyReferenceColumn() default BaseTable._ID;
}
