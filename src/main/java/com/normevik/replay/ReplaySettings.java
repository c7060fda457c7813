/*
 * Builds the replay settings from the replays section of a Bukkit configuration, reading each key
 * under the replays. prefix with a default. Every integer, long and double option is checked
 * against a closed range, and an out-of-range value throws IllegalArgumentException naming the
 * full key. Booleans and the world list are taken as read. Two per-player limits use global limits
 * read first as their upper bound, and the excluded world names become an immutable set without
 * duplicates.
 */
package com.normevik.replay;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Bloque {@code replays:} de config.yml, validado al cargar. Un valor que el recorder no puede
 * usar lanza IllegalArgumentException y la grabación queda desactivada.
 */
public record ReplaySettings(
        boolean enabled,
        boolean liveEnabled,
        int liveMaxWatchers,
        int retrospectiveSeconds,
        int postReportSeconds,
        int sampleRateTicks,
        int segmentSeconds,
        int maxBufferFrames,
        int maxBufferFramesPerPlayer,
        long maxLocalDiskBytes,
        long maxLocalDiskBytesPerPlayer,
        int combatTimeoutSeconds,
        boolean capturePlayerSkins,
        int maxSkinBytes,
        int skinDownloadTimeoutMillis,
        Set<String> excludedWorlds,
        int entityRadiusBlocks,
        int entitySampleRateTicks,
        int maxNearbyEntitiesPerTick,
        int environmentRadiusBlocks,
        int environmentVerticalRadiusBlocks,
        int maxFluidEventsPerSecond,
        int maxPendingPreservations,
        int maxActors,
        int nearbyRadiusBlocks,
        boolean autoPreserveCombat,
        int autoCombatMinEvents,
        double autoCombatMinDamage,
        int autoCombatCooldownSeconds,
        int autoCombatPreSeconds,
        int autoCombatPostSeconds) {

    /** The codec rejects skins above this size, so a larger limit is refused here. */
    static final int MAX_SKIN_BYTES = 262_144;

    public static ReplaySettings from(FileConfiguration config) {
        // Read before the constructor call because they bound the per-player limits; e.g.
        // max-buffer-frames: 5000 with no per-player key makes the 20_000 default of
        // max-buffer-frames-per-player exceed 5000 and throw.
        int maxBufferFrames = range(config, "max-buffer-frames", 100_000, 100, 2_000_000);
        // Any size of at least 1 MiB is accepted, since the upper bound is Long.MAX_VALUE; the
        // default is 1 GiB.
        long maxLocalDiskBytes = range(config, "max-local-disk-bytes", 1_073_741_824L, 1_048_576L, Long.MAX_VALUE);
        // Arguments are positional, so their order must follow the record components exactly; two
        // int values swapped here would still compile.
        return new ReplaySettings(
                config.getBoolean("replays.enabled", false),
                config.getBoolean("replays.live-enabled", false),
                range(config, "live-max-watchers", 4, 1, 64),
                range(config, "retrospective-seconds", 120, 10, 900),
                range(config, "post-report-seconds", 30, 0, 300),
                // The header accepts 1 to 20 ticks between samples.
                range(config, "sample-rate-ticks", 2, 1, 20),
                range(config, "segment-seconds", 30, 5, 600),
                maxBufferFrames,
                range(config, "max-buffer-frames-per-player", 20_000, 1, maxBufferFrames),
                maxLocalDiskBytes,
                range(config, "max-local-disk-bytes-per-player", 104_857_600L, 1_048_576L, maxLocalDiskBytes),
                range(config, "combat-timeout-seconds", 15, 1, 600),
                config.getBoolean("replays.capture-player-skins", true),
                range(config, "max-skin-bytes", 65_536, 1_024, MAX_SKIN_BYTES),
                range(config, "skin-download-timeout-ms", 5_000, 500, 60_000),
                Set.copyOf(new LinkedHashSet<>(config.getStringList("replays.excluded-worlds"))),
                range(config, "entity-radius-blocks", 48, 1, 128),
                range(config, "entity-sample-rate-ticks", 4, 1, 20),
                range(config, "max-nearby-entities-per-tick", 128, 1, 4_096),
                range(config, "environment-radius-blocks", 16, 1, 32),
                range(config, "environment-vertical-radius-blocks", 16, 1, 32),
                range(config, "max-fluid-events-per-second", 200, 1, 10_000),
                range(config, "max-pending-preservations", 16, 1, 256),
                // The header accepts 2 to 256 actors.
                range(config, "max-actors", 16, 2, 256),
                range(config, "nearby-radius-blocks", 32, 1, 256),
                config.getBoolean("replays.auto-preserve-combat", true),
                range(config, "auto-combat-min-events", 6, 1, 10_000),
                rangeDouble(config, "auto-combat-min-damage", 10D, 0D, 100_000D),
                range(config, "auto-combat-cooldown-seconds", 300, 0, 86_400),
                range(config, "auto-combat-pre-seconds", 10, 0, 900),
                range(config, "auto-combat-post-seconds", 5, 0, 300));
    }

    private static int range(FileConfiguration config, String key, int fallback, int min, int max) {
        // The int variant reuses the long check; the cast back is exact because the value has
        // already passed bounds that are themselves ints.
        return (int) range(config, key, (long) fallback, min, max);
    }

    private static long range(FileConfiguration config, String key, long fallback, long min, long max) {
        // Callers pass the key without its section, so the lookup and the error message use the
        // same replays.-prefixed path.
        long value = config.getLong("replays." + key, fallback);
        // Rejected, not clamped: a bad value turns recording off with the key in the warning.
        if (value < min || value > max) {
            throw new IllegalArgumentException("replays." + key + " debe estar entre " + min + " y " + max);
        }
        return value;
    }

    /**
     * Only auto-combat-min-damage uses this double variant, with the same reject-not-clamp rule as
     * the long one.
     */
    private static double rangeDouble(FileConfiguration config, String key, double fallback,
                                      double min, double max) {
        double value = config.getDouble("replays." + key, fallback);
        // Written as a negated test so NaN, which fails every comparison, is refused as well.
        if (!(value >= min && value <= max)) {
            throw new IllegalArgumentException("replays." + key + " debe estar entre " + min + " y " + max);
        }
        return value;
    }
}
