/*
 * One sampled state of a player: position, look, movement flags, ping, velocity, pose, health and
 * status counters, game mode, selected slot, held and worn item names, potion effects and
 * attributes. ReplayLiveEnvironment.needsRefresh reads its world and coordinates to judge whether
 * an environment snapshot is stale.
 */
package com.normevik.replay;

import java.util.List;
import java.util.UUID;

public record ReplayFrame(
        long sequence,
        long capturedAtEpochMs,
        UUID playerUuid,
        String playerName,
        String world,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        boolean onGround,
        boolean sprinting,
        boolean sneaking,
        int pingMillis,
        double velocityX,
        double velocityY,
        double velocityZ,
        String pose,
        double health,
        double absorption,
        String gameMode,
        int fireTicks,
        int freezeTicks,
        int remainingAir,
        int foodLevel,
        float saturation,
        int selectedSlot,
        float attackCooldown,
        String mainHand,
        String offHand,
        String helmet,
        String chestplate,
        String leggings,
        String boots,
        List<ReplayPotionEffectState> effects,
        List<ReplayAttributeState> attributes) {}
