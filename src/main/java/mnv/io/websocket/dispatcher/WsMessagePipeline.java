package mnv.io.websocket.dispatcher;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.ServerWebSocket;

import mnv.io.websocket.config.WebSocketSettings;

/**
 * Applies backpressure via Vert.x {@link ServerWebSocket#fetch(long)}.
 */
final class WsMessagePipeline {

    private WsMessagePipeline() {
    }

    /**
     * The first fetch grants bufferSize messages and each resume grants one more, so at most
     * bufferSize are in flight. Each handler must run resume when it is done, or delivery stops
     * once that demand is used up. With a null binaryHandler, no binary handler is
     * registered.
     */
    static void attach(ServerWebSocket ws, TextHandler textHandler, BinaryHandler binaryHandler) {
        int bufferSize = WebSocketSettings.inboundBufferSize();
        Runnable resume = () -> ws.fetch(1);

        ws.textMessageHandler(message -> textHandler.onText(message, resume));
        if (binaryHandler != null) {
            ws.binaryMessageHandler(buffer -> binaryHandler.onBinary(buffer, resume));
        }
        // Called after the handlers are set, so every delivered message has a handler.
        ws.fetch(bufferSize);
    }

    @FunctionalInterface
    interface TextHandler {
        void onText(String message, Runnable resume);
    }

    @FunctionalInterface
    interface BinaryHandler {
        void onBinary(Buffer buffer, Runnable resume);
    }
}
