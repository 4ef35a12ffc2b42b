/*
 * Counts WebSocket activity with atomic counters and reports them, together with live session and
 * room figures, as one JSON object. The increment methods are called from connect, send and
 * broadcast paths. snapshot reads everything on demand.
 */
package mnv.io.websocket.metrics;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.atomic.AtomicLong;

import mnv.io.annotation.Service;
import mnv.io.websocket.session.WsRoomRegistry;
import mnv.io.websocket.session.WsSessionManager;

@Service
public final class WsMetrics {

    /**
     * These totals start at zero and are never decremented. The live "connections" value in
     * snapshot comes from the session manager instead.
     */
    private final AtomicLong connectionsTotal = new AtomicLong();
    private final AtomicLong messagesIn = new AtomicLong();
    private final AtomicLong messagesOut = new AtomicLong();
    private final AtomicLong broadcasts = new AtomicLong();
    private final AtomicLong droppedMessages = new AtomicLong();

    public void onConnect() {
        connectionsTotal.incrementAndGet();
    }

    public void onMessageIn() {
        messagesIn.incrementAndGet();
    }

    public void onMessageOut() {
        messagesOut.incrementAndGet();
    }

    public void onBroadcast() {
        broadcasts.incrementAndGet();
    }

    public void onDropped() {
        droppedMessages.incrementAndGet();
    }

    /**
     * Each value is read separately, so under concurrent connects or joins the room count and room
     * list may not match exactly. An empty registry yields "rooms": 0 and an empty "roomList".
     */
    public JsonObject snapshot(WsSessionManager sessions, WsRoomRegistry rooms) {
        JsonArray roomList = new JsonArray();
        for (String room : rooms.rooms()) {
            roomList.add(new JsonObject().put("name", room).put("members", rooms.memberCount(room)));
        }
        return new JsonObject()
                .put("connections", sessions.count())
                .put("connectionsTotal", connectionsTotal.get())
                .put("rooms", rooms.rooms().size())
                .put("messagesIn", messagesIn.get())
                .put("messagesOut", messagesOut.get())
                .put("broadcasts", broadcasts.get())
                .put("droppedMessages", droppedMessages.get())
                .put("roomList", roomList);
    }
}
