/*
 * Handler taking a primitive int, a parameter type that start refuses.
 */
package apps.refused.signature;

import mnv.io.annotation.EventConsumer;
import mnv.io.annotation.EventHandler;

@EventConsumer
public class PrimitiveConsumer {
    @EventHandler(address = "count")
    public void handle(int count) {
    }
}
