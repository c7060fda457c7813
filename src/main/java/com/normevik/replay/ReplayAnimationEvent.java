package com.normevik.replay;

import java.util.UUID;

/** Animación de brazo observada mediante eventos confiables/Bukkit de Paper. */
public record ReplayAnimationEvent(long sequence, long capturedAtEpochMs, String type,
        UUID playerUuid, String hand, String item, int durationTicks, double value) {
}
