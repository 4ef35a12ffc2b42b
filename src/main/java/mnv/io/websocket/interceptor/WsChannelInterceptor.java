package mnv.io.websocket.interceptor;

import mnv.io.websocket.session.WsSession;

/**
 * Intercepts WebSocket upgrade, messages, and close. Pre-hooks run outer (lower index)
 * first; post-hooks run inner (highest index) first.
 */
public interface WsChannelInterceptor {

    /**
     * @return false to reject the handshake (websocket will not open).
     */
    default boolean beforeHandshake(WsHandshakeContext ctx) {
        return true;
    }

    /**
     * Called once the socket is open. Typical use is copying handshake attributes onto the
     * session.
     */
    default void afterOpen(WsSession session, WsHandshakeContext ctx) {
    }

    /**
     * @return false to drop this text message before handler dispatch.
     */
    default boolean beforeMessage(WsSession session, String message) {
        return true;
    }

    default void afterMessage(WsSession session, String message) {
    }

    /**
     * Runs after the connection has closed, with the close code and reason.
     */
    default void afterClose(WsSession session, WsCloseContext ctx) {
    }

    /**
     * Exceptions thrown here are swallowed by the chain.
     */
    default void onError(WsSession session, Throwable error) {
    }
}
