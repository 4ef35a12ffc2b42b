/*
 * Two consumers claim the same address "orders". StartupRefusalsTest expects start to fail with a
 * duplicate-address error naming mnvx.app.orders.
 */
package apps.refused.address;

import mnv.io.annotation.EventConsumer;
import mnv.io.annotation.EventHandler;

public final class Consumers {

    private Consumers() {
    }

    @EventConsumer
    public static class First {
        @EventHandler(address = "orders")
        public void handle(String body) {
        }
    }

    @EventConsumer
    public static class Second {
        @EventHandler(address = "orders")
        public void handle(String body) {
        }
    }
}
