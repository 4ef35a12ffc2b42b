package mnv.io.web.cors;

import io.vertx.core.json.JsonArray;

import java.util.ArrayList;
import java.util.List;

import mnv.io.config.ConfigLoader;

/**
 * CORS settings read from the {@code cors.*} configuration keys; off by default.
 */
record CorsSettings(
        boolean enabled,
        List<String> allowedOrigins,
        List<String> allowedMethods,
        List<String> allowedHeaders,
        boolean allowCredentials,
        int maxAgeSeconds) {

    static CorsSettings load() {
        return new CorsSettings(
                ConfigLoader.getBoolean("cors.enabled", false),
                readList("cors.allowed-origins", List.of("*")),
                readList("cors.allowed-methods", List.of("GET", "POST", "PUT", "DELETE", "PATCH", "OPTIONS")),
                readList("cors.allowed-headers", List.of("Content-Type", "Authorization")),
                ConfigLoader.getBoolean("cors.allow-credentials", false),
                ConfigLoader.getInt("cors.max-age-seconds", 3600));
    }

    boolean allowsOrigin(String origin) {
        return allowedOrigins.contains("*") || allowedOrigins.contains(origin);
    }

    /**
     * A wildcard is answered with "*" unless credentials are allowed, which browsers only accept
     * with the caller's own origin.
     */
    String resolveAllowOrigin(String origin) {
        return allowedOrigins.contains("*") && !allowCredentials ? "*" : origin;
    }

    String allowedMethodsHeader() {
        return String.join(", ", allowedMethods);
    }

    String allowedHeadersHeader() {
        return String.join(", ", allowedHeaders);
    }

    /**
     * Accepts a YAML list or a comma-separated string; blank items are dropped.
     */
    private static List<String> readList(String key, List<String> defaultValue) {
        Object value = ConfigLoader.get(key);
        if (value == null) {
            return defaultValue;
        }
        Iterable<?> items = value instanceof JsonArray array ? array : List.of(String.valueOf(value).split(","));
        List<String> out = new ArrayList<>();
        for (Object item : items) {
            if (item != null && !String.valueOf(item).isBlank()) {
                out.add(String.valueOf(item).trim());
            }
        }
        return out.isEmpty() ? defaultValue : List.copyOf(out);
    }
}
