/*
 * Turns a handler or publisher address into the name used on the Vert.x event bus by prefixing it
 * with the configured prefix. For example, orders becomes mnvx.app.orders under the default
 * prefix.
 */
package mnv.io.eventbus;

public final class EventAddressResolver {

    private EventAddressResolver() {
    }

    public static String resolve(String address) {
        if (address == null || address.isBlank()) {
            throw new IllegalArgumentException("Event address must not be blank");
        }
        // These pass through unchanged, so with the default prefix an already resolved
        // mnvx.app.orders is not prefixed a second time.
        if (address.startsWith("mnvx.") || address.contains("://")) {
            return address;
        }
        var prefix = EventBusSettings.addressPrefix();
        if (prefix == null || prefix.isBlank()) {
            return address;
        }
        return prefix + "." + address;
    }
}
