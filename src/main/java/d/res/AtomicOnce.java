/*
 * Holds a reference that a caller can fill only while it is null, through an atomic
 * compare-and-set; a non-null value passed to the constructor blocks every later set.
 */
package d.res;

import java.util.concurrent.atomic.AtomicReference;

public final class AtomicOnce<T> {

    private final AtomicReference<T> container;

    public AtomicOnce(T value) {
        container = new AtomicReference<>(value);
    }

    public boolean set(T value) {
        // The first caller to swap out null wins and all later calls return false. A null argument
        // while empty returns true but leaves the holder empty.
        return container.compareAndSet(null, value);
    }

    public T get() {
        return container.get();
    }

    @Override
    public int hashCode() {
        // Hashes the held value, as equals compares it.
        T t = get();
        return t == null ? 0 : t.hashCode();
    }

    @Override
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    public boolean equals(Object o) {
        T t = get();
        return (t == null && o == null) || (o != null && t != null && t.equals(o));
    }

}
