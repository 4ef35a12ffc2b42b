/*
 * Per-handshake state that interceptors see during a WebSocket upgrade. It exposes the request
 * path, headers, query parameters and the route's handler markers. Interceptors can store
 * attributes here, which applyAttributesTo later copies onto the opened session. Calling reject
 * records a status and body, which the caller reads through rejectStatusOr and rejectBodyOr with
 * its own defaults.
 */
package mnv.io.websocket.interceptor;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mnv.io.config.ContextPathResolver;
import mnv.io.web.resolver.HandlerMarkerInfo;
import mnv.io.websocket.session.WsSession;

public final class WsHandshakeContext {

    private final RoutingContext routingContext;
    private final String routePath;
    private final List<HandlerMarkerInfo> markers;
    /**
     * ConcurrentHashMap rejects null keys and values, which is why setAttribute ignores them.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private int rejectStatus;
    private JsonObject rejectBody;

    private WsHandshakeContext(RoutingContext routingContext, String routePath, List<HandlerMarkerInfo> markers) {
        this.routingContext = routingContext;
        this.routePath = routePath;
        this.markers = markers;
    }

    public static WsHandshakeContext of(RoutingContext ctx, String routePath, List<HandlerMarkerInfo> markers) {
        // Keeps an immutable snapshot of the markers; List.copyOf throws NullPointerException on a
        // null list or null element.
        return new WsHandshakeContext(ctx, routePath, List.copyOf(markers));
    }

    public String path() {
        return routePath;
    }

    public String requestPath() {
        // Falls back to the raw request path when no normalized path is available, then removes
        // the configured context path.
        String raw = routingContext.normalizedPath();
        if (raw == null || raw.isBlank()) {
            raw = routingContext.request().path();
        }
        return ContextPathResolver.stripFromRequest(raw);
    }

    public String header(String name) {
        return routingContext.request().getHeader(name);
    }

    public String queryParam(String name) {
        return routingContext.request().getParam(name);
    }

    public boolean hasMarker(Class<?> markerType) {
        String key = markerType.getName();
        // Matches on the fully qualified class name stored in each marker's type.
        return markers.stream().anyMatch(m -> key.equals(m.type()));
    }

    public void setAttribute(String key, Object value) {
        // A null key or value is dropped silently rather than throwing.
        if (key != null && value != null) {
            attributes.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String key) {
        // Unchecked cast, so a wrong T fails with ClassCastException at the caller's assignment.
        return (T) attributes.get(key);
    }

    /** Copies handshake attributes onto the channel session (use in {@link mnv.io.websocket.interceptor.WsChannelInterceptor#afterOpen}). */
    public void applyAttributesTo(WsSession session) {
        attributes.forEach(session::put);
    }

    public void reject(int status, JsonObject body) {
        this.rejectStatus = status;
        this.rejectBody = body;
    }

    public int rejectStatusOr(int defaultStatus) {
        // Zero or negative means reject was never called with a usable status. After reject(403,
        // body), rejectStatusOr(400) gives 403; without it, 400.
        return rejectStatus > 0 ? rejectStatus : defaultStatus;
    }

    public JsonObject rejectBodyOr(JsonObject defaultBody) {
        // A reject call with a null body still falls back to the default body.
        return rejectBody != null ? rejectBody : defaultBody;
    }

    RoutingContext routingContext() {
        return routingContext;
    }
}
