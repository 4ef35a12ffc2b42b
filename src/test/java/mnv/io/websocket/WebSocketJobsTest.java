/*
 * Starts the WsApp test application once for the class and drives its /ws/chat endpoint with
 * Vert.x WebSocket clients, and with raw sockets that write the upgrade request by hand. Client
 * wraps one connection: its handlers put incoming frames in a queue and count pings separately,
 * and its constructor blocks until the first frame, whose session field it keeps. Tests send JSON
 * commands and read the answers from that queue, or poll static lists in WsApp and WsInterceptors.
 * Those lists are shared across tests, so they are cleared or filtered by user before comparing.
 * Server-side state is read from beans of the running application context.
 */
package mnv.io.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apps.ws.WsApp;
import apps.ws.WsInterceptors;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.WebSocket;
import io.vertx.core.http.WebSocketClient;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mnv.io.bootstrap.MnVXApplication;
import mnv.io.support.TestApp;
import mnv.io.websocket.metrics.WsMetrics;
import mnv.io.websocket.session.WsRoomRegistry;
import mnv.io.websocket.session.WsSessionManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** WebSocket endpoints, rooms and interceptors with real WebSocket clients. */
class WebSocketJobsTest {

    /**
     * A Vert.x instance of its own for the clients, closed in stop after the application.
     */
    private static final Vertx CLIENT_VERTX = Vertx.vertx();
    /** Held here: a client that is no longer referenced is closed when collected. */
    private static final WebSocketClient CLIENT = CLIENT_VERTX.createWebSocketClient();

    @BeforeAll
    static void start() {
        // Must run before any Client is made, since every connection uses TestApp.port().
        TestApp.start(WsApp.class);
    }

    @AfterAll
    static void stop() {
        TestApp.stop();
        CLIENT_VERTX.close();
    }

    /**
     * Blocks the test thread for at most ten seconds. A timeout or a failed future throws, which
     * fails the test.
     */
    private static <T> T await(Future<T> future) throws Exception {
        return future.toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    /** Collects text frames, keeping server pings apart. */
    private static final class Client {
        /**
         * Text frames other than pings, plus binary frames written as "binary " followed by the
         * buffer's text, in arrival order.
         */
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        /**
         * Counts ping frames, which are never queued, so next() never returns one.
         */
        final AtomicInteger pings = new AtomicInteger();
        final WebSocket socket;
        /**
         * The session id taken from the first frame the server sends.
         */
        final String session;

        Client(String uri) throws Exception {
            socket = await(CLIENT.connect(TestApp.port(), "localhost", uri).map(ws -> {
                ws.textMessageHandler(text -> {
                    // This is a substring check, so any text frame containing this fragment is
                    // counted as a ping.
                    if (text.contains("\"op\":\"ping\"")) {
                        pings.incrementAndGet();
                    } else {
                        frames.add(text);
                    }
                });
                ws.binaryMessageHandler(bytes -> frames.add("binary " + bytes));
                return ws;
            }));
            // The handlers are installed inside map, before the socket is handed to the test. The
            // first frame is parsed as JSON, so the constructor fails if it is missing or is not
            // JSON.
            session = new JsonObject(next()).getString("session");
        }

        String next() throws InterruptedException {
            // Waits up to five seconds; a missing frame fails the assertion instead of returning
            // null.
            String frame = frames.poll(5, TimeUnit.SECONDS);
            assertTrue(frame != null, "no frame arrived");
            return frame;
        }

        /**
         * The reply is taken to be the next queued frame, so a frame left unread from earlier
         * would be returned in its place.
         */
        String send(JsonObject command) throws InterruptedException {
            socket.writeTextMessage(command.encode());
            return next();
        }

        void expectNothing() throws InterruptedException {
            // Passes if no non-ping frame arrives within 300 ms; a frame arriving after that
            // window goes unnoticed.
            assertNull(frames.poll(300, TimeUnit.MILLISECONDS));
        }
    }

    /** Opens a connection and sends a bare upgrade request on it. */
    private static Socket upgrade(String path) throws Exception {
        Socket socket = new Socket("localhost", TestApp.port());
        // Writes only the headers a version 13 upgrade needs and leaves the socket open, so the
        // caller can read the answer or send frames.
        socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: Upgrade\r\n"
                + "Upgrade: websocket\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        return socket;
    }

    /** A bare upgrade request; answers the status line and the body. */
    private static List<String> handshake(String path) throws Exception {
        try (Socket socket = upgrade(path)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String status = reader.readLine();
            int length = 0;
            // Reads header lines up to the blank line that ends them and keeps only
            // Content-Length; without that header the body length stays zero.
            for (String header = reader.readLine(); !header.isEmpty(); header = reader.readLine()) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    // 15 is the length of "content-length:", so what remains after trimming is the
                    // number.
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            char[] body = new char[length];
            // read may return fewer chars than requested, so the loop runs until length chars have
            // arrived. Length counts chars here, which equals bytes only for ASCII bodies.
            for (int read = 0; read < length; ) {
                read += reader.read(body, read, length - read);
            }
            // try-with-resources closes the socket right after this. On a 101 answer, that drops
            // the connection without a close frame.
            return List.of(status, new String(body));
        }
    }

    /**
     * Looks up a bean in the context of the application started in start.
     */
    private static <T> T bean(Class<T> type) {
        return MnVXApplication.getRunner().getContext().getBean(type);
    }

    @Test
    void endpointHandlersAnswerARealClient() throws Exception {
        // EVENTS is static and shared, so clearing it keeps entries from earlier tests out of the
        // comparison.
        WsApp.EVENTS.clear();
        Client ann = new Client("/ws/chat?token=ann");
        // A text command is echoed, so "hi" comes back as "echo hi". A throw command makes the
        // handler fail, and the reply carries the error message.
        assertEquals("echo hi", ann.send(new JsonObject().put("text", "hi")));
        ann.socket.writeBinaryMessage(Buffer.buffer("xyz"));
        assertEquals("binary bin:xyz", ann.next());
        assertEquals("error boom", ann.send(new JsonObject().put("throw", "boom")));

        await(ann.socket.close());
        // Sessions of other tests may still be closing, so only ann's events are compared.
        List<String> events = List.of();
        // Polls up to 50 times at 20 ms intervals, about one second, and stops once two events for
        // ann are seen.
        for (int i = 0; i < 50 && events.size() < 2; i++) {
            TestApp.sleep(20);
            events = WsApp.EVENTS.stream().filter(event -> event.endsWith(" ann")).toList();
        }
        // The throw command produced the error event, and closing the socket produced the close
        // event, in that order.
        assertEquals(List.of("error ann", "close ann"), events);

        // Sent before a slow @OnOpen has finished: held, then handled.
        assertEquals("echo early", new Client("/ws/chat?token=late").send(new JsonObject().put("text", "early")));
        // A plain HTTP GET on the WebSocket path carries no upgrade headers, so it is answered
        // with 426 Upgrade Required.
        assertEquals(426, TestApp.get("/ws/chat?token=ann").statusCode());
    }

    @Test
    void inboundDemandStaysBoundedAndWritesQueuedForAGonePeerComplete() throws Exception {
        // Session count before the test, used by the loop at the end to wait until fay's session
        // is gone.
        int open = bean(WsSessionManager.class).count();
        Client fay = new Client("/ws/chat?token=fay");
        // 24 slow messages, three times the buffer of 8, are sent without waiting for replies. The
        // check below shows the peak of messages handled at once stayed within the buffer.
        for (int i = 0; i < 24; i++) {
            fay.socket.writeTextMessage(new JsonObject().put("slow", i).encode());
        }
        for (int i = 0; i < 24; i++) {
            assertEquals("slow", fay.next());
        }
        // No more messages are handled at once than websocket.inbound-buffer-size (8 by default).
        assertTrue(WsApp.MOST_IN_FLIGHT.get() <= 8, "in flight: " + WsApp.MOST_IN_FLIGHT);

        // A peer that reads nothing fills the socket, then goes away without a close frame.
        try (Socket stalled = upgrade("/ws/chat?token=gus")) {
            // Encodes to {"flood":400}, 13 bytes. The wait loop below runs until FLOOD holds 400
            // entries.
            byte[] flood = new JsonObject().put("flood", 400).encode().getBytes(StandardCharsets.UTF_8);
            // After the handshake's answer, one masked text frame; a zero mask leaves the payload
            // as it is.
            assertEquals("HTTP/1.1 101 Switching Protocols", new BufferedReader(new InputStreamReader(stalled.getInputStream())).readLine());
            // 0x81 is FIN plus the text opcode. The second byte sets the mask bit and a 7-bit
            // length: 13 gives 0x8D. This holds only while the payload stays under 126 bytes.
            stalled.getOutputStream().write(new byte[] {(byte) 0x81, (byte) (0x80 | flood.length), 0, 0, 0, 0});
            stalled.getOutputStream().write(flood);
            // Waits up to five seconds for all 400 writes to be recorded.
            for (int i = 0; i < 250 && WsApp.FLOOD.size() < 400; i++) {
                TestApp.sleep(20);
            }
            // The peer reads nothing, so its receive buffer fills and at least one write future is
            // still open.
            assertTrue(WsApp.FLOOD.stream().anyMatch(write -> !write.isComplete()), "no write was held back");
            // SO_LINGER of zero makes close reset the TCP connection instead of a normal shutdown,
            // so the server sees the peer vanish.
            stalled.setSoLinger(true, 0);
        }
        // After the reset, every pending write has to complete, succeeding or failing, rather than
        // stay open.
        for (int i = 0; i < 250 && !WsApp.FLOOD.stream().allMatch(Future::isComplete); i++) {
            TestApp.sleep(20);
        }
        assertTrue(WsApp.FLOOD.stream().allMatch(Future::isComplete), "writes still pending after the peer left");

        await(fay.socket.close());
        // Waits up to about a second for the session count to fall back to its starting value, so
        // later tests start without fay's session. No assertion follows.
        for (int i = 0; i < 50 && bean(WsSessionManager.class).count() > open; i++) {
            TestApp.sleep(20);
        }
    }

    @Test
    void roomsAndBroadcastsReachExactlyTheirSessions() throws Exception {
        // All three ask for lobby on connect, but the member count shows only two got in; the
        // replies below show cid is not in the lobby.
        Client ann = new Client("/ws/chat?token=ann&room=lobby");
        Client bob = new Client("/ws/chat?token=bob&room=lobby");
        Client cid = new Client("/ws/chat?token=cid&room=lobby");
        WsRoomRegistry rooms = bean(WsRoomRegistry.class);
        assertEquals(2, rooms.memberCount("lobby"));

        // Each reply names a WsJoinStatus. The lobby is full, so cid is refused. Two more rooms
        // are accepted, and a third is refused by the per-session room limit.
        assertEquals("{\"join\":\"ROOM_MEMBER_LIMIT\"}", cid.send(new JsonObject().put("join", "lobby")));
        assertEquals("{\"join\":\"OK\"}", cid.send(new JsonObject().put("join", "kitchen")));
        assertEquals("{\"join\":\"OK\"}", cid.send(new JsonObject().put("join", "garden")));
        assertEquals("{\"join\":\"SESSION_ROOM_LIMIT\"}", cid.send(new JsonObject().put("join", "attic")));

        // ann is a lobby member and receives its own broadcast; cid is not in the lobby and gets
        // nothing.
        ann.socket.writeTextMessage(new JsonObject().put("room", "lobby").put("say", "hello lobby").encode());
        assertEquals("hello lobby", ann.next());
        assertEquals("hello lobby", bob.next());
        cid.expectNothing();

        // Addressed by session id, so only cid receives it.
        bob.socket.writeTextMessage(new JsonObject().put("to", cid.session).put("say", "psst").encode());
        assertEquals("psst", cid.next());
        ann.expectNothing();
        bob.expectNothing();

        // Sent to every session, the sender included.
        cid.socket.writeTextMessage(new JsonObject().put("everyone", "bye").encode());
        for (Client client : List.of(ann, bob, cid)) {
            assertEquals("{\"everyone\":\"bye\"}", client.next());
        }

        // Pings of one tick reach every session, so the snapshot counts them too. A send is
        // counted when the server's write completes, which may come after the client has read it.
        JsonObject snapshot = new JsonObject();
        // Polls for up to three seconds until ann has seen a ping and at least 9 sends are
        // counted. The test sends seven inbound messages: four joins, the lobby message, the
        // direct one and the everyone message, which the messagesIn bound matches.
        for (int i = 0; i < 150 && (ann.pings.get() == 0 || snapshot.getLong("messagesOut", 0L) < 9); i++) {
            TestApp.sleep(20);
            snapshot = bean(WsMetrics.class).snapshot(bean(WsSessionManager.class), rooms);
        }
        assertTrue(ann.pings.get() > 0, "no ping within websocket.ping-interval-seconds");
        // Three connections assumes the sessions of earlier tests have closed by this point.
        assertEquals(3, snapshot.getInteger("connections"));
        assertTrue(snapshot.getLong("broadcasts") >= 2, snapshot.encode());
        assertTrue(snapshot.getLong("messagesIn") >= 7 && snapshot.getLong("messagesOut") >= 9, snapshot.encode());
        // Room names are stored with the live: prefix.
        assertTrue(rooms.rooms().contains("live:lobby"));

        await(ann.socket.close());
        // ann leaves the lobby after its close is handled, so the count is polled until only bob
        // remains.
        for (int i = 0; i < 50 && rooms.memberCount("lobby") > 1; i++) {
            TestApp.sleep(20);
        }
        assertEquals(1, rooms.memberCount("lobby"));
        await(bob.socket.close());
        await(cid.socket.close());
    }

    @Test
    void interceptorsGuardHandshakesMessagesAndClose() throws Exception {
        // Without a token the handshake is refused with 401, and the JSON error body is read by
        // its Content-Length.
        assertEquals(List.of("HTTP/1.1 401 Unauthorized", "{\"error\":\"token required\"}"), handshake("/ws/chat"));

        WsInterceptors.CALLS.clear();
        Client dan = new Client("/ws/chat?token=dan");
        // The order is: authentication on the handshake, then the filter, then the open call with
        // the user name.
        assertEquals(List.of("auth.handshake", "filter.handshake", "auth.open dan"), callsOf("dan"));

        // The interceptor rejects text "spam" and answers with an error frame; accepted text is
        // echoed, and the filter's after call records it.
        assertEquals(new JsonObject().put("type", "error").put("reason", "message rejected by interceptor"),
                new JsonObject(dan.send(new JsonObject().put("text", "spam"))));
        assertEquals("echo fine", dan.send(new JsonObject().put("text", "fine")));

        // Close code 4001 and reason "done" are passed on to the close interceptor.
        await(dan.socket.close((short) 4001, "done"));
        // Waits until all five expected calls for dan are recorded.
        for (int i = 0; i < 50 && callsOf("dan").size() < 5; i++) {
            TestApp.sleep(20);
        }
        assertEquals(List.of("auth.handshake", "filter.handshake", "auth.open dan",
                "filter.after {\"text\":\"fine\"}", "auth.close dan 4001 done"), callsOf("dan"));

        // A connection dropped without a close frame reaches onError of interceptors and controller.
        WsApp.EVENTS.clear();
        // handshake closes its socket right after the 101, so eve's session ends without a close
        // frame.
        assertEquals("HTTP/1.1 101 Switching Protocols", handshake("/ws/chat?token=eve").get(0));
        for (int i = 0; i < 100 && !WsApp.EVENTS.contains("error eve"); i++) {
            TestApp.sleep(20);
        }
        assertTrue(WsInterceptors.CALLS.contains("auth.error eve"), WsInterceptors.CALLS.toString());
        assertTrue(WsApp.EVENTS.contains("error eve"), WsApp.EVENTS.toString());
    }

    /** Sessions of other tests may still be closing, so their close and error calls are left out. */
    private static List<String> callsOf(String user) {
        // The regex matches only auth.close and auth.error calls. These are kept only when the
        // user name appears between spaces, so "auth.close dan 4001 done" is kept for dan and
        // another user's close is dropped.
        return WsInterceptors.CALLS.stream()
                .filter(call -> !call.matches("auth\\.(close|error) .*") || call.contains(" " + user + " "))
                .toList();
    }
}
