/*
 * Handles each request on a mapped WebSocket route. A request without an Upgrade header gets a 426
 * JSON reply, and the interceptor chain may veto the handshake with a 403 or a status it chooses.
 * Otherwise the connection is upgraded: the session is registered, may join a room named in the
 * query, and is announced to the interceptors and to the controller's open handler, and only then
 * does it get a backpressured message pipeline. Handler work runs through WsHandlerExecutor, and
 * close tears down handler, rooms and session in a fixed order.
 */
package mnv.io.websocket.dispatcher;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import mnv.io.websocket.config.WebSocketSettings;
import mnv.io.websocket.handler.WsHandlerInvoker;
import mnv.io.websocket.interceptor.WsChannelInterceptor;
import mnv.io.websocket.interceptor.WsCloseContext;
import mnv.io.websocket.interceptor.WsHandshakeContext;
import mnv.io.websocket.interceptor.WsInterceptorChain;
import mnv.io.websocket.metrics.WsMetrics;
import mnv.io.websocket.runtime.WsHandlerExecutor;
import mnv.io.websocket.session.WsRoomRegistry;
import mnv.io.websocket.session.WsSession;
import mnv.io.websocket.session.WsSessionManager;

@Slf4j
final class WsUpgradeHandler {

    private final WsSessionManager sessionManager;
    private final WsRoomRegistry roomRegistry;
    private final WsMetrics metrics;

    WsUpgradeHandler(WsSessionManager sessionManager, WsRoomRegistry roomRegistry, WsMetrics metrics) {
        this.sessionManager = sessionManager;
        this.roomRegistry = roomRegistry;
        this.metrics = metrics;
    }

    void handle(
            RoutingContext ctx,
            WsRouteDefinition route,
            List<WsChannelInterceptor> interceptors) {
        // Only the header's presence is checked, not its value.
        if (!ctx.request().headers().contains("Upgrade")) {
            ctx.response()
                    .setStatusCode(426)
                    .putHeader("Content-Type", "application/json")
                    .end("{\"error\":\"Upgrade Required\",\"hint\":\"Use WebSocket client, not HTTP/Socket.IO\"}");
            return;
        }

        WsHandshakeContext handshake = WsHandshakeContext.of(ctx, route.routePath(), route.markers());
        // Interceptors run before any upgrade, so a veto leaves the connection as plain HTTP with
        // an error response.
        if (!WsInterceptorChain.beforeHandshake(interceptors, handshake)) {
            rejectUpgrade(ctx, handshake);
            return;
        }

        ctx.request().toWebSocket()
                .onSuccess(ws -> attach(ws, route.invoker(), interceptors, handshake))
                .onFailure(err -> {
                    log.warn("WebSocket upgrade failed on {}: {}", ctx.request().path(), err.getMessage());
                    // Upgrade failures go to the router's failure handling after being logged.
                    ctx.fail(err);
                });
    }

    private void attach(
            ServerWebSocket ws,
            WsHandlerInvoker invoker,
            List<WsChannelInterceptor> interceptors,
            WsHandshakeContext handshake) {
        ws.setWriteQueueMaxSize(WebSocketSettings.writeQueueMaxSize());

        WsSession session = new WsSession(ws);
        // Handshake attributes are copied before registration, so open handlers and interceptors
        // already see them on the session.
        handshake.applyAttributesTo(session);
        sessionManager.register(session);
        metrics.onConnect();

        // The room join happens before afterOpen, so interceptors observe the membership.
        joinRoomFromQuery(handshake, session);
        WsInterceptorChain.afterOpen(interceptors, session, handshake);

        // The message pipeline is attached inside the callback passed to open, so messages start
        // flowing only once open runs that callback; until then the paused socket holds them in
        // order. A binary handler is wired only when the invoker reports one.
        ws.pause();
        WsHandlerExecutor.execute(() -> invoker.open(session,
                () -> WsMessagePipeline.attach(ws,
                        (message, resume) -> handleText(invoker, interceptors, session, message, resume),
                        invoker.hasBinaryHandler()
                                ? (buffer, resume) -> handleBinary(invoker, interceptors, session, buffer, resume)
                                : null)));

        // Order on close: pending writes fail, handler, leave all rooms, interceptors, then removal
        // from the manager. The session stays registered while the close logic runs. Interceptors
        // get the peer's close code and reason, or the normal-closure default when the peer sent
        // none.
        ws.closeHandler(v -> {
            session.close();
            invoker.close(session);
            roomRegistry.leaveAll(session);
            WsInterceptorChain.afterClose(interceptors, session, ws.closeStatusCode() == null
                    ? WsCloseContext.unknown() : new WsCloseContext(ws.closeStatusCode(), ws.closeReason()));
            sessionManager.remove(session.getId());
        });
        // Errors reach the interceptors first and then the controller; this handler does not close
        // the socket.
        ws.exceptionHandler(err -> {
            WsInterceptorChain.onError(interceptors, session, err);
            invoker.error(session, err);
        });
    }

    private void handleText(
            WsHandlerInvoker invoker,
            List<WsChannelInterceptor> interceptors,
            WsSession session,
            String message,
            Runnable resume) {
        // The message is counted before the veto check, so a dropped message counts both as in and
        // as dropped.
        metrics.onMessageIn();
        if (!WsInterceptorChain.beforeMessage(interceptors, session, message)) {
            metrics.onDropped();
            // The demand must still be returned on a veto. With a buffer of 8, dropping without
            // resume would leave 7 slots, and after eight vetoes delivery would stop.
            resume.run();
            return;
        }
        // afterMessage and resume run only when the invoker calls the completion callback. If the
        // handler never completes, that demand slot is never returned.
        WsHandlerExecutor.execute(() -> invoker.message(session, message, () -> {
            WsInterceptorChain.afterMessage(interceptors, session, message);
            resume.run();
        }));
    }

    private void handleBinary(
            WsHandlerInvoker invoker,
            List<WsChannelInterceptor> interceptors,
            WsSession session,
            Buffer message,
            Runnable resume) {
        metrics.onMessageIn();
        // Binary frames skip the interceptor chain, and resume is passed straight to the invoker.
        WsHandlerExecutor.execute(() -> invoker.binary(session, message, resume));
    }

    private void joinRoomFromQuery(WsHandshakeContext handshake, WsSession session) {
        // The room parameter is ignored unless the setting allows it. A value of " lobby " joins
        // "lobby", and a blank value joins nothing.
        if (!WebSocketSettings.allowQueryRoomJoin()) {
            return;
        }
        String room = handshake.queryParam("room");
        if (room != null && !room.isBlank()) {
            roomRegistry.join(room.trim(), session);
        }
    }

    private static void rejectUpgrade(RoutingContext ctx, WsHandshakeContext handshake) {
        // If an interceptor already ended the response, its reply stands and nothing more is
        // written.
        if (ctx.response().ended()) {
            return;
        }
        // A body or status supplied through the handshake context replaces the default 403
        // Forbidden reply.
        JsonObject body = handshake.rejectBodyOr(new JsonObject()
                .put("error", "Forbidden")
                .put("status", 403)
                .put("hint", "WebSocket handshake rejected by interceptor"));
        ctx.response()
                .setStatusCode(handshake.rejectStatusOr(403))
                .putHeader("Content-Type", "application/json")
                .end(body.encode());
    }
}
