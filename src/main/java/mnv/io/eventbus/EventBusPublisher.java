/*
 * Sends application messages on the event bus. Each call resolves the address through
 * EventAddressResolver and encodes the body with EventBusPayload before handing it to Vert.x. The
 * typed request also decodes the reply body, and requests carry the configured timeout when it is
 * positive.
 */
package mnv.io.eventbus;

import io.vertx.core.Future;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;

import mnv.io.annotation.Service;

@Service
public class EventBusPublisher {
    private final EventBus eventBus;

    public EventBusPublisher(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void publish(String address, Object body) {
        // publish delivers to every consumer at the address and expects no reply.
        eventBus.publish(resolve(address), EventBusPayload.encode(body));
    }

    public Future<Message<Object>> request(String address, Object body) {
        return sendRequest(resolve(address), EventBusPayload.encode(body));
    }

    public <T> Future<T> request(String address, Object body, Class<T> responseType) {
        // Decoding runs inside map, so a body that cannot be decoded fails the returned future
        // instead of throwing to the caller.
        return request(address, body).map(msg -> EventBusPayload.decode(msg.body(), responseType));
    }

    private Future<Message<Object>> sendRequest(String address, Object encodedBody) {
        var options = deliveryOptions();
        // Null means a timeout of zero or less, so the request falls back to Vert.x's default send
        // timeout.
        if (options == null) {
            return eventBus.request(address, encodedBody);
        }
        return eventBus.request(address, encodedBody, options);
    }

    private static String resolve(String address) {
        return EventAddressResolver.resolve(address);
    }

    private static DeliveryOptions deliveryOptions() {
        long timeoutMs = EventBusSettings.requestTimeoutMs();
        if (timeoutMs <= 0) {
            return null;
        }
        return new DeliveryOptions().setSendTimeout(timeoutMs);
    }
}
