/*
 * Holds the live sessions in a concurrent map keyed by session id. all returns a live view of the
 * values. closeAll closes each open session with code 1001 and the given reason, then empties the
 * map.
 */
package mnv.io.websocket.session;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mnv.io.annotation.Service;

@Service
public final class WsSessionManager {

    private final Map<String, WsSession> sessions = new ConcurrentHashMap<>();

    public void register(WsSession session) {
        sessions.put(session.getId(), session);
    }

    public void remove(String sessionId) {
        sessions.remove(sessionId);
    }

    public WsSession get(String sessionId) {
        return sessions.get(sessionId);
    }

    public Collection<WsSession> all() {
        return sessions.values();
    }

    public int count() {
        return sessions.size();
    }

    public void closeAll(String reason) {
        for (WsSession session : sessions.values()) {
            if (session.isOpen()) {
                session.close((short) 1001, reason);
            }
        }
        sessions.clear();
    }
}
