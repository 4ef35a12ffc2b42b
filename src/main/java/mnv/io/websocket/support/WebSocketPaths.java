package mnv.io.websocket.support;

import io.vertx.ext.web.RoutingContext;

import mnv.io.config.ConfigLoader;
import mnv.io.config.ContextPathResolver;
import mnv.io.util.PathUtils;

/**
 * WebSocket paths: the one place for the {@code websocket.path} setting, normalization and handshake.
 */
public final class WebSocketPaths {

    private WebSocketPaths() {
    }

    /** WebSocket handshake ({@code Upgrade} and under {@code websocket.path}). */
    public static boolean isHandshake(RoutingContext ctx) {
        // Disabled unless websocket.enabled is set, so by default no request counts as a
        // handshake.
        if (!ConfigLoader.getBoolean("websocket.enabled", false)) {
            return false;
        }
        if (!ctx.request().headers().contains("Upgrade")) {
            return false;
        }
        return matchesConfiguredRoot(requestPath(ctx));
    }

    /** Path (after the context path) under the {@code websocket.path} root. */
    public static boolean matchesConfiguredRoot(String path) {
        String wsRoot = normalizeRoot(ConfigLoader.getString("websocket.path", "/ws"));
        // The trailing slash keeps "/ws" from matching "/wsx" while still accepting "/ws/chat".
        return path.equals(wsRoot) || path.startsWith(wsRoot + "/");
    }

    /** Request path (normalized when available), without the context path. */
    public static String requestPath(RoutingContext ctx) {
        // Falls back to the raw request path when no normalized path is available.
        String raw = ctx.normalizedPath();
        if (raw == null || raw.isBlank()) {
            raw = ctx.request().path();
        }
        return ContextPathResolver.stripFromRequest(raw);
    }

    /** Global WebSocket prefix from the configuration ({@code /ws}, {@code /app/ws}…). */
    public static String normalizeRoot(String configured) {
        return PathUtils.normalize(
                configured != null && !configured.isBlank() ? configured : "/ws");
    }

    /**
     * Prefixes a WebSocket mapping path when {@code websocket.path} is set.
     * Without a global prefix the path is unchanged.
     */
    public static String normalizeMapping(String mappingPath) {
        // Default is empty here, not "/ws": with no configured root, mappings stay unprefixed.
        String configured = ConfigLoader.getString("websocket.path", "");
        String mapping = PathUtils.normalize(mappingPath);
        if (configured == null || configured.isBlank()) {
            return mapping;
        }
        String root = normalizeRoot(configured);
        // Already under the root, so it is returned as is; "/ws/chat" is not doubled into
        // "/ws/ws/chat".
        if (mapping.equals(root) || mapping.startsWith(root + "/")) {
            return mapping;
        }
        return PathUtils.normalize(PathUtils.join(root, mapping));
    }
}
