package com.normevik.replay;

import java.util.UUID;

/** Evento discreto del mundo registrado en una replay. */
public record ReplayWorldEvent(
		long sequence,
		long capturedAtEpochMs,
		String type,
		UUID actorUuid,
		String world,
		int x,
		int y,
		int z,
		String material,
		String previousMaterial,
		String blockData,
		String previousBlockData) {
}
