/*
 * Blocks a caller until shutdown is requested, using a one-count latch that the first request
 * releases and a flag that records it.
 */
package mnv.io.bootstrap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Coordinates foreground JVM shutdown until exit is requested (OS signal or {@link MnVXApplication#shutdown()}).
 */
public final class ApplicationLifecycle {

    private static final CountDownLatch SHUTDOWN_LATCH = new CountDownLatch(1);
    private static final AtomicBoolean SHUTDOWN_REQUESTED = new AtomicBoolean(false);

    private ApplicationLifecycle() {
    }

    public static void awaitShutdown() {
        try {
            SHUTDOWN_LATCH.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and restores the flag, so callers can return
            // without any shutdown request.
            Thread.currentThread().interrupt();
        }
    }

    public static void requestShutdown() {
        // Only the first call releases the latch; later calls return at once.
        if (!SHUTDOWN_REQUESTED.compareAndSet(false, true)) {
            return;
        }
        SHUTDOWN_LATCH.countDown();
    }

    public static boolean isShutdownRequested() {
        return SHUTDOWN_REQUESTED.get();
    }
}
