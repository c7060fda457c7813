package com.normevik;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Resolves the logical {@code server_id} reported to the backend.
 *
 * <p>Resolution order (first non-blank wins):
 * <ol>
 *   <li>{@code server-id} top-level config key</li>
 *   <li>{@code enforcement.server-id}</li>
 *   <li>Fallback {@code "minecraft-" + port}</li>
 * </ol>
 */
final class ServerId {
    static final int MAX_LENGTH = 64;

    private ServerId() {
    }

    static String from(FileConfiguration config, int serverPort) {
        String configured = config.getString("server-id", "");
        // A null or blank top-level key falls through to enforcement.server-id.
        if (configured == null || configured.isBlank()) {
            configured = config.getString("enforcement.server-id", "");
        }
        if (configured == null || configured.isBlank()) {
            // Example: port 25565 gives "minecraft-25565". This fallback skips the length check.
            return "minecraft-" + serverPort;
        }
        // Trimmed before the length check, so surrounding spaces don't count. An over-long id
        // fails startup instead of being cut.
        configured = configured.trim();
        if (configured.length() > MAX_LENGTH) {
            throw new IllegalArgumentException(
                    "server-id no puede superar " + MAX_LENGTH + " caracteres"
            );
        }
        return configured;
    }
}
