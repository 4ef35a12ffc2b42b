/*
 * Runs a list of channel interceptors for one lifecycle event. beforeHandshake, afterOpen and
 * beforeMessage walk the list from first to last. The two boolean hooks stop at the first false.
 * afterMessage, afterClose and onError walk it from last to first. Only onError contains
 * interceptor exceptions; on the other hooks, an exception ends the loop and reaches the caller.
 */
package mnv.io.websocket.interceptor;

import io.vertx.core.json.JsonObject;

import java.util.List;

import mnv.io.config.ConfigLoader;
import mnv.io.websocket.session.WsSession;

public final class WsInterceptorChain {

    private WsInterceptorChain() {
    }

    /** @return false if any interceptor rejects the handshake */
    public static boolean beforeHandshake(List<WsChannelInterceptor> interceptors, WsHandshakeContext ctx) {
        for (WsChannelInterceptor interceptor : interceptors) {
            if (!interceptor.beforeHandshake(ctx)) {
                // Short-circuits, so interceptors after the rejecting one are never asked.
                return false;
            }
        }
        return true;
    }

    public static void afterOpen(List<WsChannelInterceptor> interceptors, WsSession session, WsHandshakeContext ctx) {
        for (WsChannelInterceptor interceptor : interceptors) {
            interceptor.afterOpen(session, ctx);
        }
    }

    /** @return false if the message should not reach the handler */
    public static boolean beforeMessage(List<WsChannelInterceptor> interceptors, WsSession session, String message) {
        for (WsChannelInterceptor interceptor : interceptors) {
            if (!interceptor.beforeMessage(session, message)) {
                // The config key defaults to true, so the client receives an error frame unless
                // this is switched off.
                if (notifyOnDrop()) {
                    session.sendJson(new JsonObject()
                            .put("type", "error")
                            .put("reason", "message rejected by interceptor"));
                }
                return false;
            }
        }
        return true;
    }

    public static void afterMessage(List<WsChannelInterceptor> interceptors, WsSession session, String message) {
        // Reverse order: for [A, B, C], C runs first and A last.
        for (int i = interceptors.size() - 1; i >= 0; i--) {
            interceptors.get(i).afterMessage(session, message);
        }
    }

    public static void afterClose(List<WsChannelInterceptor> interceptors, WsSession session, WsCloseContext ctx) {
        for (int i = interceptors.size() - 1; i >= 0; i--) {
            interceptors.get(i).afterClose(session, ctx);
        }
    }

    public static void onError(List<WsChannelInterceptor> interceptors, WsSession session, Throwable error) {
        for (int i = interceptors.size() - 1; i >= 0; i--) {
            try {
                // Each failure is swallowed so the remaining interceptors still see the error.
                interceptors.get(i).onError(session, error);
            } catch (Exception ignored) {
                // do not cascade interceptor failures
            }
        }
    }

    private static boolean notifyOnDrop() {
        // Read again on every drop rather than cached.
        return ConfigLoader.getBoolean("websocket.interceptors.notify-on-drop", true);
    }
}
