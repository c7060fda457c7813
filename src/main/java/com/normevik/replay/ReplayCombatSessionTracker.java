/*
 * Groups actor–target pairs into combat sessions, held in a deque that is capped at capacity.
 * record merges every still-live session that shares a player with the new pair, and does so
 * transitively, into one session appended at the tail. The other methods only read the deque,
 * filtering by time window, participant or idle time. Sessions that have timed out stay in the
 * deque until capacity evicts them or clear is called.
 */
package com.normevik.replay;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class ReplayCombatSessionTracker {
    private final long timeoutMillis;
    private final int capacity;
    private final Deque<ReplayCombatSession> sessions = new ArrayDeque<>();
    private long discarded;

    public ReplayCombatSessionTracker(long timeoutMillis, int capacity) {
        if (timeoutMillis <= 0 || capacity <= 0) throw new IllegalArgumentException("limits must be positive");
        this.timeoutMillis = timeoutMillis;
        this.capacity = capacity;
    }

    public ReplayCombatSession record(UUID actor, UUID target, long now) {
        Set<UUID> connected = new HashSet<>();
        connected.add(actor);
        connected.add(target);
        List<ReplayCombatSession> merged = new ArrayList<>();
        boolean changed;
        // The loop repeats until a pass adds nothing, so chains join. With the deque
        // [{D,E},{A,D}], record(B,A) adds {A,D} in the first pass and {D,E} via D in the second,
        // giving {A,B,D,E}.
        do {
            changed = false;
            for (ReplayCombatSession session : sessions) {
                // A session idle longer than timeoutMillis is never merged; the pair then starts a
                // fresh session with a random id.
                if (merged.contains(session) || now - session.lastActivityAtEpochMs() > timeoutMillis
                    || session.participants().stream().noneMatch(connected::contains)) continue;
                merged.add(session);
                connected.addAll(session.participants());
                changed = true;
            }
        } while (changed);
        // The id of the first merged session in deque order is reused, and the earliest start
        // among the merged sessions is kept.
        UUID id = merged.isEmpty() ? UUID.randomUUID() : merged.get(0).sessionId();
        long startedAt = merged.stream().mapToLong(ReplayCombatSession::startedAtEpochMs).min().orElse(now);
        sessions.removeAll(merged);
        ReplayCombatSession result = new ReplayCombatSession(id, startedAt, now, connected);
        // Eviction drops the head, which is the least recently recorded session, and counts it in
        // discarded.
        if (sessions.size() == capacity) {
            sessions.removeFirst();
            discarded++;
        }
        sessions.addLast(result);
        return result;
    }

    /**
     * Sessions whose active span overlaps [since, until] and that include the player, in deque
     * order.
     */
    public List<ReplayCombatSession> involving(UUID player, long since, long until) {
        return sessions.stream().filter(session -> session.lastActivityAtEpochMs() >= since)
            .filter(session -> session.startedAtEpochMs() <= until)
            .filter(session -> session.participants().contains(player)).toList();
    }

    public int activeCount(long now) {
        return (int) sessions.stream()
            .filter(session -> now - session.lastActivityAtEpochMs() <= timeoutMillis).count();
    }

    /**
     * Sessions that started no earlier than oldestStartedAt and have been idle past the timeout.
     */
    public List<ReplayCombatSession> completed(long now, long oldestStartedAt) {
        return sessions.stream().filter(session -> session.startedAtEpochMs() >= oldestStartedAt)
            .filter(session -> now - session.lastActivityAtEpochMs() > timeoutMillis).toList();
    }

    public int size() { return sessions.size(); }
    public long discarded() { return discarded; }
    public void clear() { sessions.clear(); }
}
