/*
 * Serves stored files over HTTP GET and HEAD under the configured serve path when file storage is
 * enabled. register creates the storage directory up front and installs a wildcard route. Each
 * request is mapped to a path below the storage root, and a request that does not resolve to an
 * existing regular file falls through to the next handler. GET streams the file with sendFile,
 * while HEAD sends the same headers with no body.
 */
package mnv.io.file;

import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import mnv.io.config.ContextPathResolver;

@Slf4j
public final class FileServeRegistrar {

    private FileServeRegistrar() {
    }

    public static void register(final Router router) {
        if (!FileStorageSettings.enabled()) {
            return;
        }
        FileStorageSettings.ensureReady();
        final String servePath = FileStorageSettings.servePath();
        final String routePattern = servePath.endsWith("/")
                ? servePath + "*"
                : servePath + "/*";
        router.get(routePattern).handler(FileServeRegistrar::serveGet);
        router.head(routePattern).handler(FileServeRegistrar::serveHead);
        log.info("File serving enabled: GET {}/{{name}} from {}",
                ContextPathResolver.toAbsolutePath(servePath),
                FileStorageSettings.storageRoot());
    }

    private static void serveGet(final RoutingContext ctx) {
        serve(ctx, true);
    }

    private static void serveHead(final RoutingContext ctx) {
        serve(ctx, false);
    }

    private static void serve(final RoutingContext ctx, final boolean sendBody) {
        final Path file = resolveRequestedFile(ctx);
        // Misses call ctx.next(), so a later route or the router's 404 handling answers.
        if (file == null) {
            ctx.next();
            return;
        }
        final String contentType = probeContentType(file);
        final int cacheSeconds = FileStorageSettings.cacheSeconds();
        // Every served file gets nosniff and a sandboxing Content-Security-Policy, so the browser
        // neither reinterprets the type nor runs scripts from uploaded content.
        final var response = ctx.response()
                .setStatusCode(200)
                .putHeader("Content-Type", contentType)
                .putHeader("X-Content-Type-Options", "nosniff")
                .putHeader("Content-Security-Policy", "sandbox; default-src 'none'; img-src 'self' data:; style-src 'unsafe-inline'; media-src 'self'");
        if (cacheSeconds > 0) {
            response.putHeader("Cache-Control", "public, max-age=" + cacheSeconds);
        }
        if (sendBody) {
            response.sendFile(file.toString());
        } else {
            response.end();
        }
    }

    private static Path resolveRequestedFile(final RoutingContext ctx) {
        final String servePath = FileStorageSettings.servePath();
        final String requestPath = routerRelativePath(ctx);
        // The comparison uses the path with the context path removed, so a context-prefixed
        // request matches the bare serve path.
        if (!requestPath.startsWith(servePath)) {
            log.debug("File serve skip: path {} does not start with {}", requestPath, servePath);
            return null;
        }
        String relative = requestPath.substring(servePath.length());
        // Leading slashes are dropped so that resolve treats the rest as relative; for example
        // /files/a.png with serve path /files leaves a.png.
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        // A request for the directory itself, or any ".." path segment, is refused before the file
        // system is touched.
        if (relative.isBlank() || List.of(relative.split("[/\\\\]")).contains("..")) {
            return null;
        }
        final Path base = FileStorageSettings.storageRoot();
        // normalize plus the startsWith check is a second guard after the .. segment test and
        // keeps the result inside the storage root.
        final Path resolved = base.resolve(relative).normalize();
        if (!resolved.startsWith(base)) {
            log.debug("File serve skip: path traversal blocked for {}", relative);
            return null;
        }
        if (!Files.isRegularFile(resolved)) {
            log.debug("File serve miss: {} not found under {}", relative, base);
            return null;
        }
        return resolved;
    }

    private static String routerRelativePath(final RoutingContext ctx) {
        // normalizedPath is preferred, and the raw request path is used when it is null or blank.
        String raw = ctx.normalizedPath();
        if (raw == null || raw.isBlank()) {
            raw = ctx.request().path();
        }
        return ContextPathResolver.stripFromRequest(raw);
    }

    private static String probeContentType(final Path file) {
        try {
            // probeContentType may return null or throw, and both cases fall back to
            // application/octet-stream.
            final String type = Files.probeContentType(file);
            return type != null ? type : "application/octet-stream";
        } catch (final Exception e) {
            return "application/octet-stream";
        }
    }
}
