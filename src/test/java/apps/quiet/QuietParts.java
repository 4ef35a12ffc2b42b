/*
 * Holds one consumer and one verticle for a configuration that switches the event bus and
 * verticles off. StartupRefusalsTest checks that STARTED stays false and that a request to
 * mnvx.app.quiet gets no answer.
 */
package apps.quiet;

import io.vertx.core.AbstractVerticle;

import java.util.concurrent.atomic.AtomicBoolean;

import mnv.io.annotation.EventConsumer;
import mnv.io.annotation.EventHandler;
import mnv.io.annotation.MnVXVerticle;

/** With the event bus and verticles switched off, none of these may run. */
public final class QuietParts {

    /**
     * Only Worker.start sets this, so false after a run means the verticle was never deployed.
     */
    public static final AtomicBoolean STARTED = new AtomicBoolean();

    private QuietParts() {
    }

    @EventConsumer
    public static class Consumer {
        @EventHandler(address = "quiet")
        public String handle() {
            return "heard";
        }
    }

    @MnVXVerticle
    public static class Worker extends AbstractVerticle {
        @Override
        public void start() {
            STARTED.set(true);
        }
    }
}
