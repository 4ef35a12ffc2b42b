/*
 * Orders routes in place: fewest path parameters first, then more segments first, then by path
 * text. As a result, a literal /users/me precedes /users/:id.
 */
package mnv.io.web.router;

import java.util.Comparator;
import java.util.List;

import mnv.io.util.PathUtils;

/** Sorts route definitions so literal paths match before parameterized siblings such as {@code /:id}. */
public final class RouteOrdering {

    private RouteOrdering() {
    }

    /**
     * The segment count is negated so deeper paths win ties: /a/b/c comes before /a/b when neither
     * has parameters. The list must be mutable.
     */
    public static void sortBySpecificity(List<RouteDefinition> routes) {
        routes.sort(Comparator
                .comparingInt((RouteDefinition route) -> countPathParams(route.path()))
                .thenComparingInt(route -> -segmentCount(route.path()))
                .thenComparing(RouteDefinition::path));
    }

    /**
     * Segments are counted after conversion to the Vert.x pattern, so any segment that becomes
     * :name there counts as a parameter.
     */
    static int countPathParams(String path) {
        int count = 0;
        for (String segment : PathUtils.toVertxRoutePattern(path).split("/")) {
            if (!segment.isEmpty() && segment.startsWith(":")) {
                count++;
            }
        }
        return count;
    }

    static int segmentCount(String path) {
        int count = 0;
        for (String segment : PathUtils.normalize(path).split("/")) {
            if (!segment.isEmpty()) {
                count++;
            }
        }
        return count;
    }
}
