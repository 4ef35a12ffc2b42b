/*
 * Verticle that binds an HTTP server with the given options, handler and port on start, keeps it,
 * and closes it on stop; the deployment succeeds or fails with the listen result.
 */
package mnv.io.bootstrap;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerRequest;

import lombok.extern.slf4j.Slf4j;

/**
 * Verticle that owns the HTTP server.
 */
@Slf4j
public final class HttpServerVerticle extends AbstractVerticle {

    private final HttpServerOptions options;
    private final Handler<HttpServerRequest> requestHandler;
    private final int port;
    private final String contextPath;

    private HttpServer server;

    public HttpServerVerticle(
            HttpServerOptions options,
            Handler<HttpServerRequest> requestHandler,
            int port,
            String contextPath
    ) {
        this.options = options;
        this.requestHandler = requestHandler;
        this.port = port;
        // Null becomes empty, so the isEmpty check in start needs no null guard.
        this.contextPath = contextPath == null ? "" : contextPath;
    }

    @Override
    public void start(Promise<Void> startPromise) {
        vertx.createHttpServer(options)
                .requestHandler(requestHandler)
                .listen(port)
                .onSuccess(httpServer -> {
                    // Stored so stop can close it; stays null if listen failed.
                    server = httpServer;
                    if (contextPath.isEmpty()) {
                        log.info("Server listening on port {} (virtual-thread)", port);
                    } else {
                        log.info("Server listening on port {} (context-path={}, virtual-thread)", port, contextPath);
                    }
                    // Completing only after the bind means the deployment finishes once the port
                    // is actually listening.
                    startPromise.complete();
                })
                .onFailure(startPromise::fail);
    }

    @Override
    public void stop(Promise<Void> stopPromise) {
        // Nothing to close if start never bound a server.
        if (server == null) {
            stopPromise.complete();
            return;
        }
        server.close().onComplete(ar -> {
            // Cleared before the outcome is reported, so a failed close is not retried by a later
            // stop.
            server = null;
            if (ar.succeeded()) {
                stopPromise.complete();
            } else {
                stopPromise.fail(ar.cause());
            }
        });
    }
}
