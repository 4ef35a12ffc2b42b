/*
 * Holds the chosen port with a ServerSocket to force a failed start, then starts the same
 * application on the freed port, checks /ping, stops it and checks that the runner is gone and the
 * port refuses connections. A second test checks that a container that fails to build still closes
 * its Vert.x instance.
 */
package mnv.io.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apps.di.cycle.Chicken;
import apps.start.StartApp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import mnv.io.support.TestApp;
import mnv.io.util.Exceptions;

import org.junit.jupiter.api.Test;

/** Start and stop: an application started with MnVXApplication.run serves HTTP on server.port and stops. */
class ApplicationStartStopTest {

    @Test
    void busyPortStopsTheStartThenTheApplicationServesAndStops() throws IOException {
        // usePort sets the free port as the one the application binds. Holding it open here makes
        // the start fail.
        try (ServerSocket busy = new ServerSocket(TestApp.usePort(TestApp.freePort()))) {
            IllegalStateException failure = assertThrows(IllegalStateException.class, () -> MnVXApplication.run(StartApp.class));
            // The cause summary must name the held port; on failure the raw cause message is
            // shown.
            assertTrue(Exceptions.summary(failure.getCause()).contains("Port " + busy.getLocalPort() + " is in use"),
                    failure.getCause().getMessage());
        }

        // Runs after the try block has closed the socket, so the same port is free again.
        TestApp.start(StartApp.class);
        assertEquals("pong", TestApp.get("/ping").body());

        TestApp.stop();
        assertNull(MnVXApplication.getRunner());
        // Connecting must fail, proving the server let go of the port.
        assertThrows(IOException.class, () -> new Socket("localhost", TestApp.port()).close());
    }

    @Test
    void aContainerThatFailsToBuildClosesItsVertx() {
        // Counts the checker threads first, so Vert.x instances of other tests still running are
        // not blamed on this one.
        long before = blockedThreadCheckers();
        // Building the container for Chicken throws, so run fails before the application is up.
        assertThrows(IllegalStateException.class, () -> MnVXApplication.run(Chicken.class));
        // Closing happens asynchronously: polls up to 100 times at 20 ms, about 2 s, before
        // asserting.
        for (int i = 0; i < 100 && blockedThreadCheckers() > before; i++) {
            TestApp.sleep(20);
        }
        assertTrue(blockedThreadCheckers() <= before, "Vert.x left running");
    }

    /** Each Vert.x instance runs one such thread until it is closed. */
    private static long blockedThreadCheckers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("vertx-blocked-thread-checker")).count();
    }
}
