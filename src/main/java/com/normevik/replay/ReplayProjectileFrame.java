/*
 * One sampled projectile position and velocity, with its owner and world.
 */
package com.normevik.replay;

import java.util.UUID;

public record ReplayProjectileFrame(long sequence, long capturedAtEpochMs, UUID projectileUuid,
    String projectileType, UUID ownerUuid, String world, double x, double y, double z,
    double velocityX, double velocityY, double velocityZ) {}
