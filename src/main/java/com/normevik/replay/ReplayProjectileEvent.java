/*
 * One projectile event: sequence, time, type, projectile, owner, hit entity or block, world
 * position and velocity.
 */
package com.normevik.replay;

import java.util.UUID;

public record ReplayProjectileEvent(
        long sequence,
        long capturedAtEpochMs,
        String type,
        UUID projectileUuid,
        String projectileType,
        UUID ownerUuid,
        UUID hitEntityUuid,
        String world,
        double x,
        double y,
        double z,
        double velocityX,
        double velocityY,
        double velocityZ,
        String hitBlock) {}
