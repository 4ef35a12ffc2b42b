package mnv.io.websocket.session;

/**
 * Outcome of a room join: the status and the room name, normalized when normalization succeeded.
 * ok is true only for OK.
 */
public record WsJoinResult(WsJoinStatus status, String room) {

    public boolean ok() {
        return status == WsJoinStatus.OK;
    }

    public static WsJoinResult success(String room) {
        return new WsJoinResult(WsJoinStatus.OK, room);
    }

    public static WsJoinResult fail(WsJoinStatus status, String room) {
        return new WsJoinResult(status, room);
    }
}
