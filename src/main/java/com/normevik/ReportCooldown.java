package com.normevik;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Per-sender minimum delay between reports. Expired entries are removed
 * during cleanup, keeping the map bounded by the number of players that
 * reported recently.
 */
final class ReportCooldown {
    /** Sweep once this many senders are tracked. */
    private static final int CLEANUP_THRESHOLD = 512;

    private final long cooldownMs;
    private final LongSupplier clock;
    private final Map<UUID, Long> lastUse = new HashMap<>();

    ReportCooldown(long cooldownMs, LongSupplier clock) {
        this.cooldownMs = cooldownMs;
        this.clock = clock;
    }

    /** Milliseconds left before this sender may report again; 0 if allowed now. */
    long remainingMs(UUID sender) {
        // A cooldown of 0 or less disables tracking entirely: mark stores nothing and nobody
        // waits.
        if (cooldownMs <= 0) {
            return 0;
        }
        Long last = lastUse.get(sender);
        if (last == null) {
            return 0;
        }
        // Example: cooldown 60000 ms, marked 15000 ms ago, gives 45000 left. Never negative.
        return Math.max(0, cooldownMs - (clock.getAsLong() - last));
    }

    /** Records a report attempt, starting the cooldown window. */
    void mark(UUID sender) {
        if (cooldownMs <= 0) {
            return;
        }
        long now = clock.getAsLong();
        // Sweeps only once 512 senders are tracked, so most marks do no scan. Entries whose window
        // has fully passed are dropped.
        if (lastUse.size() >= CLEANUP_THRESHOLD) {
            lastUse.values().removeIf(at -> now - at >= cooldownMs);
        }
        lastUse.put(sender, now);
    }
}
