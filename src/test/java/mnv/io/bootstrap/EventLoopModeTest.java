/*
 * Starts EventLoopApp twice: first on a port held by a ServerSocket, which must fail with a
 * "Cannot start" summary, then on the freed port. Under the /api context path an item is answered
 * on an event-loop thread and the root redirects to /api/. Paths outside the context path,
 * including a look-alike prefix, answer 404.
 */
package mnv.io.bootstrap;

import static mnv.io.support.TestApp.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apps.eventloop.EventLoopApp;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.http.HttpResponse;

import mnv.io.support.TestApp;
import mnv.io.util.Exceptions;

import org.junit.jupiter.api.Test;

/** Event-loop mode and server.context-path: controllers returning Future served on the event loop under /api. */
class EventLoopModeTest {

    @Test
    void busyPortIsRefusedThenFuturesAreServedUnderTheContextPath() throws IOException {
        try (ServerSocket busy = new ServerSocket(TestApp.usePort(TestApp.freePort()))) {
            IllegalStateException failure = assertThrows(IllegalStateException.class, () -> MnVXApplication.run(EventLoopApp.class));
            // Stricter than a contains check: the summary must begin with this exact text.
            assertTrue(Exceptions.summary(failure.getCause()).startsWith("Cannot start: Port " + busy.getLocalPort() + " is in use"));
        }

        TestApp.start(EventLoopApp.class);
        try {
            JsonObject item = new JsonObject(get("/api/items/3").body());
            assertEquals(3, item.getInteger("id"));
            // The thread name shows the handler ran on an event loop rather than a worker; the
            // body is shown on failure.
            assertTrue(item.getString("thread").startsWith("vert.x-eventloop-thread"), item.encode());

            HttpResponse<String> root = get("/");
            assertEquals(302, root.statusCode());
            // The root redirects to the context path with a trailing slash.
            assertEquals("/api/", root.headers().firstValue("Location").orElseThrow());
            assertEquals(404, get("/items/3").statusCode());
            // /apix shares the text prefix /api but is a different path segment, so it must not
            // match.
            assertEquals(404, get("/apix/items/3").statusCode());
        } finally {
            // Stop in finally so a failed assertion does not leave the port and Vert.x in use for
            // later tests.
            TestApp.stop();
        }
    }
}
