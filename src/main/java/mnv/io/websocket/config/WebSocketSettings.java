/*
 * Reads WebSocket options from ConfigLoader under websocket keys, each with a fixed default, and
 * copies the frame, message, compression and idle options onto Vert.x server options. Every getter
 * calls ConfigLoader on each use, and the class keeps no state of its own. The inbound buffer size
 * and the room and broadcast counts are clamped to at least 1, so a zero or negative setting
 * cannot turn them off.
 */
package mnv.io.websocket.config;

import io.vertx.core.http.HttpServerOptions;

import mnv.io.config.ConfigLoader;

/**
 * WebSocket configuration settings.
 */
public final class WebSocketSettings {

    private WebSocketSettings() {
    }

    public static boolean enabled() {
        return ConfigLoader.getBoolean("websocket.enabled", false);
    }

    public static boolean virtualThreadEnabled() {
        // When the websocket key is absent this falls back to the server-wide virtual-thread
        // setting, and to true when neither key is set.
        return ConfigLoader.getBoolean("websocket.virtual-thread",
                ConfigLoader.getBoolean("server.virtual-thread", true));
    }

    public static int inboundBufferSize() {
        int value = ConfigLoader.getInt("websocket.inbound-buffer-size", 8);
        // Clamped because this value is the initial fetch demand: a configured 0 or -4 becomes 1,
        // so messages still flow.
        return Math.max(1, value);
    }

    public static int maxFrameSize() {
        return ConfigLoader.getInt("websocket.max-frame-size", 64 * 1024);
    }

    public static int maxMessageSize() {
        return ConfigLoader.getInt("websocket.max-message-size", 256 * 1024);
    }

    public static boolean perMessageCompression() {
        return ConfigLoader.getBoolean("websocket.per-message-compression", true);
    }

    public static int idleTimeoutSeconds() {
        // The default of 0 means no idle timeout is set here, because apply only sets one when the
        // value is positive.
        return ConfigLoader.getInt("websocket.idle-timeout-seconds", 0);
    }

    public static int writeQueueMaxSize() {
        return ConfigLoader.getInt("websocket.write-queue-max-size", 65536);
    }

    public static String roomNamespace() {
        return ConfigLoader.getString("websocket.room-namespace", "live");
    }

    /**
     * When true, a single {@code ?room=X} query param auto-joins on connect.
     */
    public static boolean allowQueryRoomJoin() {
        return ConfigLoader.getBoolean("websocket.allow-query-room-join", false);
    }

    public static int maxRoomsPerSession() {
        return Math.max(1, ConfigLoader.getInt("websocket.max-rooms-per-session", 10));
    }

    public static int maxMembersPerRoom() {
        return Math.max(1, ConfigLoader.getInt("websocket.max-members-per-room", 500));
    }

    public static int broadcastBatchSize() {
        return Math.max(1, ConfigLoader.getInt("websocket.broadcast-batch-size", 32));
    }

    public static int pingIntervalSeconds() {
        return ConfigLoader.getInt("websocket.ping-interval-seconds", 0);
    }

    /**
     * When WebSocket support is disabled, this returns without touching the options. Otherwise it
     * always sets the frame size, message size and compression flag and turns on TCP keep-alive,
     * but it sets the idle timeout only when it is above zero.
     */
    public static void apply(HttpServerOptions options) {
        if (!enabled()) {
            return;
        }
        options.setMaxWebSocketFrameSize(maxFrameSize());
        options.setMaxWebSocketMessageSize(maxMessageSize());
        options.setPerMessageWebSocketCompressionSupported(perMessageCompression());
        int idle = idleTimeoutSeconds();
        if (idle > 0) {
            options.setIdleTimeout(idle);
        }
        options.setTcpKeepAlive(true);
    }
}
