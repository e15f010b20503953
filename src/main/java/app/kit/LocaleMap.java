/*
 * Keeps one value per locale, always reading and writing the slot for the current default Locale,
 * so changing the default locale changes what get returns.
 */
package app.kit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class LocaleMap<T> {
    private final Map<Locale, T> map = new HashMap<>();

    public T get() {
        return map.get(Locale.getDefault());
    }

    public T put(final T t) {
        return map.put(Locale.getDefault(), t);
    }
}
