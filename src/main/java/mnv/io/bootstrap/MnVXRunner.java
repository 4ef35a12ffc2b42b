/*
 * Starts the framework on a given Vert.x and context by registering event bus handlers, deploying
 * verticles, then starting the HTTP server bootstrap, and stops them in reverse order before
 * closing Vert.x. A failed start runs stop and rethrows, so stop also runs after a partial start.
 */
package mnv.io.bootstrap;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import mnv.io.context.ApplicationContext;
import mnv.io.eventbus.EventBusRegistrar;
import mnv.io.util.Exceptions;
import mnv.io.verticle.VerticleDeployer;

/**
 * Orchestrates framework lifecycle: event bus, verticles, and HTTP server bootstrap.
 */
@Slf4j
public final class MnVXRunner {

    @Getter
    private final Vertx vertx;

    @Getter
    private final ApplicationContext context;

    /**
     * Null until start creates it and again after stop, which is how stop skips a server that
     * never started.
     */
    private MnVXServerBootstrap serverBootstrap;
    private final EventBusRegistrar eventBusRegistrar = new EventBusRegistrar();
    private final VerticleDeployer verticleDeployer = new VerticleDeployer();

    private static final long CLOSE_TIMEOUT_SECONDS = 15;

    public MnVXRunner(Vertx vertx, ApplicationContext context) {
        this.vertx = vertx;
        this.context = context;
    }

    public void start() {
        try {
            eventBusRegistrar.register(context, vertx);
            verticleDeployer.deploy(context, vertx);
            serverBootstrap = new MnVXServerBootstrap(vertx, context);
            serverBootstrap.start();
            log.info("MnVXRunner started");
        } catch (RuntimeException e) {
            log.error("MnVXRunner failed to start: {}", Exceptions.summary(e), Exceptions.unwrap(e));
            // Runs stop so the steps that already ran are shut down before the error reaches the
            // caller.
            stop();
            throw e;
        }
    }

    public void stop() {
        if (serverBootstrap != null) {
            serverBootstrap.stop();
            serverBootstrap = null;
        }

        verticleDeployer.undeploy(vertx);
        eventBusRegistrar.unregister(vertx);

        // Waits at most 15 seconds; a timeout or failed close is only logged, so stop does not
        // throw from here.
        awaitClose(vertx.close(), "Vertx");
        log.info("MnVXRunner stopped");
    }

    private void awaitClose(Future<Void> closeFuture, String name) {
        try {
            closeFuture.toCompletionStage().toCompletableFuture()
                    .get(CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.warn("{} close incomplete: {}", name, e.getMessage());
        }
    }
}
