/*
 * Lazily creates one process-wide ThreadPoolExecutor sized to the processor count. get publishes
 * it through an AtomicReference compare-and-set, so concurrent first callers all receive the same
 * instance.
 */
package app.kit;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class MainThreadPoolExecutor {
    private MainThreadPoolExecutor() {
        // static access only
    }


    private static final AtomicReference<ThreadPoolExecutor> INSTANCE = new AtomicReference<>(null);

    private static final int DEFAULT_THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();


    public static ThreadPoolExecutor get() {
        ThreadPoolExecutor e;

        e = INSTANCE.get();
        if (e != null) {
            return e;
        }

        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past the processor count and extra tasks wait in the queue. The 10-second keep-alive
        // only affects threads above the core size.
        e = new ThreadPoolExecutor(
                DEFAULT_THREAD_POOL_SIZE,
                DEFAULT_THREAD_POOL_SIZE,
                10_000,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>()
        );
        // If another thread installed its executor first, that executor is returned and the one
        // built here is dropped.
        if (!INSTANCE.compareAndSet(null, e)) {
            e = INSTANCE.get();
        }

        return e;
    }
}
