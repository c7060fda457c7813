/*
 * Replay metadata; read validates schema, identity, clock, ordering, time interval, chat flag and
 * limits.
 */
package com.normevik.replay;

import java.util.UUID;

public record ReplayHeader(String schema, UUID replayId, String serverId,
    String minecraftVersion, String pluginVersion, long createdAtEpochMs,
    long startedAtEpochMs, long endedAtEpochMs, String timeBase, String ordering,
    boolean chatIncluded, ReplayCaptureLimits limits) {}
