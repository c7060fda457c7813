package com.normevik;

import java.time.Instant;

/**
 * Action the backend asks the server to apply to a player.
 */
record ServerAction(
        String id,
        String action,
        String playerUuid,
        String username,
        String duration,
        String reason,
        Instant expiresAt
) {
}
