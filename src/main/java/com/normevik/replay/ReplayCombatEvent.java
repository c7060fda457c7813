/*
 * One combat event: sequence, capture time, actor and target UUIDs, world position, damage, target
 * health before, weapon.
 */
package com.normevik.replay;

import java.util.UUID;

public record ReplayCombatEvent(
        long sequence,
        long capturedAtEpochMs,
        String type,
        UUID actorUuid,
        UUID targetUuid,
        String world,
        double x,
        double y,
        double z,
        double damage,
        double targetHealthBefore,
        String weapon) {}
