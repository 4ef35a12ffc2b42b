/*
 * Trims a room name and prefixes it with the configured namespace and a colon, unless that prefix
 * is already present.
 */
package mnv.io.websocket.session;

import mnv.io.websocket.config.WebSocketSettings;

public final class WsRoomNames {

    private WsRoomNames() {
    }

    public static String normalize(String room) {
        if (room == null || room.isBlank()) {
            return null;
        }
        String trimmed = room.trim();
        String namespace = WebSocketSettings.roomNamespace();
        if (namespace == null || namespace.isBlank()) {
            return trimmed;
        }
        // With namespace "chat", both " lobby " and "chat:lobby" become "chat:lobby". A blank name
        // returns null.
        String prefix = namespace.trim() + ":";
        if (trimmed.startsWith(prefix)) {
            return trimmed;
        }
        return prefix + trimmed;
    }
}
