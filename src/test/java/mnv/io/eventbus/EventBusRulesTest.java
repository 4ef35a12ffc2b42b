/*
 * Calls the event-bus helpers directly, with no running application. Handlers holds one method for
 * each signature shape, and handler finds each one by name through reflection. validate must
 * accept no parameter, a Message parameter with a Future return, and a record in and out. It must
 * reject two parameters, a primitive parameter, a primitive or interface return, and a blank
 * address. Further tests check that records become JsonObject and back while bus types pass
 * through unchanged, and that the address prefix is applied once.
 */
package mnv.io.eventbus;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.lang.reflect.Method;
import java.util.List;

import mnv.io.exception.BeanCreationException;

import org.junit.jupiter.api.Test;

class EventBusRulesTest {

    /**
     * The payload record used for JSON mapping: encoding turns its two components into same-named
     * JsonObject fields.
     */
    public record Reading(String sensor, double value) {
    }

    /**
     * These methods are never called; only their signatures matter to validate, so their bodies
     * are empty or trivial.
     */
    @SuppressWarnings("unused")
    static class Handlers {
        void none() {
        }

        Future<String> message(Message<Object> message) {
            return null;
        }

        Reading record(Reading reading) {
            return reading;
        }

        void two(String a, String b) {
        }

        void primitive(int count) {
        }

        int primitiveReply() {
            return 1;
        }

        List<String> interfaceReply() {
            return List.of();
        }
    }

    /**
     * Returns the first declared method with the given name. The names in Handlers are unique, so
     * there is no overload to choose between. An unknown name throws IllegalArgumentException, so
     * a misspelt name fails the test plainly.
     */
    private static Method handler(String name) {
        for (Method method : Handlers.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new IllegalArgumentException(name);
    }

    @Test
    void handlerSignaturesAreCheckedAtRegistration() {
        assertDoesNotThrow(() -> EventHandlerSupport.validate(handler("none"), "a"));
        assertDoesNotThrow(() -> EventHandlerSupport.validate(handler("message"), "a"));
        assertDoesNotThrow(() -> EventHandlerSupport.validate(handler("record"), "a"));
        assertThrows(BeanCreationException.class, () -> EventHandlerSupport.validate(handler("two"), "a"));
        assertThrows(BeanCreationException.class, () -> EventHandlerSupport.validate(handler("primitive"), "a"));
        assertThrows(BeanCreationException.class, () -> EventHandlerSupport.validate(handler("primitiveReply"), "a"));
        assertThrows(BeanCreationException.class, () -> EventHandlerSupport.validate(handler("interfaceReply"), "a"));
        // The same no-parameter method that passes with "a" fails with a blank address, so the
        // address is checked apart from the signature.
        assertThrows(BeanCreationException.class, () -> EventHandlerSupport.validate(handler("none"), " "));
    }

    @Test
    void payloadsTravelAsJsonUnlessAlreadyABusType() {
        Buffer buffer = Buffer.buffer("raw");
        // A Buffer comes back as the same object, and an Integer comes back as an equal value.
        assertSame(buffer, EventBusPayload.encode(buffer));
        assertEquals(12, EventBusPayload.encode(12));
        JsonObject encoded = (JsonObject) EventBusPayload.encode(new Reading("t1", 20.5));
        assertEquals(new JsonObject().put("sensor", "t1").put("value", 20.5), encoded);

        // decode maps the JsonObject back to an equal record and passes plain text through when
        // String is asked for. Text cannot become a record, so that case fails with
        // IllegalArgumentException.
        assertEquals(new Reading("t1", 20.5), EventBusPayload.decode(encoded, Reading.class));
        assertEquals("text", EventBusPayload.decode("text", String.class));
        assertThrows(IllegalArgumentException.class, () -> EventBusPayload.decode("text", Reading.class));
    }

    @Test
    void addressesGetThePrefixOnce() {
        // A bare name gets the "mnvx.app." prefix, an already-prefixed address keeps only one
        // prefix, an address with a scheme is left as it is, and an empty address is refused.
        assertEquals("mnvx.app.orders", EventAddressResolver.resolve("orders"));
        assertEquals("mnvx.app.orders", EventAddressResolver.resolve("mnvx.app.orders"));
        assertEquals("tcp://orders", EventAddressResolver.resolve("tcp://orders"));
        assertThrows(IllegalArgumentException.class, () -> EventAddressResolver.resolve(""));
    }
}
