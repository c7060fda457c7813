/*
 * Gathers everything written into one replay file: the target player, frames, event and entity
 * streams, server samples, environment, degradation data, an optional header and the actors seen.
 * ReplayArtifactWriter serializes the whole record. It builds the file name from createdAtEpochMs,
 * targetUuid and the header's replayId. ReplayArtifactStore charges the file to targetUuid's
 * quota. The two shorter constructors chain into the canonical one, filling omitted components
 * with empty lists or null.
 */
package com.normevik.replay;

import java.util.List;
import java.util.UUID;

/**
 * header may be null; the writer then names the file with a random id instead of a replay id.
 */
public record ReplayCapture(int formatVersion, long createdAtEpochMs, UUID targetUuid,
                            String targetName, List<ReplayFrame> frames,
                            List<ReplayInventorySnapshot> inventorySnapshots,
                            List<ReplayCombatEvent> combatEvents,
                            List<ReplayCombatSession> combatSessions,
                            List<ReplayProjectileEvent> projectileEvents,
                            List<ReplayProjectileFrame> projectileFrames,
                            List<ReplayEntityEvent> entityEvents,
                            List<ReplayEntityFrame> entityFrames,
                            List<ReplayAnimationEvent> animationEvents,
                            List<ReplayWorldEvent> worldEvents,
                            List<ReplayServerSample> serverSamples,
                            ReplayEnvironmentSnapshot environment,
                            ReplayDegradation degradation,
                            ReplayHeader header,
                            List<ReplayActor> actors) {
    /**
     * Takes no animation events, header or actors. It passes a null header and an empty actor list
     * to the next constructor, which then adds the empty animation list.
     */
    public ReplayCapture(int formatVersion, long createdAtEpochMs, UUID targetUuid,
                         String targetName, List<ReplayFrame> frames,
                         List<ReplayInventorySnapshot> inventorySnapshots,
                         List<ReplayCombatEvent> combatEvents,
                         List<ReplayCombatSession> combatSessions,
                         List<ReplayProjectileEvent> projectileEvents,
                         List<ReplayProjectileFrame> projectileFrames,
                         List<ReplayEntityEvent> entityEvents,
                         List<ReplayEntityFrame> entityFrames,
                         List<ReplayWorldEvent> worldEvents,
                         List<ReplayServerSample> serverSamples,
                         ReplayEnvironmentSnapshot environment,
                         ReplayDegradation degradation) {
        this(formatVersion, createdAtEpochMs, targetUuid, targetName, frames,
                inventorySnapshots, combatEvents, combatSessions, projectileEvents,
                projectileFrames, entityEvents, entityFrames, worldEvents, serverSamples,
                environment, degradation, null, List.of());
    }

    /**
     * Takes every component except animation events, so it serves both direct callers and the
     * shorter constructor above.
     */
    public ReplayCapture(int formatVersion, long createdAtEpochMs, UUID targetUuid,
                         String targetName, List<ReplayFrame> frames,
                         List<ReplayInventorySnapshot> inventorySnapshots,
                         List<ReplayCombatEvent> combatEvents,
                         List<ReplayCombatSession> combatSessions,
                         List<ReplayProjectileEvent> projectileEvents,
                         List<ReplayProjectileFrame> projectileFrames,
                         List<ReplayEntityEvent> entityEvents,
                         List<ReplayEntityFrame> entityFrames,
                         List<ReplayWorldEvent> worldEvents,
                         List<ReplayServerSample> serverSamples,
                         ReplayEnvironmentSnapshot environment,
                         ReplayDegradation degradation,
                         ReplayHeader header,
                         List<ReplayActor> actors) {
        // The immutable empty List.of() fills the animationEvents slot between entityFrames and
        // worldEvents, so the canonical component order is kept.
        this(formatVersion, createdAtEpochMs, targetUuid, targetName, frames,
                inventorySnapshots, combatEvents, combatSessions, projectileEvents,
                projectileFrames, entityEvents, entityFrames, List.of(), worldEvents,
                serverSamples, environment, degradation, header, actors);
    }
}
