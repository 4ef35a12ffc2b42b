/*
 * Adds a catch-all CORS route to the Router when the loaded settings enable it. For an allowed
 * Origin it sets the allow-origin, optional credentials and Vary headers. Every OPTIONS request is
 * answered here with 204, with the preflight headers added only for allowed origins. Other
 * requests pass on to later routes.
 */
package mnv.io.web.cors;

import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import lombok.extern.slf4j.Slf4j;

/**
 * Registers a global CORS handler.
 */
@Slf4j
public final class CorsRegistrar {

    private CorsRegistrar() {}

    public static void register(Router router) {
        // Loaded once at registration, and the handler lambda reuses this instance for every
        // request.
        CorsSettings settings = CorsSettings.load();
        if (!settings.enabled()) {
            return;
        }

        // A route with no path matches every request. Vert.x tries routes in the order they were
        // added, so this handler runs before routes registered after it.
        router.route().handler(ctx -> apply(settings, ctx));
        log.info("CORS enabled (origins={}, methods={})", settings.allowedOrigins(), settings.allowedMethods());
    }

    private static void apply(CorsSettings settings, RoutingContext ctx) {
        String origin = ctx.request().getHeader("Origin");
        if (origin != null && settings.allowsOrigin(origin)) {
            ctx.response().putHeader("Access-Control-Allow-Origin", settings.resolveAllowOrigin(origin));
            if (settings.allowCredentials()) {
                ctx.response().putHeader("Access-Control-Allow-Credentials", "true");
            }
            // The response depends on the request's Origin header, so caches must key on it.
            ctx.response().putHeader("Vary", "Origin");
        }

        // OPTIONS ends here with 204 even when the origin is missing or not allowed, and
        // ctx.next() is not called for it.
        if (HttpMethod.OPTIONS.equals(ctx.request().method())) {
            if (origin != null && settings.allowsOrigin(origin)) {
                ctx.response()
                        .putHeader("Access-Control-Allow-Methods", settings.allowedMethodsHeader())
                        .putHeader("Access-Control-Allow-Headers", settings.allowedHeadersHeader())
                        .putHeader("Access-Control-Max-Age", String.valueOf(settings.maxAgeSeconds()));
            }
            ctx.response().setStatusCode(204).end();
            return;
        }

        // Only non-OPTIONS requests reach this point.
        ctx.next();
    }
}
