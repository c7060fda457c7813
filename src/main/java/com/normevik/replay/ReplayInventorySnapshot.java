/*
 * Inventory contents of one player at a sequence point, with the selected slot.
 */
package com.normevik.replay;

import java.util.List;
import java.util.UUID;

public record ReplayInventorySnapshot(long sequence, long capturedAtEpochMs, UUID playerUuid, int selectedSlot,
    List<ReplayItemStackState> items) {}
