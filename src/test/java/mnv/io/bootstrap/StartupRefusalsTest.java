/*
 * Builds runners by hand to check two things. Some declarations make start throw
 * BeanCreationException with a telling message. A switched-off event bus and switched-off
 * verticles leave no publisher bean, deploy nothing and answer no request. Configuration is loaded
 * for an anchor class before the runners are built, so the settings beside that class decide what
 * is enabled.
 */
package mnv.io.bootstrap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apps.quiet.QuietParts;
import apps.refused.socket.UnmappedSocket;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.EventBus;

import java.util.concurrent.CompletionException;

import mnv.io.config.ConfigLoader;
import mnv.io.context.ApplicationContext;
import mnv.io.eventbus.EventBusPublisher;
import mnv.io.exception.BeanCreationException;
import mnv.io.exception.NoSuchBeanException;
import mnv.io.support.TestApp;

import org.junit.jupiter.api.Test;

/** Declarations the runner refuses at start, and the parts that configuration switches off. */
class StartupRefusalsTest {

    /** As MnVXApplication.run joins the container and the runner. */
    private static MnVXRunner runner(String basePackage) {
        // Each call makes a new Vert.x instance.
        Vertx vertx = Vertx.vertx();
        ApplicationContext context = new ApplicationContext(basePackage);
        // Vert.x and its event bus are registered before refresh so that beans built during
        // refresh can be given them.
        context.registerSingleton("vertx", vertx, Vertx.class);
        context.registerSingleton("eventBus", vertx.eventBus(), EventBus.class);
        context.refresh();
        return new MnVXRunner(vertx, context);
    }

    private static void assertRefused(String basePackage, String reason) {
        // The refusal must come from start, not from building the runner; the full message is
        // shown on failure.
        BeanCreationException refused = assertThrows(BeanCreationException.class, () -> runner(basePackage).start());
        assertTrue(refused.getMessage().contains(reason), refused.getMessage());
    }

    @Test
    void invalidDeclarationsStopTheStart() {
        // No application.yml beside this anchor: every setting takes its default.
        ConfigLoader.load(null, StartupRefusalsTest.class);
        // The address "orders" is reported with the mnvx.app. prefix.
        assertRefused("apps.refused.address", "Duplicate Event Bus address 'mnvx.app.orders'");
        assertRefused("apps.refused.signature", "parameter int is not supported");
        assertRefused("apps.refused.verticle", "does not implement Verticle");
        assertRefused("apps.refused.instances", "instances > 1");
        // /twin/ and /twin are reported as the same route.
        assertRefused("apps.refused.route", "Duplicate HTTP route GET /twin");

        // Switches the anchor before the socket case, so the settings beside UnmappedSocket apply
        // to it.
        ConfigLoader.load(null, UnmappedSocket.class);
        assertRefused("apps.refused.socket", "must declare @WebSocketMapping");
    }

    @Test
    void switchedOffEventBusAndVerticlesLeaveTheirBeansOut() {
        // A fresh port so the HTTP server this runner starts cannot clash with another one.
        TestApp.usePort(TestApp.freePort());
        // The settings beside QuietParts are the ones that switch the event bus and verticles off.
        ConfigLoader.load(null, QuietParts.class);
        MnVXRunner runner = runner("apps.quiet");
        runner.start();
        try {
            // No publisher bean exists once the event bus is off.
            assertThrows(NoSuchBeanException.class, () -> runner.getContext().getBean(EventBusPublisher.class));
            assertFalse(QuietParts.STARTED.get());
            // Sent to the quiet consumer's prefixed address. With no consumer registered the
            // request fails, and join surfaces that failure as CompletionException.
            Future<?> unheard = runner.getVertx().eventBus().request("mnvx.app.quiet", null);
            assertThrows(CompletionException.class, () -> unheard.toCompletionStage().toCompletableFuture().join());
        } finally {
            // Stop in finally so the server and Vert.x close even when an assertion fails.
            runner.stop();
        }
    }
}
