/*
 * Chooses which framework packages are scanned besides the application's base package, based on
 * configuration flags, and returns them as an unmodifiable list.
 */
package mnv.io.context;

import java.util.ArrayList;
import java.util.List;

import mnv.io.config.ConfigLoader;
import mnv.io.eventbus.EventBusSettings;
import mnv.io.file.FileStorageSettings;
import mnv.io.websocket.config.WebSocketSettings;

final class FrameworkBeanPackages {

    private FrameworkBeanPackages() {
    }

    static List<String> resolve(String appBasePackage) {
        // Any base package starting with mnv.io gets no extra packages.
        if (appBasePackage.startsWith("mnv.io")) {
            return List.of();
        }
        var packages = new ArrayList<String>();
        if (EventBusSettings.enabled()) {
            packages.add("mnv.io.eventbus");
        }
        // The interceptor package is always added; the others depend on flags, with datasource off
        // by default.
        packages.add("mnv.io.web.interceptor");
        if (ConfigLoader.getBoolean("datasource.enabled", false)) {
            packages.add("mnv.io.data.client");
        }
        if (WebSocketSettings.enabled()) {
            packages.add("mnv.io.websocket.session");
            packages.add("mnv.io.websocket.metrics");
        }
        if (FileStorageSettings.enabled()) {
            packages.add("mnv.io.file");
        }
        return List.copyOf(packages);
    }
}
