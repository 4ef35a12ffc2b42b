/*
 * Reads the event bus settings from ConfigLoader, each with a default: enabled true, prefix
 * mnvx.app, and a request timeout of 5000 ms. A timeout of zero or less makes EventBusPublisher
 * send without DeliveryOptions.
 */
package mnv.io.eventbus;

import mnv.io.config.ConfigLoader;

public final class EventBusSettings {
    private EventBusSettings() {
    }

    public static boolean enabled() {
        return ConfigLoader.getBoolean("vertx.event-bus.enabled", true);
    }

    public static String addressPrefix() {
        return ConfigLoader.getString("vertx.event-bus.address-prefix", "mnvx.app");
    }

    public static long requestTimeoutMs() {
        return ConfigLoader.getInt("vertx.event-bus.request-timeout-ms", 5000);
    }
}
