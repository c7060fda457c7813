/*
 * One entity event: sequence, time, type, entity, acting player, world position, a numeric value
 * and detail.
 */
package com.normevik.replay;

import java.util.UUID;

public record ReplayEntityEvent(
        long sequence,
        long capturedAtEpochMs,
        String type,
        UUID entityUuid,
        String entityType,
        UUID actorUuid,
        String world,
        double x,
        double y,
        double z,
        double value,
        String detail) {}
