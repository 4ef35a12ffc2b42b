package mnv.io.web.resolver;

import io.vertx.ext.web.RoutingContext;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reads controller and handler metadata stored in per-route context values.
 *
 * <p>{@link #attach(RoutingContext, HandlerMappingMetadata)} stores metadata in the Vert.x
 * {@link RoutingContext}. When a context has no stored value, the helpers fall back to the registry
 * installed with {@link #installRegistry(HandlerMappingRegistry)}.</p>
 */
public final class RouteMetadata {

    /** Context key for the effective marker list published by {@link #attach}. */
    public static final String MARKERS_KEY = "mnvx.route.markers";

    /** Context key for resolved {@code produces} MIME types. */
    public static final String PRODUCES_KEY = "mnvx.route.produces";

    /** Context key for the controller {@link Class}. */
    public static final String CONTROLLER_KEY = "mnvx.route.controller";

    /**
     * Starts with an empty registry so lookups made before installRegistry return empty results.
     * It is volatile so a registry installed on one thread is seen by request threads.
     */
    private static volatile HandlerMappingRegistry registry = new HandlerMappingRegistry(List.of());

    private RouteMetadata() {
    }

    /** Installs the metadata index used when a route has no published context value yet. */
    public static void installRegistry(HandlerMappingRegistry mappingRegistry) {
        registry = mappingRegistry;
    }

    /** Publishes resolved metadata for the given request. */
    public static void attach(RoutingContext ctx, HandlerMappingMetadata metadata) {
        // Values stored here are read before the registry. The registry is consulted only when a
        // key is absent from the context.
        ctx.put(MARKERS_KEY, metadata.markers());
        ctx.put(PRODUCES_KEY, metadata.produces());
        ctx.put(CONTROLLER_KEY, metadata.controllerType());
    }

    public static Class<?> controllerType(RoutingContext ctx) {
        Class<?> cached = ctx.get(CONTROLLER_KEY);
        if (cached != null) {
            return cached;
        }
        return registry.lookup(ctx)
                .map(HandlerMappingMetadata::controllerType)
                .orElse(null);
    }

    public static String[] produces(RoutingContext ctx) {
        String[] cached = ctx.get(PRODUCES_KEY);
        if (cached != null) {
            return cached;
        }
        return registry.lookup(ctx)
                .map(HandlerMappingMetadata::produces)
                .orElse(new String[0]);
    }

    /**
     * Falls back to application/json when nothing is declared or the first entry is blank. Only
     * the first entry is used and its parameters are dropped, so "text/plain; charset=UTF-8" gives
     * "text/plain".
     */
    public static String defaultContentType(RoutingContext ctx) {
        String[] produces = produces(ctx);
        if (produces.length == 0 || produces[0] == null || produces[0].isBlank()) {
            return "application/json";
        }
        int semi = produces[0].indexOf(';');
        return (semi >= 0 ? produces[0].substring(0, semi) : produces[0]).trim();
    }

    public static List<HandlerMarkerInfo> markers(RoutingContext ctx) {
        List<HandlerMarkerInfo> cached = ctx.get(MARKERS_KEY);
        if (cached != null) {
            return cached;
        }
        return registry.lookup(ctx)
                .map(HandlerMappingMetadata::markers)
                .orElse(List.of());
    }

    /**
     * Markers are matched by the annotation's fully qualified class name.
     */
    public static boolean has(RoutingContext ctx, Class<? extends Annotation> markerType) {
        return has(ctx, markerType.getName());
    }

    public static boolean has(RoutingContext ctx, String markerFqn) {
        return markerTypes(ctx).contains(markerFqn);
    }

    /**
     * Builds a new unmodifiable set on every call.
     */
    public static Set<String> markerTypes(RoutingContext ctx) {
        return markers(ctx).stream()
                .map(HandlerMarkerInfo::type)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Uses only the first marker of the given type. Returns an empty map when no such marker
     * exists.
     */
    public static Map<String, Object> attributes(RoutingContext ctx, Class<? extends Annotation> markerType) {
        return markers(ctx).stream()
                .filter(marker -> marker.type().equals(markerType.getName()))
                .findFirst()
                .map(HandlerMarkerInfo::attributes)
                .orElse(Map.of());
    }
}
