/*
 * Tracks which sessions are in which rooms and enforces the per-session and per-room limits from
 * settings. join, leave and leaveAll are synchronized on the registry. They update both maps plus
 * the session's "ws.rooms" attribute, which holds an immutable copy of its rooms. The read methods
 * use the concurrent maps without the lock. The broadcaster reads room members from here, and
 * metrics reads room names and counts.
 */
package mnv.io.websocket.session;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mnv.io.annotation.Service;
import mnv.io.websocket.config.WebSocketSettings;

/**
 * Bidirectional room membership with limits from {@link WebSocketSettings}.
 */
@Service
public final class WsRoomRegistry {

    /**
     * These two maps must change together: room to session ids, and session id to rooms. Every
     * join and leave updates both under this registry's lock, so limits hold and no join lands in
     * a room set that a concurrent leave is dropping.
     */
    private final ConcurrentHashMap<String, Set<String>> roomMembers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Set<String>> sessionRooms = new ConcurrentHashMap<>();

    /**
     * A null or blank room, or a null session, reports SESSION_ROOM_LIMIT with the raw room name.
     * Rejoining a room already held passes both limit checks. With a limit of 3, a session holding
     * three rooms can rejoin one of them but cannot add a fourth. The session limit is checked
     * before the member limit, and nothing is added until both pass.
     */
    public synchronized WsJoinResult join(String room, WsSession session) {
        String normalized = WsRoomNames.normalize(room);
        if (normalized == null || session == null) {
            return WsJoinResult.fail(WsJoinStatus.SESSION_ROOM_LIMIT, room);
        }

        Set<String> owned = sessionRooms.computeIfAbsent(session.getId(), k -> ConcurrentHashMap.newKeySet());
        if (!owned.contains(normalized) && owned.size() >= WebSocketSettings.maxRoomsPerSession()) {
            return WsJoinResult.fail(WsJoinStatus.SESSION_ROOM_LIMIT, normalized);
        }

        Set<String> members = roomMembers.computeIfAbsent(normalized, k -> ConcurrentHashMap.newKeySet());
        if (!members.contains(session.getId()) && members.size() >= WebSocketSettings.maxMembersPerRoom()) {
            return WsJoinResult.fail(WsJoinStatus.ROOM_MEMBER_LIMIT, normalized);
        }

        // The attribute gets a copy, so whoever holds it never sees later changes to the live set.
        members.add(session.getId());
        owned.add(normalized);
        session.put("ws.rooms", Set.copyOf(owned));
        return WsJoinResult.success(normalized);
    }

    /**
     * Returns false when the session was not in the room. The room's set is dropped once its last
     * member leaves.
     */
    public synchronized boolean leave(String room, WsSession session) {
        String normalized = WsRoomNames.normalize(room);
        if (normalized == null || session == null) {
            return false;
        }
        Set<String> owned = sessionRooms.get(session.getId());
        if (owned == null || !owned.remove(normalized)) {
            return false;
        }
        if (owned.isEmpty()) {
            sessionRooms.remove(session.getId());
            session.put("ws.rooms", Set.of());
        } else {
            session.put("ws.rooms", Set.copyOf(owned));
        }
        removeMember(normalized, session.getId());
        return true;
    }

    public synchronized void leaveAll(WsSession session) {
        if (session == null) {
            return;
        }
        // The session's whole entry is removed at once, so isMember and roomsFor never see a
        // partly emptied set for it.
        Set<String> owned = sessionRooms.remove(session.getId());
        if (owned == null) {
            return;
        }
        for (String room : owned) {
            removeMember(room, session.getId());
        }
        session.put("ws.rooms", Set.of());
    }

    public boolean isMember(WsSession session, String room) {
        if (session == null) {
            return false;
        }
        String normalized = WsRoomNames.normalize(room);
        if (normalized == null) {
            return false;
        }
        Set<String> owned = sessionRooms.get(session.getId());
        return owned != null && owned.contains(normalized);
    }

    public Set<String> roomsFor(WsSession session) {
        if (session == null) {
            return Set.of();
        }
        Set<String> owned = sessionRooms.get(session.getId());
        // Returns a read-only view of the live set, so it reflects later joins and leaves rather
        // than being a copy.
        return owned == null ? Set.of() : Collections.unmodifiableSet(owned);
    }

    public Set<String> sessionIds(String room) {
        String normalized = WsRoomNames.normalize(room);
        if (normalized == null) {
            return Set.of();
        }
        Set<String> members = roomMembers.get(normalized);
        return members == null ? Set.of() : Collections.unmodifiableSet(members);
    }

    public int memberCount(String room) {
        return sessionIds(room).size();
    }

    public Set<String> rooms() {
        return Collections.unmodifiableSet(roomMembers.keySet());
    }

    /**
     * Not synchronized, and it leaves each session's "ws.rooms" attribute unchanged.
     */
    public void clear() {
        roomMembers.clear();
        sessionRooms.clear();
    }

    private void removeMember(String room, String sessionId) {
        Set<String> members = roomMembers.get(room);
        if (members == null) {
            return;
        }
        members.remove(sessionId);
        if (members.isEmpty()) {
            // The two-argument remove drops the entry only if it still maps to this exact set.
            roomMembers.remove(room, members);
        }
    }
}
