package mnv.io.bootstrap;

import io.vertx.core.Future;
import io.vertx.core.http.HttpServer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import mnv.io.util.PortChecker;

/**
 * Binds the HTTP server and fails fast with a clear message when the port is busy.
 */
@Slf4j
public final class HttpServerStarter {

    /**
     * Shared bound for the deploy and listen waits, so a stuck bind fails startup instead of
     * blocking it forever.
     */
    private static final long LISTEN_TIMEOUT_SECONDS = 30L;

    private HttpServerStarter() {
    }

    /**
     * Waits for the HTTP verticle to deploy.
     *
     * @return deployment ID
     */
    public static String awaitDeploy(Future<String> deployFuture, int port) {
        try {
            return deployFuture.toCompletionStage().toCompletableFuture().get(LISTEN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwrap to the deployment's own failure so the port message describes the real error.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalStateException(PortChecker.bindErrorMessage(port, cause), cause);
        } catch (TimeoutException e) {
            throw new IllegalStateException(
                    "Timed out after " + LISTEN_TIMEOUT_SECONDS + "s while deploying HTTP verticle on port " + port, e);
        } catch (InterruptedException e) {
            // Restore the interrupt flag before turning the interrupt into a startup failure.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while deploying HTTP verticle on port " + port, e);
        }
    }

    /**
     * Probes the port first and stops at once if it looks busy. Otherwise it starts listening and
     * waits up to LISTEN_TIMEOUT_SECONDS for the listen future. Every failure becomes an
     * IllegalStateException that names the port.
     */
    public static HttpServer awaitListen(Supplier<Future<HttpServer>> listen, int port) {
        String probeError = PortChecker.probeBind(port);
        if (probeError != null) {
            String hint = PortChecker.probeBusyMessage(port);
            log.warn("Port {} appears busy before bind ({}). {}", port, probeError, hint);
            throw new IllegalStateException("Cannot start: " + hint + ". Stop the previous instance before restarting.");
        }

        try {
            return listen.get().toCompletionStage().toCompletableFuture().get(LISTEN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwrap so the message reflects the bind error itself.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalStateException(PortChecker.bindErrorMessage(port, cause), cause);
        } catch (TimeoutException e) {
            throw new IllegalStateException(
                    "Timed out after " + LISTEN_TIMEOUT_SECONDS + "s while binding to port " + port, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while binding to port " + port, e);
        }
    }
}
