/*
 * Tests the room registry, mapping paths and payload codec directly, with no server running, after
 * loading WsApp's configuration. Under these settings a room takes two sessions and a session
 * joins two rooms. Room names are trimmed and given the live: prefix, and a join racing the last
 * member's leave is repeated to show it still lands in the room.
 */
package mnv.io.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apps.ws.WsApp;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import mnv.io.config.ConfigLoader;
import mnv.io.websocket.session.WsJoinStatus;
import mnv.io.websocket.session.WsRoomRegistry;
import mnv.io.websocket.session.WsSession;
import mnv.io.websocket.support.WebSocketPaths;
import mnv.io.websocket.support.WsPayloadCodec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Room limits and names, mapping paths and payload encoding under apps.ws settings. */
class WebSocketRulesTest {

    @BeforeAll
    static void load() {
        // The limits and base path checked below depend on WsApp's configuration, so it is loaded
        // before any test.
        ConfigLoader.load(null, WsApp.class);
    }

    @Test
    void roomsNormaliseNamesAndEnforceLimits() {
        WsRoomRegistry rooms = new WsRoomRegistry();
        WsSession ann = new WsSession(null);
        WsSession bob = new WsSession(null);
        WsSession cid = new WsSession(null);

        // " lobby " is trimmed and prefixed to live:lobby, so a later join by the prefixed name
        // reaches the same room.
        assertEquals("live:lobby", rooms.join(" lobby ", ann).room());
        assertTrue(rooms.join("live:lobby", ann).ok());
        assertEquals(Set.of("live:lobby"), rooms.roomsFor(ann));
        assertTrue(rooms.join("lobby", bob).ok());
        // The lobby already holds ann and bob, so a third member is refused.
        assertEquals(WsJoinStatus.ROOM_MEMBER_LIMIT, rooms.join("lobby", cid).status());

        assertTrue(rooms.join("kitchen", ann).ok());
        assertEquals(WsJoinStatus.SESSION_ROOM_LIMIT, rooms.join("attic", ann).status());
        // ann already holds two rooms, so the blank name is refused with the session room limit.
        assertEquals(WsJoinStatus.SESSION_ROOM_LIMIT, rooms.join(" ", ann).status());

        // Removes ann from lobby and kitchen; kitchen is left empty and disappears, and lobby has
        // room for cid again.
        rooms.leaveAll(ann);
        assertEquals(Set.of(bob.getId()), rooms.sessionIds("lobby"));
        assertFalse(rooms.rooms().contains("live:kitchen"));
        assertTrue(rooms.join("lobby", cid).ok());

        // A join racing the last member's leave still lands in the room that broadcasts read.
        for (int i = 0; i < 40_000; i++) {
            WsSession leaving = new WsSession(null);
            WsSession joining = new WsSession(null);
            rooms.join("race", leaving);
            // The leave runs on another thread while the join runs here, repeated 40,000 times so
            // the two calls overlap in many orders.
            CompletableFuture<Boolean> left = CompletableFuture.supplyAsync(() -> rooms.leave("race", leaving));
            rooms.join("race", joining);
            left.join();
            // Whatever order the calls ran in, only the joining session may remain.
            assertEquals(Set.of(joining.getId()), rooms.sessionIds("race"));
            rooms.leave("race", joining);
        }
    }

    @Test
    void mappingsGoUnderTheConfiguredPathOnce() {
        // "chat/" loses its trailing slash and gains /ws. "/ws/chat" already has the prefix and is
        // kept as is. "/wsx" only starts with the letters ws, so it still gets the prefix.
        assertEquals("/ws/chat", WebSocketPaths.normalizeMapping("chat/"));
        assertEquals("/ws/chat", WebSocketPaths.normalizeMapping("/ws/chat"));
        assertEquals("/ws/wsx", WebSocketPaths.normalizeMapping("/wsx"));
    }

    @Test
    void payloadsAreEncodedOnceAsTextOrBinary() {
        // A JsonObject and a Map become JSON text, a Buffer stays binary, a number becomes its
        // text form, and null gives an empty result.
        assertEquals("{\"a\":1}", WsPayloadCodec.encodeOnce(new JsonObject().put("a", 1)).text());
        Buffer bytes = Buffer.buffer("raw");
        assertEquals(bytes, WsPayloadCodec.encodeOnce(bytes).binary());
        assertEquals("{\"k\":\"v\"}", WsPayloadCodec.encodeOnce(Map.of("k", "v")).text());
        assertEquals("7", WsPayloadCodec.encodeOnce(7).text());
        assertTrue(WsPayloadCodec.encodeOnce(null).isEmpty());
    }
}
