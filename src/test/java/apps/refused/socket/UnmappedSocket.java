/*
 * WebSocket controller declared without @WebSocketMapping, which StartupRefusalsTest expects start
 * to refuse.
 */
package apps.refused.socket;

import mnv.io.websocket.annotation.OnMessage;
import mnv.io.websocket.annotation.WebSocketController;
import mnv.io.websocket.session.WsSession;

@WebSocketController
public class UnmappedSocket {
    @OnMessage
    public void message(WsSession session, String text) {
    }
}
