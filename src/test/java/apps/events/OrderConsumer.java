/*
 * Event-bus consumer whose handlers each take a different parameter and return shape. They cover
 * no argument, a String answered through a Future, a JsonObject changed in place, a record in both
 * directions, the raw Message replied to by hand, a thrown exception, and a local-only void
 * handler.
 */
package apps.events;

import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import mnv.io.annotation.EventConsumer;
import mnv.io.annotation.EventHandler;

/** One event handler per kind of parameter and return value. */
@EventConsumer
public class OrderConsumer {

    /**
     * Filled by the local-only notice handler, which returns nothing. A test polls this queue to
     * see that a notice arrived.
     */
    public static final BlockingQueue<String> NOTICES = new LinkedBlockingQueue<>();

    public record Purchase(String id, int quantity) {
    }

    @EventHandler(address = "ping")
    public String ping() {
        return "pong";
    }

    @EventHandler(address = "shout")
    public Future<String> shout(String text) {
        return Future.succeededFuture(text.toUpperCase());
    }

    @EventHandler(address = "total")
    public JsonObject total(JsonObject order) {
        // Mutates and returns the same object. With price 4 and quantity 3 the reply carries total
        // 12; a missing price or quantity unboxes null and throws.
        return order.put("total", order.getInteger("price") * order.getInteger("quantity"));
    }

    @EventHandler(address = "double")
    public Purchase doubled(Purchase purchase) {
        return new Purchase(purchase.id(), purchase.quantity() * 2);
    }

    @EventHandler(address = "headers")
    public void headers(Message<Object> message) {
        // The reply is sent directly with the id header and quantity 1, so the method itself
        // returns no answer.
        message.reply(new Purchase(message.headers().get("id"), 1));
    }

    @EventHandler(address = "fail")
    public String fail(String text) {
        throw new IllegalStateException("cannot " + text);
    }

    @EventHandler(address = "notice", localOnly = true)
    public void notice(String text) {
        NOTICES.add(text);
    }
}
