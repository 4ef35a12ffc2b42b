/*
 * Delivers payloads to one session, one room or all sessions by publishing a JSON envelope on the
 * event bus. The consumers registered in the constructor handle those envelopes. The public
 * methods encode the payload once, wrap it as a "text" or "binary" field plus the target, and
 * publish it. Each consumer decodes the envelope and writes to the matching open sessions held by
 * the session manager and room registry. Room-wide and server-wide sends go out in sequential
 * batches and are counted as broadcasts.
 */
package mnv.io.websocket.session;

import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mnv.io.annotation.Service;
import mnv.io.eventbus.EventBusPayload;
import mnv.io.websocket.config.WebSocketSettings;
import mnv.io.websocket.metrics.WsMetrics;
import mnv.io.websocket.support.WsPayloadCodec;

/**
 * WebSocket fan-out.
 *
 * <p>Uses {@link WsPayloadCodec} to encode once per broadcast, then
 * writes the cached frame to each connection in {@code broadcast-batch-size}
 * chunks to bound I/O concurrency.
 *
 * <p>Messages are published on the event bus ({@code mnvx.ws.room},
 * {@code mnvx.ws.all}, {@code mnvx.ws.session}) and delivered by the local consumers.
 */
@Service
public final class WsBroadcaster {

    private final WsSessionManager sessions;
    private final WsRoomRegistry rooms;
    private final WsMetrics metrics;
    private final EventBus eventBus;

    public WsBroadcaster(
            WsSessionManager sessions,
            WsRoomRegistry rooms,
            WsMetrics metrics,
            EventBus eventBus) {
        this.sessions = sessions;
        this.rooms = rooms;
        this.metrics = metrics;
        this.eventBus = eventBus;

        // The consumers are registered in the constructor, so delivery works as soon as this bean
        // exists. A publish reaches every consumer on the address, and each one delivers only to
        // the sessions its own managers hold.
        eventBus.consumer("mnvx.ws.room", msg -> {
            JsonObject body = (JsonObject) msg.body();
            String room = body.getString("room");
            var encoded = decodeMsg(body);
            localToRoom(room, encoded);
        });
        eventBus.consumer("mnvx.ws.all", msg -> {
            var encoded = decodeMsg((JsonObject) msg.body());
            localToAll(encoded);
        });
        eventBus.consumer("mnvx.ws.session", msg -> {
            JsonObject body = (JsonObject) msg.body();
            String sessionId = body.getString("sessionId");
            var encoded = decodeMsg(body);
            localToSession(sessionId, encoded);
        });
    }

    /**
     * Text wins when both fields are present. An envelope with neither field becomes an empty
     * payload, which sendEncoded skips.
     */
    private WsPayloadCodec.Encoded decodeMsg(JsonObject body) {
        String text = body.getString("text");
        if (text != null) {
            return WsPayloadCodec.Encoded.text(text);
        }
        byte[] bytes = body.getBinary("binary");
        if (bytes != null) {
            return WsPayloadCodec.Encoded.binary(Buffer.buffer(bytes));
        }
        return WsPayloadCodec.Encoded.empty();
    }

    /**
     * A binary buffer is carried as a byte array, which decodeMsg reads back with getBinary.
     */
    private JsonObject encodeMsg(WsPayloadCodec.Encoded encoded) {
        JsonObject json = new JsonObject();
        if (encoded.text() != null) {
            json.put("text", encoded.text());
        }
        if (encoded.binary() != null) {
            json.put("binary", encoded.binary().getBytes());
        }
        return json;
    }

    /**
     * The returned future succeeds as soon as the message is published, before any frame is
     * written. Empty payloads are dropped without publishing.
     */
    public Future<Void> toSession(String sessionId, Object payload) {
        var encoded = WsPayloadCodec.encodeOnce(payload);
        if (encoded.isEmpty()) {
            return Future.succeededFuture();
        }
        JsonObject msg = encodeMsg(encoded).put("sessionId", sessionId);
        eventBus.publish("mnvx.ws.session", msg);
        return Future.succeededFuture();
    }

    public Future<Void> toRoom(String room, Object payload) {
        // A null or blank room name ends the call with success and nothing sent.
        String normalized = WsRoomNames.normalize(room);
        if (normalized == null) {
            return Future.succeededFuture();
        }
        var encoded = WsPayloadCodec.encodeOnce(payload);
        if (encoded.isEmpty()) {
            return Future.succeededFuture();
        }
        JsonObject msg = encodeMsg(encoded).put("room", normalized);
        eventBus.publish("mnvx.ws.room", msg);
        return Future.succeededFuture();
    }

    public Future<Void> toAll(Object payload) {
        var encoded = WsPayloadCodec.encodeOnce(payload);
        if (encoded.isEmpty()) {
            return Future.succeededFuture();
        }
        eventBus.publish("mnvx.ws.all", encodeMsg(encoded));
        return Future.succeededFuture();
    }

    private void localToSession(String sessionId, WsPayloadCodec.Encoded encoded) {
        WsSession session = sessions.get(sessionId);
        if (session != null && session.isOpen()) {
            sendEncoded(session, encoded);
        }
    }

    /**
     * One broadcast is counted per room message that found at least one member, not per frame
     * written.
     */
    private void localToRoom(String room, WsPayloadCodec.Encoded encoded) {
        var sessionIds = rooms.sessionIds(room);
        if (sessionIds.isEmpty()) {
            return;
        }
        metrics.onBroadcast();
        fanOut(sessionIds, encoded);
    }

    private void localToAll(WsPayloadCodec.Encoded encoded) {
        // Closed sessions are filtered out first, so when every session is closed both the metric
        // and the fan-out are skipped.
        List<WsSession> open = new ArrayList<>();
        for (WsSession session : sessions.all()) {
            if (session.isOpen()) {
                open.add(session);
            }
        }
        if (open.isEmpty()) {
            return;
        }
        metrics.onBroadcast();
        fanOutSessions(open, encoded);
    }

    /**
     * Both helpers route through toRoom. sendEncoded first converts the body with
     * EventBusPayload.encode, and WsPayloadCodec then encodes that result.
     */
    public Future<Void> sendJson(String room, JsonObject json) {
        return toRoom(room, json);
    }

    public Future<Void> sendEncoded(String room, Object body) {
        return toRoom(room, EventBusPayload.encode(body));
    }

    /**
     * The ids are copied into a list so they can be cut into sublists. Each batch starts only
     * after every send in the previous batch completes. With a batch size of 100 and 250 members,
     * batches of 100, 100 and 50 run in turn. If any send fails, Future.all fails and compose
     * skips the remaining batches.
     */
    private Future<Void> fanOut(Set<String> sessionIds, WsPayloadCodec.Encoded encoded) {
        int batchSize = WebSocketSettings.broadcastBatchSize();
        List<String> ids = new ArrayList<>(sessionIds);

        Future<Void> chain = Future.succeededFuture();
        for (int i = 0; i < ids.size(); i += batchSize) {
            int end = Math.min(i + batchSize, ids.size());
            List<String> batch = ids.subList(i, end);
            chain = chain.compose(v -> sendBatch(batch, encoded));
        }
        return chain;
    }

    /**
     * Uses the same batching as fanOut, but over session objects that were open when they were
     * collected.
     */
    private Future<Void> fanOutSessions(List<WsSession> targets, WsPayloadCodec.Encoded encoded) {
        int batchSize = WebSocketSettings.broadcastBatchSize();
        Future<Void> chain = Future.succeededFuture();
        for (int i = 0; i < targets.size(); i += batchSize) {
            int end = Math.min(i + batchSize, targets.size());
            List<WsSession> batch = targets.subList(i, end);
            chain = chain.compose(v -> {
                List<Future<Void>> sends = new ArrayList<>(batch.size());
                for (WsSession session : batch) {
                    sends.add(sendEncoded(session, encoded));
                }
                return Future.all(sends).mapEmpty();
            });
        }
        return chain;
    }

    private Future<Void> sendBatch(List<String> sessionIds, WsPayloadCodec.Encoded encoded) {
        List<Future<Void>> sends = new ArrayList<>(sessionIds.size());
        for (String sessionId : sessionIds) {
            // Each member is looked up again at send time, because a session may have closed or
            // been removed since the id set was copied.
            WsSession session = sessions.get(sessionId);
            if (session != null && session.isOpen()) {
                sends.add(sendEncoded(session, encoded));
            }
        }
        if (sends.isEmpty()) {
            return Future.succeededFuture();
        }
        return Future.all(sends).mapEmpty();
    }

    /**
     * Text is preferred over binary, matching decodeMsg. Outbound metrics count only writes whose
     * future succeeded.
     */
    private Future<Void> sendEncoded(WsSession session, WsPayloadCodec.Encoded encoded) {
        if (encoded.isEmpty()) {
            return Future.succeededFuture();
        }
        Future<Void> send = encoded.text() != null
                ? session.sendText(encoded.text())
                : session.sendBinary(encoded.binary());
        return send.onSuccess(v -> metrics.onMessageOut());
    }

}
