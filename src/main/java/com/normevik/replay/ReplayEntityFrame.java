/*
 * One sampled state of a non-player entity: position, look, velocity, optional health (nullable
 * Double), fire ticks, vehicle, passengers and custom name.
 */
package com.normevik.replay;

import java.util.List;
import java.util.UUID;

public record ReplayEntityFrame(
        long sequence,
        long capturedAtEpochMs,
        UUID entityUuid,
        String entityType,
        String world,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        double velocityX,
        double velocityY,
        double velocityZ,
        Double health,
        int fireTicks,
        UUID vehicleUuid,
        List<UUID> passengers,
        String customName) {}
