/*
 * Converts bodies to and from forms the Vert.x event bus carries directly. encode passes
 * JsonObject, Buffer, String, Number and Boolean through and maps any other object to a
 * JsonObject. decode returns matching instances as they are and maps JsonObject bodies back to the
 * requested class. Null stays null in both directions.
 */
package mnv.io.eventbus;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

public final class EventBusPayload {

    private EventBusPayload() {
    }

    public static Object encode(Object body) {
        if (body == null) {
            return null;
        }
        if (body instanceof JsonObject
                || body instanceof Buffer
                || body instanceof String
                || body instanceof Number
                || body instanceof Boolean) {
            return body;
        }
        return JsonObject.mapFrom(body);
    }

    @SuppressWarnings("unchecked")
    public static <T> T decode(Object body, Class<T> type) {
        if (body == null) {
            return null;
        }
        if (type.isInstance(body)) {
            return (T) body;
        }
        // Any other mismatch, such as a Number body requested as String, ends in the exception
        // below.
        if (body instanceof JsonObject json) {
            return json.mapTo(type);
        }
        throw new IllegalArgumentException(
            "Cannot decode Event Bus body " + body.getClass().getName()
                + " to " + type.getName());
    }
}
