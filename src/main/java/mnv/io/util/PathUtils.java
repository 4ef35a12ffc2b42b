package mnv.io.util;

/**
 * URL path helpers shared by routing, context path and file serving.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /**
     * Trims, turns backslashes into slashes, collapses repeated slashes, adds a leading slash and
     * drops a trailing one: " api//users/ " becomes "/api/users". Null or blank gives "", and "/"
     * stays "/".
     */
    public static String normalize(String path) {
        if (path == null || path.isBlank()) {
            return "";
        }
        String normalized = ("/" + path.trim().replace('\\', '/')).replaceAll("/{2,}", "/");
        if (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Joins two path parts with one slash; two empty parts give "/".
     */
    public static String join(String base, String sub) {
        return normalize((base == null ? "" : base) + "/" + (sub == null ? "" : sub));
    }

    /**
     * Turns "{id}" segments into Vert.x ":id" parameters: "/users/{id}" becomes "/users/:id".
     */
    public static String toVertxRoutePattern(String path) {
        String normalized = normalize(path);
        return normalized.isEmpty() ? "/" : normalized.replaceAll("\\{([^/}]+)}", ":$1");
    }

    /**
     * @return the first value that is not null or blank, or "" when none is
     */
    public static String firstNonBlank(String... values) {
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.isBlank()) {
                    return value;
                }
            }
        }
        return "";
    }
}
