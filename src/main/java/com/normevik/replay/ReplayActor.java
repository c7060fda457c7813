package com.normevik.replay;

import java.util.UUID;

/** Jugador u operador real presente dentro de la ventana temporal y geográfica de un replay. */
public record ReplayActor(UUID playerUuid, String playerName, String role,
        long firstSeenAtEpochMs, long lastSeenAtEpochMs, ReplaySkin skin) {
    /**
     * Shorthand for actors without skin data; the skin component is left null.
     */
    public ReplayActor(UUID playerUuid, String playerName, String role,
            long firstSeenAtEpochMs, long lastSeenAtEpochMs) {
        this(playerUuid, playerName, role, firstSeenAtEpochMs, lastSeenAtEpochMs, null);
    }
}
