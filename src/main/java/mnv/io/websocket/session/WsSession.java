/*
 * Wraps one server WebSocket with a random UUID id, a string-keyed attribute map and a write
 * queue. Each send wraps its socket write in a queued request with a promise. flushWriteQueue
 * drains the queue in order while the socket's write queue has room, and otherwise waits for the
 * drain handler to resume. A flag lets only one flush run at a time, and closing fails all queued
 * promises.
 */
package mnv.io.websocket.session;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;

import mnv.io.eventbus.EventBusPayload;

/**
 * One WebSocket connection with request-like attributes.
 *
 * <p>Outbound writes are queued to respect backpressure via
 * {@link ServerWebSocket#writeQueueFull()} and {@code drainHandler}.
 */
public final class WsSession {

    @Getter
    private final String id;
    private final ServerWebSocket socket;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<WriteRequest> writeQueue = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean flushInProgress = new AtomicBoolean(false);
    private final AtomicBoolean drainHandlerRegistered = new AtomicBoolean(false);

    public WsSession(ServerWebSocket socket) {
        this.id = UUID.randomUUID().toString();
        this.socket = socket;
    }

    public ServerWebSocket socket() {
        return socket;
    }

    /**
     * Null keys and null values are ignored, so an attribute cannot be cleared through put.
     */
    public void put(String key, Object value) {
        if (key != null && value != null) {
            attributes.put(key, value);
        }
    }

    /**
     * The cast is unchecked, so a wrong expected type fails where the caller uses the value, not
     * here.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) attributes.get(key);
    }

    private void failPendingWrites(String reason) {
        WriteRequest req;
        while ((req = writeQueue.poll()) != null) {
            req.promise.tryFail(reason);
        }
    }

    private void registerDrainOnce() {
        // The flag stops a second drain handler from being set while one is pending. The handler
        // clears the flag before flushing, so a later full queue can register again.
        if (!drainHandlerRegistered.compareAndSet(false, true)) {
            return;
        }
        socket.drainHandler(v -> {
            drainHandlerRegistered.set(false);
            flushWriteQueue();
        });
    }

    private void flushWriteQueue() {
        // A call that arrives while another flush is running returns at once. The running flush,
        // or its finally block, then writes the new request.
        if (!flushInProgress.compareAndSet(false, true)) {
            return;
        }
        try {
            if (!isOpen()) {
                failPendingWrites("WebSocket closed");
                return;
            }
            while (true) {
                // Peeking before polling keeps the head request queued while the socket is full,
                // so write order is kept after the drain.
                WriteRequest next = writeQueue.peek();
                if (next == null) {
                    return;
                }
                if (socket.writeQueueFull()) {
                    registerDrainOnce();
                    return;
                }
                writeQueue.poll();
                try {
                    next.writeAction.run();
                    // The promise completes once the write call returns without throwing, which is
                    // before the frame reaches the peer.
                    next.promise.tryComplete();
                } catch (Throwable t) {
                    next.promise.tryFail(t);
                }
            }
        } finally {
            flushInProgress.set(false);
            // A write queued after the last peek saw the flag still set and returned, so it is
            // flushed here.
            if (!writeQueue.isEmpty() && isOpen() && !socket.writeQueueFull()) {
                flushWriteQueue();
            }
        }
    }

    /**
     * The request is queued and a flush is attempted right away. If no flush is running and the
     * socket has room, the write happens before this method returns.
     */
    private Future<Void> enqueueWrite(Runnable writeAction) {
        if (!isOpen()) {
            return Future.failedFuture("WebSocket closed");
        }
        Promise<Void> promise = Promise.promise();
        writeQueue.add(new WriteRequest(writeAction, promise));
        flushWriteQueue();
        return promise.future();
    }

    public Future<Void> sendText(String text) {
        return enqueueWrite(() -> socket.writeTextMessage(text));
    }

    public Future<Void> sendJson(JsonObject json) {
        return sendText(json.encode());
    }

    public Future<Void> sendBinary(Buffer buffer) {
        return enqueueWrite(() -> socket.writeBinaryMessage(buffer));
    }

    /**
     * Sends any {@link EventBusPayload} type as WebSocket frames.
     */
    public Future<Void> sendPayload(Object payload) {
        // Strings, JSON objects and buffers are sent directly. Other types go through
        // EventBusPayload.encode. A null result sends nothing and succeeds, and any result still
        // unmatched is sent as its string form.
        if (payload instanceof JsonObject json) {
            return sendJson(json);
        }
        if (payload instanceof String text) {
            return sendText(text);
        }
        if (payload instanceof Buffer buffer) {
            return sendBinary(buffer);
        }
        Object encoded = EventBusPayload.encode(payload);
        if (encoded == null) {
            return Future.succeededFuture();
        }
        if (encoded instanceof JsonObject encodedJson) {
            return sendJson(encodedJson);
        }
        if (encoded instanceof String encodedText) {
            return sendText(encodedText);
        }
        if (encoded instanceof Buffer encodedBuffer) {
            return sendBinary(encodedBuffer);
        }
        return sendText(String.valueOf(encoded));
    }

    public void close() {
        // Code 1000 is the normal-closure status, sent here with an empty reason.
        close((short) 1000, "");
    }

    public void close(short code, String reason) {
        // Pending writes are failed before closing so their callers do not wait, also when the
        // peer has already closed the socket.
        failPendingWrites("WebSocket closing: " + reason);
        if (!socket.isClosed()) {
            socket.close(code, reason);
        }
    }

    public boolean isOpen() {
        return !socket.isClosed();
    }

    private static final class WriteRequest {
        private final Runnable writeAction;
        private final Promise<Void> promise;

        private WriteRequest(Runnable writeAction, Promise<Void> promise) {
            this.writeAction = writeAction;
            this.promise = promise;
        }
    }
}
