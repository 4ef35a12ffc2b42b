/*
 * Chat WebSocket endpoint exercising the session API. open sends a welcome and may complete late,
 * and message dispatches on the first key it recognises in a JSON command. Binary frames are
 * echoed with a prefix, and close and error are logged. Static counters and lists let a test
 * observe overlap, send futures and lifecycle order from outside, while the room registry and
 * broadcaster are injected by constructor and shared by all sessions.
 */
package apps.ws;

import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mnv.io.bootstrap.MnVXApplication;
import mnv.io.websocket.annotation.OnBinary;
import mnv.io.websocket.annotation.OnClose;
import mnv.io.websocket.annotation.OnError;
import mnv.io.websocket.annotation.OnMessage;
import mnv.io.websocket.annotation.OnOpen;
import mnv.io.websocket.annotation.WebSocketController;
import mnv.io.websocket.annotation.WebSocketMapping;
import mnv.io.websocket.session.WsBroadcaster;
import mnv.io.websocket.session.WsRoomRegistry;
import mnv.io.websocket.session.WsSession;

/** A chat endpoint at websocket.path + /chat. */
@WebSocketController
@WebSocketMapping("/chat")
public class WsApp {

    /**
     * Lifecycle log written by close and error; copy-on-write because handlers of different
     * sessions may add at the same time.
     */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    /**
     * One send future per flood frame, so a test can wait on them or check how they completed.
     */
    public static final List<Future<Void>> FLOOD = new CopyOnWriteArrayList<>();
    /**
     * Slow commands still waiting: raised when one arrives and lowered when its 50 ms delay ends.
     */
    public static final AtomicInteger IN_FLIGHT = new AtomicInteger();
    /**
     * Highest IN_FLIGHT ever reached. 1 means slow commands never overlapped, and 2 or more means
     * they did.
     */
    public static final AtomicInteger MOST_IN_FLIGHT = new AtomicInteger();

    private final WsRoomRegistry rooms;
    private final WsBroadcaster broadcaster;

    public WsApp(WsRoomRegistry rooms, WsBroadcaster broadcaster) {
        this.rooms = rooms;
        this.broadcaster = broadcaster;
    }

    public static void main(String[] args) {
        MnVXApplication.run(WsApp.class, args);
    }

    /** User "late" finishes opening 300 ms after the welcome. */
    @OnOpen
    public Future<Void> open(WsSession session) {
        // user is the attribute set at handshake from the token in WsInterceptors.Auth. The cast
        // selects the String overload of put.
        session.sendJson(new JsonObject().put("welcome", (String) session.get("user")).put("session", session.getId()));
        // For user "late" the returned future completes after an empty task delayed 300 ms. Every
        // other user's open completes at once.
        return "late".equals(session.get("user"))
                ? Future.fromCompletionStage(CompletableFuture.runAsync(() -> { }, CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS)))
                : Future.succeededFuture();
    }

    /**
     * Commands: throw, answer 50 ms later, flood n frames of 64 KiB, join a room, say to a room,
     * tell everyone, whisper to a session; else echo.
     */
    @OnMessage
    public Future<Void> message(WsSession session, JsonObject command) {
        // The check order decides commands with several keys: slow, flood, throw, join, room,
        // everyone, to, then echo. For example {"throw":"x","join":"a"} throws and never joins.
        if (command.containsKey("slow")) {
            // Counts this command first, then folds the new count into the peak.
            MOST_IN_FLIGHT.accumulateAndGet(IN_FLIGHT.incrementAndGet(), Math::max);
            // The delayed task lowers the count before "slow" is sent, so IN_FLIGHT covers only
            // the wait, not the send.
            return Future.fromCompletionStage(CompletableFuture.runAsync(IN_FLIGHT::decrementAndGet,
                    CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS))).compose(v -> session.sendText("slow"));
        }
        if (command.containsKey("flood")) {
            // Sends are queued without waiting on each. With flood 3, three 64 KiB text frames go
            // out and the handler completes at once, leaving their futures in FLOOD.
            for (int i = 0; i < command.getInteger("flood"); i++) {
                FLOOD.add(session.sendText("x".repeat(65536)));
            }
            return Future.succeededFuture();
        }
        if (command.containsKey("throw")) {
            // The exception leaves the handler directly rather than as a failed Future.
            throw new IllegalStateException(command.getString("throw"));
        }
        if (command.containsKey("join")) {
            // Answers with the name of the join result's status.
            return session.sendJson(new JsonObject().put("join", rooms.join(command.getString("join"), session).status().name()));
        }
        if (command.containsKey("room")) {
            // The say text goes to the named room.
            return broadcaster.toRoom(command.getString("room"), command.getString("say"));
        }
        if (command.containsKey("everyone")) {
            return broadcaster.toAll(new JsonObject().put("everyone", command.getString("everyone")));
        }
        if (command.containsKey("to")) {
            return broadcaster.toSession(command.getString("to"), command.getString("say"));
        }
        // Fallback: a command without a text key echoes "echo null".
        return session.sendText("echo " + command.getString("text"));
    }

    @OnBinary
    public void binary(WsSession session, Buffer bytes) {
        // The reply is "bin:" followed by the received bytes; the send result is not awaited.
        session.sendBinary(Buffer.buffer("bin:").appendBuffer(bytes));
    }

    @OnClose
    public void close(WsSession session) {
        EVENTS.add("close " + session.get("user"));
    }

    @OnError
    public void error(WsSession session, Throwable error) {
        EVENTS.add("error " + session.get("user"));
        // Logs first, then sends the error message back on the same session.
        session.sendText("error " + error.getMessage());
    }
}
