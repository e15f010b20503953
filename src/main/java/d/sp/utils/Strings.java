package d.sp.utils;

import java.util.Arrays;
import java.util.Collection;

public final class Strings {

    /**
     * @param parts parts
     * @return the parts joined with one space, e.g. {@code "_id = 1"}
     */
    public static String join(Object... parts)
    {
        return joinWith(' ', parts);
    }


    /**
     * @param separator separator
     * @param parts     parts
     * @return the parts joined with the separator
     */
    public static String joinWith(char separator, Object... parts)
    {
        return joinListWith(Character.toString(separator), Arrays.asList(parts));
    }


    /**
     * @param separator separator
     * @param items     items
     * @return the items joined with the separator
     */
    public static String joinListWith(String separator, Collection<?> items)
    {
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first)
                sb.append(separator);
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }


    /**
     * @param s    text, may be null
     * @param trim whether to trim
     * @return the text as a string, or null
     */
    public static String toString(CharSequence s, boolean trim)
    {
        if (s == null)
            return null;

        return trim ? s.toString().trim() : s.toString();
    }


    private Strings()
    {
        // disable
    }
}
