/*
 * Reads static serving options through ConfigLoader. The defaults are disabled, locations static
 * and public, welcome file index.html, and a 3600-second cache.
 */
package mnv.io.web.staticcontent;

import io.vertx.core.json.JsonArray;

import java.util.ArrayList;
import java.util.List;

import mnv.io.config.ConfigLoader;

/** Static-file serving settings read from the {@code static.*} configuration keys. */
final class StaticResourceSettings {

    private static final List<String> DEFAULT_LOCATIONS = List.of("static", "public");

    private StaticResourceSettings() {
    }

    static boolean enabled() {
        return ConfigLoader.getBoolean("static.enabled", false);
    }

    static List<String> locations() {
        return readStringList("static.locations", DEFAULT_LOCATIONS);
    }

    static String welcomeFile() {
        return ConfigLoader.getString("static.welcome-file", "index.html");
    }

    static int cacheSeconds() {
        return ConfigLoader.getInt("static.cache-seconds", 3600);
    }

    /**
     * Only a JsonArray value is used; any other type, including a single string, falls back to the
     * default. Null and blank items are dropped, and other items are kept in their string form. An
     * array left empty also gives the default, and the list returned is immutable.
     */
    private static List<String> readStringList(String key, List<String> defaultValue) {
        Object value = ConfigLoader.get(key);
        if (value instanceof JsonArray array) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                Object item = array.getValue(i);
                if (item != null && !String.valueOf(item).isBlank()) {
                    items.add(String.valueOf(item));
                }
            }
            return items.isEmpty() ? defaultValue : List.copyOf(items);
        }
        return defaultValue;
    }
}
