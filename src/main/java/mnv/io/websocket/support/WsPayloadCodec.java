/*
 * Turns any payload into one tagged result, text, binary or empty, ready for a WebSocket frame.
 * encodeOnce maps JSON objects, strings and buffers directly, hands every other value to
 * EventBusPayload.encode, then maps that result in the same way.
 */
package mnv.io.websocket.support;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import mnv.io.eventbus.EventBusPayload;

/**
 * Encodes a WebSocket or event bus payload once, as WebSocket text or binary.
 */
public final class WsPayloadCodec {

    private WsPayloadCodec() {
    }

    public static Encoded encodeOnce(Object payload) {
        // An already-encoded payload is returned as is, so a value that passes through encodeOnce
        // twice is not encoded again.
        if (payload instanceof Encoded encoded) {
            return encoded;
        }
        if (payload instanceof JsonObject json) {
            return Encoded.text(json.encode());
        }
        if (payload instanceof String text) {
            return Encoded.text(text);
        }
        if (payload instanceof Buffer buffer) {
            return Encoded.binary(buffer);
        }
        Object encoded = EventBusPayload.encode(payload);
        // A null encoder result becomes EMPTY rather than the text "null" that the final fallback
        // would produce.
        if (encoded == null) {
            return Encoded.empty();
        }
        if (encoded instanceof JsonObject eventBusJson) {
            return Encoded.text(eventBusJson.encode());
        }
        if (encoded instanceof String eventBusText) {
            return Encoded.text(eventBusText);
        }
        if (encoded instanceof Buffer eventBusBuffer) {
            return Encoded.binary(eventBusBuffer);
        }
        // Any other encoder result is sent as its string form.
        return Encoded.text(String.valueOf(encoded));
    }

    /**
     * The factories set only the field that matches kind: text for TEXT, binary for BINARY, and
     * neither for EMPTY.
     */
    public record Encoded(Encoded.Kind kind, String text, Buffer binary) {

        enum Kind {
            EMPTY,
            TEXT,
            BINARY
        }

        public static Encoded empty() {
            return new Encoded(Kind.EMPTY, null, null);
        }

        public static Encoded text(String text) {
            return new Encoded(Kind.TEXT, text, null);
        }

        public static Encoded binary(Buffer binary) {
            return new Encoded(Kind.BINARY, null, binary);
        }

        public boolean isEmpty() {
            return kind == Kind.EMPTY;
        }
    }
}
