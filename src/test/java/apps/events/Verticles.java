/*
 * Two verticles log their start and stop into one shared list. A test can read the order, Cache at
 * order 1 and Indexer at order 2, and whether each start ran on a worker thread.
 */
package apps.events;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mnv.io.annotation.MnVXVerticle;

/** Verticles deployed by order at start, undeployed in reverse at stop. */
public final class Verticles {

    /**
     * Copy-on-write so that starts and stops running on different threads can add safely.
     */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    private Verticles() {
    }

    @MnVXVerticle(order = 2, worker = true)
    public static class Indexer extends AbstractVerticle {

        @Override
        public void start() {
            // The annotation asks for a worker, so a test compares this flag against it.
            EVENTS.add("start indexer worker=" + Context.isOnWorkerThread());
        }

        @Override
        public void stop() {
            EVENTS.add("stop indexer");
        }
    }

    @MnVXVerticle(order = 1)
    public static class Cache extends AbstractVerticle {

        @Override
        public void start() {
            EVENTS.add("start cache worker=" + Context.isOnWorkerThread());
        }

        @Override
        public void stop() {
            EVENTS.add("stop cache");
        }
    }
}
