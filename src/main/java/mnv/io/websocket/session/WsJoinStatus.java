/*
 * Reasons a room join can end, with OK marking success.
 */
package mnv.io.websocket.session;

public enum WsJoinStatus {
    OK,
    SESSION_ROOM_LIMIT,
    ROOM_MEMBER_LIMIT
}
