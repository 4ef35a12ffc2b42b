/*
 * Close code and reason; unknown() supplies 1000, normal closure, with an empty reason.
 */
package mnv.io.websocket.interceptor;

public record WsCloseContext(short code, String reason) {

    public static WsCloseContext unknown() {
        return new WsCloseContext((short) 1000, "");
    }
}
