/*
 * Periodically sends an application-level JSON ping, as a text frame, to every open session. It
 * uses one Vert.x periodic timer, whose id is kept so stop can cancel it. Pings that are written
 * successfully are counted as outbound messages in the metrics.
 */
package mnv.io.websocket.metrics;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import lombok.extern.slf4j.Slf4j;

import mnv.io.websocket.config.WebSocketSettings;
import mnv.io.websocket.session.WsSession;
import mnv.io.websocket.session.WsSessionManager;

@Slf4j
public final class WsPingScheduler {

    private final Vertx vertx;
    private final WsSessionManager sessions;
    private final WsMetrics metrics;
    private Long timerId;

    public WsPingScheduler(Vertx vertx, WsSessionManager sessions, WsMetrics metrics) {
        this.vertx = vertx;
        this.sessions = sessions;
        this.metrics = metrics;
    }

    public void start() {
        int seconds = WebSocketSettings.pingIntervalSeconds();
        // A zero or negative interval disables pinging. With 30 seconds, the timer fires every
        // 30000 ms.
        if (seconds <= 0) {
            return;
        }
        long intervalMs = seconds * 1000L;
        timerId = vertx.setPeriodic(intervalMs, id -> pingAll());
        log.info("WebSocket ping scheduler started (interval={}s)", seconds);
    }

    public void stop() {
        if (timerId != null) {
            vertx.cancelTimer(timerId);
            timerId = null;
        }
    }

    private void pingAll() {
        // The ping is encoded once per tick and reused for every session. "at" holds the send time
        // in epoch milliseconds.
        var ping = new JsonObject().put("op", "ping").put("at", System.currentTimeMillis());
        String payload = ping.encode();
        for (WsSession session : sessions.all()) {
            if (!session.isOpen()) {
                continue;
            }
            // A failed ping is only logged at debug level; it does not close the session.
            session.sendText(payload)
                    .onSuccess(v -> metrics.onMessageOut())
                    .onFailure(err -> log.debug("WS ping failed for {}: {}", session.getId(), err.getMessage()));
        }
    }
}
