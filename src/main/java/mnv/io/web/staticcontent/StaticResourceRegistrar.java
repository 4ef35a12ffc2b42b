/*
 * Mounts classpath static-file handlers on a catch-all route when static serving is enabled in
 * configuration. Each configured location gets its own StaticHandler, with the configured welcome
 * file and cache age.
 */
package mnv.io.web.staticcontent;

import io.vertx.ext.web.Route;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.StaticHandler;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import mnv.io.config.ContextPathResolver;

/**
 * Serves packaged static files from the classpath on all paths not handled by earlier routes.
 */
@Slf4j
public final class StaticResourceRegistrar {

    private StaticResourceRegistrar() {
    }

    /**
     * When static serving is disabled, no catch-all route is added. Vert.x matches routes in the
     * order they are registered, so this call must come after the application routes or it would
     * shadow them.
     */
    public static void register(Router router) {
        if (!StaticResourceSettings.enabled()) {
            return;
        }

        List<String> locations = StaticResourceSettings.locations();
        String welcomeFile = StaticResourceSettings.welcomeFile();
        int cacheSeconds = StaticResourceSettings.cacheSeconds();

        // Catch-all route for paths not handled by earlier routes
        Route route = router.route("/*");
        // Locations are attached in reverse: with static then public, the public handler is added
        // to the route first.
        for (int i = locations.size() - 1; i >= 0; i--) {
            String webRoot = normalizeClasspathLocation(locations.get(i));
            // A cache-seconds value of zero or less turns caching off and clamps the max age to 0.
            StaticHandler handler = StaticHandler.create(webRoot)
                    .setIndexPage(welcomeFile)
                    .setCachingEnabled(cacheSeconds > 0)
                    .setMaxAgeSeconds(Math.max(cacheSeconds, 0));
            route.handler(handler);
        }

        log.info("Static resources enabled at {}/ (locations={}, welcome-file={})",
                ContextPathResolver.toAbsolutePath("/"),
                locations,
                welcomeFile);
    }

    /**
     * Strips a classpath: prefix and any leading slashes, so classpath:/public becomes public. An
     * empty result falls back to static.
     */
    private static String normalizeClasspathLocation(String location) {
        String normalized = location.trim();
        if (normalized.startsWith("classpath:")) {
            normalized = normalized.substring("classpath:".length());
        }
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        return normalized.isEmpty() ? "static" : normalized;
    }
}
