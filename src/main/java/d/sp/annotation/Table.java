package d.sp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public interface nested in a {@link d.sp.SimpleProvider} as one of its tables.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    /**
     * @return table name
     */
    String value();

    /**
     * @return sort order of queries that give none
     */
    String defaultSortOrder() default "";

    /**
     * @return table constraints put after the columns, e.g. {@code UNIQUE(a,b)}
     */
    String columnsExtraStatements() default "";
}
