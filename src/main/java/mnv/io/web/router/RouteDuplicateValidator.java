/*
 * Fails with BeanCreationException when two routes collide. Only routes with no params, headers or
 * consumes conditions are compared; a route with any of these is skipped.
 */
package mnv.io.web.router;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mnv.io.exception.BeanCreationException;
import mnv.io.util.PathUtils;
import mnv.io.web.resolver.HandlerMappingMetadata;

/** Rejects two unconditional routes that map the same HTTP method and normalized path. */
public final class RouteDuplicateValidator {

    private RouteDuplicateValidator() {
    }

    /**
     * The key is the method, a space, then the normalized path, such as GET /users. putIfAbsent
     * keeps the first descriptor, so the message names the earlier route first. Produces is not
     * checked, so two routes that differ only in produces still clash.
     */
    public static void assertUnique(List<RouteDefinition> routes) {
        Map<String, String> seen = new LinkedHashMap<>();
        for (RouteDefinition route : routes) {
            HandlerMappingMetadata meta = route.metadata();
            if (!isUnconditional(meta)) {
                continue;
            }
            String key = meta.httpMethod() + " " + PathUtils.normalize(meta.path());
            String descriptor = describe(meta);
            String existing = seen.putIfAbsent(key, descriptor);
            if (existing != null) {
                throw new BeanCreationException("Duplicate HTTP route " + key + ": " + existing + " and " + descriptor);
            }
        }
    }

    private static boolean isUnconditional(HandlerMappingMetadata meta) {
        return isEmpty(meta.params())
                && isEmpty(meta.headers())
                && isEmpty(meta.consumes());
    }

    private static boolean isEmpty(String[] values) {
        return values == null || values.length == 0;
    }

    private static String describe(HandlerMappingMetadata meta) {
        return meta.controllerType().getSimpleName() + "#" + meta.handlerMethod().getName();
    }
}
