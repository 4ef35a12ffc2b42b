package apps.ws;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mnv.io.websocket.interceptor.WsChannelInterceptor;
import mnv.io.websocket.interceptor.WsCloseContext;
import mnv.io.websocket.interceptor.WsHandshakeContext;
import mnv.io.websocket.interceptor.WsInterceptor;
import mnv.io.websocket.interceptor.WsInterceptorMapping;
import mnv.io.websocket.session.WsSession;

/** A global WebSocket interceptor that needs ?token= and a mapped one that drops "spam". */
public final class WsInterceptors {

    /**
     * Written from handshakes and session handlers on different threads, hence copy-on-write.
     */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    private WsInterceptors() {
    }

    @WsInterceptor(index = 5)
    public static class Auth implements WsChannelInterceptor {

        @Override
        public boolean beforeHandshake(WsHandshakeContext ctx) {
            String token = ctx.queryParam("token");
            // Only a null token is refused; any value read here becomes the user name.
            if (token == null) {
                // reject sends the 401 answer with the JSON error body, and returning false stops
                // the handshake from going on.
                ctx.reject(401, new JsonObject().put("error", "token required"));
                return false;
            }
            // Set during the handshake and read back later as session.get("user") in afterOpen,
            // afterClose, onError and WsApp.
            ctx.setAttribute("user", token);
            CALLS.add("auth.handshake");
            return true;
        }

        @Override
        public void afterOpen(WsSession session, WsHandshakeContext ctx) {
            CALLS.add("auth.open " + session.get("user"));
        }

        @Override
        public void afterClose(WsSession session, WsCloseContext ctx) {
            // Records the close code and reason, e.g. "auth.close a 1000 bye".
            CALLS.add("auth.close " + session.get("user") + " " + ctx.code() + " " + ctx.reason());
        }

        @Override
        public void onError(WsSession session, Throwable error) {
            CALLS.add("auth.error " + session.get("user"));
        }
    }

    @WsInterceptor(index = 0)
    @WsInterceptorMapping("/ws/**")
    public static class SpamFilter implements WsChannelInterceptor {

        @Override
        public boolean beforeHandshake(WsHandshakeContext ctx) {
            CALLS.add("filter.handshake");
            return true;
        }

        @Override
        public boolean beforeMessage(WsSession session, String message) {
            // Any text containing "spam" returns false and is dropped before WsApp.message sees
            // it.
            return !message.contains("spam");
        }

        @Override
        public void afterMessage(WsSession session, String message) {
            CALLS.add("filter.after " + message);
        }
    }
}
