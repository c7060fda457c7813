/*
 * A group of players in one fight; the constructor copies participants into an unmodifiable set.
 */
package com.normevik.replay;

import java.util.Set;
import java.util.UUID;

public record ReplayCombatSession(UUID sessionId, long startedAtEpochMs, long lastActivityAtEpochMs,
    Set<UUID> participants) {
    public ReplayCombatSession { participants = Set.copyOf(participants); }
}
