/*
 * A live view of one target at one moment, holding actor frames, actor metadata, entity frames and
 * world events.
 */
package com.normevik.replay;

import java.util.List;
import java.util.UUID;

public record ReplayLiveSnapshot(
        long capturedAtEpochMs,
        UUID targetUuid,
        String targetName,
        String world,
        List<ReplayFrame> actors,
        List<ReplayActor> actorMetadata,
        List<ReplayEntityFrame> entityFrames,
        List<ReplayWorldEvent> worldEvents) {
    /**
     * A shorter form that leaves actorMetadata and entityFrames empty.
     */
    public ReplayLiveSnapshot(long capturedAtEpochMs, UUID targetUuid, String targetName, String world,
                              List<ReplayFrame> actors, List<ReplayWorldEvent> worldEvents) {
        this(capturedAtEpochMs, targetUuid, targetName, world, actors, List.of(), List.of(), worldEvents);
    }
}
