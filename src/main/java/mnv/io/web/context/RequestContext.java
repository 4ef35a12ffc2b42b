/*
 * Wraps one Vert.x RoutingContext and is stored in that context's data under KEY, so every call to
 * of() during one exchange returns the same instance and shares its attribute map. Request reads
 * (method, path, header, query and path parameters) go straight to the underlying request. Route
 * marker and controller lookups delegate to RouteMetadata, which reads what was attached to the
 * same RoutingContext.
 */
package mnv.io.web.context;

import io.vertx.ext.web.RoutingContext;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

import mnv.io.web.resolver.RouteMetadata;

public final class RequestContext {

    public static final String KEY = "mnvx.requestContext";

    private final RoutingContext routingContext;
    private final Map<String, Object> attributes = new HashMap<>();

    private RequestContext(RoutingContext routingContext) {
        this.routingContext = routingContext;
    }

    /**
     * Returns the instance already stored on ctx if there is one; otherwise it creates one and
     * stores it, so attributes set by an earlier step stay visible to later ones.
     */
    public static RequestContext of(RoutingContext ctx) {
        RequestContext existing = ctx.get(KEY);
        if (existing != null) {
            return existing;
        }
        RequestContext requestContext = new RequestContext(ctx);
        ctx.put(KEY, requestContext);
        return requestContext;
    }

    public String method() {
        return routingContext.request().method().name();
    }

    public String path() {
        return routingContext.request().path();
    }

    public String header(String name) {
        return routingContext.request().getHeader(name);
    }

    public String queryParam(String name) {
        // Vert.x MultiMap.get returns the first value for a repeated name, and null when the name
        // is absent.
        return routingContext.queryParams().get(name);
    }

    public String pathParam(String name) {
        return routingContext.pathParam(name);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    /**
     * The cast is unchecked because of erasure, so a wrong T fails with ClassCastException where
     * the caller assigns the result, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String key) {
        return (T) attributes.get(key);
    }

    public boolean hasMarker(Class<? extends Annotation> markerType) {
        return RouteMetadata.has(routingContext, markerType);
    }

    public Class<?> controllerType() {
        return RouteMetadata.controllerType(routingContext);
    }
}
