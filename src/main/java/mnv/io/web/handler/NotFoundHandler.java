/*
 * Registers a final route that catches requests no earlier handler has ended. It runs post-handle
 * interceptors and then writes a JSON 404 body containing the request path, unless the response is
 * already ended.
 */
package mnv.io.web.handler;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import mnv.io.web.interceptor.InterceptorChain;

/**
 * Catch-all 404 handler registered on the router.
 */
public final class NotFoundHandler {

    private NotFoundHandler() {
    }

    public static void register(Router router) {
        // last() puts this route after all other routes, so only requests that reach the end of
        // the route chain get here.
        router.route()
            .last()
            .handler(ctx -> {
                InterceptorChain.invokePostHandle(ctx);
                handle(ctx);
            });
    }

    private static void handle(RoutingContext ctx) {
        // Post-handle interceptors may already have ended the response, and in that case nothing
        // more is written.
        if (ctx.response().ended()) {
            return;
        }
        JsonObject body = new JsonObject()
            .put("error", "Not Found")
            .put("status", 404)
            .put("path", ctx.request().path());
        ctx.response()
            .setStatusCode(404)
            .putHeader("Content-Type", "application/json")
            .end(body.encode());
    }
}
