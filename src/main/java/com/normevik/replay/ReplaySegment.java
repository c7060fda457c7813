/*
 * One stored chunk of captured data: format version, creation time, a maxSequence value, and lists
 * of player frames, inventory, combat, projectile, entity, animation, world and server samples.
 * ReplaySegmentStore writes and reads segments as gzip JSON, filters them by createdAtEpochMs and
 * returns them sorted by it.
 */
package com.normevik.replay;

import java.util.List;

public record ReplaySegment(
        int formatVersion,
        long createdAtEpochMs,
        long maxSequence,
        List<ReplayFrame> frames,
        List<ReplayInventorySnapshot> inventorySnapshots,
        List<ReplayCombatEvent> combatEvents,
        List<ReplayProjectileEvent> projectileEvents,
        List<ReplayProjectileFrame> projectileFrames,
        List<ReplayEntityEvent> entityEvents,
        List<ReplayEntityFrame> entityFrames,
        List<ReplayAnimationEvent> animationEvents,
        List<ReplayWorldEvent> worldEvents,
        List<ReplayServerSample> serverSamples) {
    /**
     * A form for callers without animation data; it passes List.of() in the animationEvents slot.
     */
    public ReplaySegment(int formatVersion, long createdAtEpochMs, long maxSequence,
                         List<ReplayFrame> frames, List<ReplayInventorySnapshot> inventorySnapshots,
                         List<ReplayCombatEvent> combatEvents, List<ReplayProjectileEvent> projectileEvents,
                         List<ReplayProjectileFrame> projectileFrames, List<ReplayEntityEvent> entityEvents,
                         List<ReplayEntityFrame> entityFrames, List<ReplayWorldEvent> worldEvents,
                         List<ReplayServerSample> serverSamples) {
        this(formatVersion, createdAtEpochMs, maxSequence, frames, inventorySnapshots, combatEvents,
            projectileEvents, projectileFrames, entityEvents, entityFrames, List.of(), worldEvents, serverSamples);
    }
}
