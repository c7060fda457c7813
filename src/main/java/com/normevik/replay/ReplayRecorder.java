/*
 * Keeps a rolling in-memory history of what happens around players on a Bukkit server and turns
 * slices of it into preserved replay captures. Event handlers and a repeating capture timer append
 * frames, combat, world, projectile, entity, animation, inventory and server samples into capped
 * deques, all stamped from one shared sequence counter. A second timer writes everything newer
 * than the last written sequence to segment files, and start() reloads those so history survives a
 * restart. Preservation requests are queued per target, then finalized by filtering every deque to
 * a time window and participant set, and written as an artifact. Live watches read the same
 * buffers to stream periodic snapshots.
 */
package com.normevik.replay;

import com.normevik.LabTransportPolicy;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Event handlers and timers run on the main thread and use plain collections. The fields that the
 * asynchronous segment and artifact writers update are atomics or volatiles, and the live-watch
 * task map is concurrent.
 */
public final class ReplayRecorder implements Listener {
    /**
     * These reflective handles are resolved once at class load and are null when the running
     * server API has no such public method. Each helper that uses them then returns 0 or takes
     * another path. A missing ping or freeze-ticks method is also listed as a degradation reason
     * in every capture.
     */
    private static final Method ENTITY_GET_FREEZE_TICKS = entityFreezeTicksMethod();
    private static final Method PLAYER_GET_PING = optionalMethod(Player.class, "getPing");
    private static final Method WORLD_GET_MIN_HEIGHT = optionalMethod(World.class, "getMinHeight");
    private static final Method BOW_EVENT_GET_HAND = optionalMethod(EntityShootBowEvent.class, "getHand");
    private final JavaPlugin plugin;
    private final ReplaySettings settings;
    private final ReplayBuffer buffer;
    private final ReplayArtifactStore artifactStore;
    private final ReplaySegmentStore segmentStore;
    private final ReplayUploader uploader;
    private final String serverId;
    private final ReplayCombatSessionTracker combatSessionTracker;
    private final ReplaySkinCache skinCache;
    /**
     * Single increasing counter shared by every recorded item, by preservation ids and by the
     * segment watermark. Recovery raises it to the highest recovered sequence, so items recorded
     * after a restart sort after reloaded ones.
     */
    private final java.util.concurrent.atomic.AtomicLong sequence = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Event deques are capped at maxEventsPerDeque and evict their oldest entry first. The two
     * motion-frame deques, projectileFrames and entityFrames, are capped at
     * settings.maxBufferFrames instead.
     */
    private final java.util.Deque<ReplayCombatEvent> combatEvents = new java.util.ArrayDeque<>();
    private final java.util.Deque<ReplayWorldEvent> worldEvents = new java.util.ArrayDeque<>();
    private final java.util.Deque<ReplayServerSample> serverSamples = new java.util.ArrayDeque<>();
    private final java.util.Deque<ReplayProjectileEvent> projectileEvents = new java.util.ArrayDeque<>();
    private final java.util.Deque<ReplayProjectileFrame> projectileFrames = new java.util.ArrayDeque<>();
    /**
     * Maps projectile UUID to owner UUID. The owner is null when the shooter is not an entity, so
     * presence must be tested with containsKey rather than by the value. Entries are added on
     * launch and removed on hit, or when the capture pass no longer finds a valid projectile.
     */
    private final Map<UUID, UUID> activeProjectiles = new LinkedHashMap<>();
    private final java.util.Deque<ReplayEntityEvent> entityEvents = new java.util.ArrayDeque<>();
    private final java.util.Deque<ReplayEntityFrame> entityFrames = new java.util.ArrayDeque<>();
    /**
     * Holds the same frame objects as entityFrames, trimmed to the last LIVE_ENTITY_WINDOW_MS at
     * each entity pass. Only live watches read it.
     */
    private final java.util.Deque<ReplayEntityFrame> liveEntityFrames = new java.util.ArrayDeque<>();
    private final java.util.Deque<ReplayAnimationEvent> animationEvents = new java.util.ArrayDeque<>();
    /**
     * Counts entity passes that were cut short by the per-tick entity limit, not individual
     * entities left out.
     */
    private final java.util.concurrent.atomic.AtomicLong omittedEntityFrames = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Counts events evicted from full deques plus fluid events dropped by the per-second throttle.
     * Together with the two counters beside it, it is never reset, so once it is non-zero every
     * later capture lists the matching degradation reason.
     */
    private final java.util.concurrent.atomic.AtomicLong discardedEvents = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Counts evictions from the projectile and entity motion-frame deques.
     */
    private final java.util.concurrent.atomic.AtomicLong discardedMotionFrames = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.Deque<ReplayInventorySnapshot> inventorySnapshots = new java.util.ArrayDeque<>();
    /**
     * Last inventory fingerprint per player, used to skip identical snapshots. It is cleared for a
     * player on quit, so the next capture after a rejoin stores a full snapshot.
     */
    private final Map<UUID, Integer> inventoryFingerprints = new LinkedHashMap<>();
    /**
     * Last attribute fingerprint and state list per player, so unchanged attributes reuse one list
     * instead of rebuilding it on every frame.
     */
    private final Map<UUID, CachedAttributes> attributeCache = new LinkedHashMap<>();
    private final List<TrackedAttribute> trackedAttributes;
    /**
     * Shared cap for every event deque and for the handled-session set. It is set in the
     * constructor from the frame buffer size.
     */
    private final int maxEventsPerDeque;
    private BukkitTask captureTask;
    private BukkitTask segmentTask;
    /**
     * Number of player frames captured since construction. Only status() reports it.
     */
    private long samples;
    /**
     * Number of finalizations that reached the write step, counted before the write runs. Failed
     * writes are included here and are also counted in serializationFailures.
     */
    private long preserved;
    private final java.util.concurrent.atomic.AtomicLong preservedBytes = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong serializationFailures = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong rejectedPreservations = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong mergedPreservations = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Asynchronous artifact writes that have been scheduled but have not finished.
     * queuePreservation counts them against the pending-preservation limit.
     */
    private final java.util.concurrent.atomic.AtomicLong inFlightWrites = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong captureNanos = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Run counter for server health samples. It is post-incremented, so it is one step behind
     * captureRuns.
     */
    private long serverSampleRuns;
    private long captureRuns;
    /**
     * Epoch second of the current fluid throttle window, paired with the number of fluid events
     * seen in that second.
     */
    private long fluidWindowSecond;
    private int fluidEventsInWindow;
    /**
     * Highest sequence already written to a segment. Each flush collects only items above it. It
     * is volatile because the asynchronous writer advances it.
     */
    private volatile long lastSegmentSequence;
    /**
     * Creation time of the newest written segment. Server samples have no sequence, so flushes
     * select them by time against this value.
     */
    private volatile long lastSegmentEpochMs;
    /**
     * Set while an asynchronous segment write is queued or running, so timer flushes never
     * overlap. The synchronous flush in stop() ignores it.
     */
    private final java.util.concurrent.atomic.AtomicBoolean segmentWriteInFlight = new java.util.concurrent.atomic.AtomicBoolean();
    private final java.util.concurrent.atomic.AtomicLong segmentsWritten = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong segmentFailures = new java.util.concurrent.atomic.AtomicLong();
    private long recoveredSegments;
    private final java.util.concurrent.atomic.AtomicLong expiredSegments = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Preservation requests waiting to be finalized, keyed by their sequence-derived id. Insertion
     * order lets preserve() find the oldest pending request for a target first.
     */
    private final Map<Long, PendingPreservation> pendingPreservations = new LinkedHashMap<>();
    /**
     * Delayed finalization task for each pending id. Cancelling and replacing the task is how a
     * merged report extends the wait.
     */
    private final Map<Long, BukkitTask> pendingTasks = new LinkedHashMap<>();
    /**
     * Maximum age of a live watch's block environment before ReplayLiveEnvironment is asked
     * whether to rescan.
     */
    private static final long LIVE_ENVIRONMENT_MAX_AGE_MS = 30_000L;
    /**
     * How far back liveEntityFrames reaches: 2 seconds of entity frames for live watches.
     */
    private static final long LIVE_ENTITY_WINDOW_MS = 2_000L;
    /**
     * Running live-watch timers keyed by request id. It is concurrent so that stop and start calls
     * from other threads see current entries.
     */
    private final Map<String, BukkitTask> liveWatchTasks = new ConcurrentHashMap<>();
    /**
     * Insertion-ordered so the oldest session id can be evicted first once the set exceeds
     * maxEventsPerDeque.
     */
    private final Set<UUID> handledAutomaticCombatSessions = new LinkedHashSet<>();
    /**
     * Time of the last successful automatic preservation per participant, used for the cooldown
     * check. Entries are replaced, not removed, until stop().
     */
    private final Map<UUID, Long> lastAutomaticPreservationByPlayer = new LinkedHashMap<>();
    private final java.util.concurrent.atomic.AtomicLong automaticCombatsPreserved = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong automaticCombatsSkipped = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong automaticCombatsRejected = new java.util.concurrent.atomic.AtomicLong();
    /**
     * windowEndEpochMs is Long.MAX_VALUE for manual requests, which makes the window open-ended.
     * Finalization clips it to the time it runs. requestedAtEpochMs is kept in the record but
     * finalization does not read it.
     */
    private record PendingPreservation(
            long id,
            UUID replayId,
            String playerName,
            UUID targetUuid,
            long requestedAtEpochMs,
            long windowStartEpochMs,
            long windowEndEpochMs,
            String trigger) {}
    /**
     * Pairs the namespaced key written into captures with the Attribute resolved for the running
     * server.
     */
    private record TrackedAttribute(String type, Attribute attribute) {}

    /**
     * fingerprint is the value from attributeFingerprint at the time states was built.
     */
    private record CachedAttributes(long fingerprint, List<ReplayAttributeState> states) {}
    /**
     * Feature flags set in start() after listener registration. degradation() turns each false
     * flag into a reason string.
     */
    private boolean itemUseStopEventAvailable;
    private boolean entityRemoveEventAvailable;
    private boolean offHandAnimationAvailable;
    private boolean itemConsumeHandAvailable;

    /**
     * Reads configuration and builds the stores, but registers nothing and starts no timers. That
     * waits for start(). It throws IllegalArgumentException when uploads are enabled with a
     * timeout outside 1000..120000 ms, or when URI.create rejects the configured API URL.
     */
    public ReplayRecorder(JavaPlugin plugin, ReplaySettings settings) {
        this.plugin = plugin;
        this.settings = settings;
        // Resolved first because the attribute list depends only on the server API, not on
        // settings.
        this.trackedAttributes = trackedAttributes();
        this.buffer = new ReplayBuffer(settings.maxBufferFrames(), settings.maxBufferFramesPerPlayer());
        this.artifactStore = new ReplayArtifactStore(
                plugin.getDataFolder().toPath().resolve("replays"),
                settings.maxLocalDiskBytes(),
                settings.maxLocalDiskBytesPerPlayer());
        this.segmentStore = new ReplaySegmentStore(plugin.getDataFolder().toPath().resolve("replay-segments"));
        // A missing or blank server-id falls back to "minecraft-" plus the server port, for
        // example "minecraft-25565". Either value is then trimmed.
        String configuredServerId = plugin.getConfig().getString("server-id", "");
        if (configuredServerId == null || configuredServerId.isBlank()) {
            configuredServerId = "minecraft-" + plugin.getServer().getPort();
        }
        this.serverId = configuredServerId.trim();
        String serverCredential = plugin.getConfig().getString("server-credential", "");
        boolean uploadEnabled = plugin.getConfig().getBoolean("replays.upload-enabled", false);
        // The uploader exists only when uploads are enabled and the credential has the expected
        // prefix. In every other case it stays null, and each later use checks for null first.
        if (uploadEnabled && serverCredential != null && serverCredential.startsWith("cgs_")) {
            String apiUrl = plugin.getConfig().getString("api-url", "");
            int timeoutMs = plugin.getConfig().getInt("replays.upload-timeout-ms", 15000);
            if (timeoutMs < 1000 || timeoutMs > 120000) {
                throw new IllegalArgumentException("replays.upload-timeout-ms debe estar entre 1000 y 120000");
            }
            this.uploader = new ReplayUploader(
                    plugin.getDataFolder().toPath().resolve("replays"),
                    ReplayUploader.uploadsUri(apiUrl, LabTransportPolicy.allows(URI.create(apiUrl))),
                    serverCredential, serverId, java.time.Duration.ofMillis(timeoutMs),
                    plugin.getLogger());
        } else {
            this.uploader = null;
            if (uploadEnabled) {
                // Uploads were requested but the credential is missing or has the wrong prefix.
                // Only a warning is logged and recording continues without uploads.
                plugin.getLogger().warning("La subida de replays requiere server-credential cgs_ con scope replays:write.");
            }
        }
        // One twentieth of the frame buffer, but never below 1000. For example, 100000 frames
        // gives 5000 per deque, while 12000 frames gives 600, which is raised to 1000.
        this.maxEventsPerDeque = Math.max(1000, settings.maxBufferFrames() / 20);
        // The tracker takes the combat timeout in milliseconds, so 15 seconds becomes 15000, and
        // it uses the same cap for its own session storage.
        this.combatSessionTracker = new ReplayCombatSessionTracker(settings.combatTimeoutSeconds() * 1000L, maxEventsPerDeque);
        this.skinCache = new ReplaySkinCache(
                plugin.getDataFolder().toPath().resolve("skin-cache"),
                settings.capturePlayerSkins(),
                settings.maxSkinBytes(),
                java.time.Duration.ofMillis(settings.skinDownloadTimeoutMillis()),
                plugin.getLogger());
    }

    public void start() throws IOException {
        // captureTask doubles as the started flag, so a second start() does nothing until stop()
        // clears it.
        if (captureTask != null) return;
        artifactStore.initialize();
        skinCache.initialize();
        if (uploader != null) uploader.start();
        // Recovery runs before listeners are registered, so reloaded items enter the deques ahead
        // of new ones and the sequence is already raised before any new item takes a number.
        recoverSegments();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // The optional listeners are registered only after the normal ones, and their results set
        // the degradation flags.
        itemUseStopEventAvailable = registerOptionalItemUseStopEvent();
        entityRemoveEventAvailable = registerOptionalEntityRemoveEvent();
        offHandAnimationAvailable = hasEnumValue(PlayerAnimationType.class, "OFF_ARM_SWING");
        itemConsumeHandAvailable = hasMethod(PlayerItemConsumeEvent.class, "getHand");
        // First capture after 1 tick, then every sampleRateTicks ticks.
        captureTask = plugin.getServer().getScheduler().runTaskTimer(
                plugin, this::captureOnlinePlayers, 1L, settings.sampleRateTicks());
        // segmentSeconds converted to ticks at 20 per second, for example 30 seconds becomes 600
        // ticks. The same value is used as both the initial delay and the period.
        long segmentPeriodTicks = settings.segmentSeconds() * 20L;
        segmentTask = plugin.getServer().getScheduler().runTaskTimer(
                plugin, () -> flushSegment(true), segmentPeriodTicks, segmentPeriodTicks);
    }

    /**
     * Reloads every segment younger than the retrospective window into the in-memory structures,
     * then deletes older segment files. It raises the watermarks so the first flush does not write
     * reloaded items again.
     */
    private void recoverSegments() throws IOException {
        segmentStore.initialize();
        // With retrospectiveSeconds of 60, only segments from the last 60000 ms are loaded, and
        // files older than that are deleted at the end.
        long since = System.currentTimeMillis() - settings.retrospectiveSeconds() * 1000L;
        for (ReplaySegment segment : segmentStore.loadSince(since)) {
            for (ReplayFrame frame : segment.frames()) buffer.add(frame);
            // In a loaded segment, inventory, projectile, entity and animation lists may be null
            // and are then skipped. Combat, world and server-sample lists are iterated without a
            // check.
            if (segment.inventorySnapshots() != null) {
                for (ReplayInventorySnapshot snapshot : segment.inventorySnapshots()) {
                    // Reloaded items respect the deque caps but, except for combat events,
                    // evictions here are not counted as discarded.
                    if (inventorySnapshots.size() == maxEventsPerDeque) inventorySnapshots.removeFirst();
                    inventorySnapshots.addLast(snapshot);
                }
            }
            for (ReplayCombatEvent event : segment.combatEvents()) {
                // Combat events go through addCombatEvent, so overflow during recovery is counted.
                // Events with an actor also rebuild the session tracker, so automatic preservation
                // can still pick up a fight that spanned the restart.
                addCombatEvent(event);
                if (event.actorUuid() != null) {
                    combatSessionTracker.record(
                            event.actorUuid(), event.targetUuid(), event.capturedAtEpochMs());
                }
            }
            for (ReplayWorldEvent event : segment.worldEvents()) {
                if (worldEvents.size() == maxEventsPerDeque) worldEvents.removeFirst();
                worldEvents.addLast(event);
            }
            if (segment.projectileEvents() != null) {
                for (ReplayProjectileEvent event : segment.projectileEvents()) {
                    if (projectileEvents.size() == maxEventsPerDeque) projectileEvents.removeFirst();
                    projectileEvents.addLast(event);
                }
            }
            if (segment.projectileFrames() != null) {
                for (ReplayProjectileFrame frame : segment.projectileFrames()) {
                    // Motion frames use the frame-buffer cap, not maxEventsPerDeque.
                    if (projectileFrames.size() == settings.maxBufferFrames()) projectileFrames.removeFirst();
                    projectileFrames.addLast(frame);
                }
            }
            if (segment.entityEvents() != null) {
                for (ReplayEntityEvent event : segment.entityEvents()) {
                    if (entityEvents.size() == maxEventsPerDeque) entityEvents.removeFirst();
                    entityEvents.addLast(event);
                }
            }
            if (segment.entityFrames() != null) {
                for (ReplayEntityFrame frame : segment.entityFrames()) {
                    if (entityFrames.size() == settings.maxBufferFrames()) entityFrames.removeFirst();
                    entityFrames.addLast(frame);
                }
            }
            if (segment.animationEvents() != null) {
                for (ReplayAnimationEvent event : segment.animationEvents()) {
                    if (animationEvents.size() == maxEventsPerDeque) animationEvents.removeFirst();
                    animationEvents.addLast(event);
                }
            }
            for (ReplayServerSample sample : segment.serverSamples()) {
                if (serverSamples.size() == maxEventsPerDeque) serverSamples.removeFirst();
                serverSamples.addLast(sample);
            }
            // Max over all segments, so the order in which the store returns them does not matter.
            lastSegmentSequence = Math.max(lastSegmentSequence, segment.maxSequence());
            lastSegmentEpochMs = Math.max(lastSegmentEpochMs, segment.createdAtEpochMs());
            // accumulateAndGet with Math::max only ever raises the counter.
            sequence.accumulateAndGet(segment.maxSequence(), Math::max);
            recoveredSegments++;
        }
        // Segments older than the window are deleted even though none of them were loaded.
        expiredSegments.addAndGet(segmentStore.deleteOlderThan(since));
        // When nothing was recovered, the time watermark starts at now, so the first flush only
        // takes server samples from after startup.
        if (lastSegmentEpochMs == 0L) lastSegmentEpochMs = System.currentTimeMillis();
    }

    /**
     * MONITOR with ignoreCancelled records only hits that stood after every other handler ran.
     * Only player targets hit by a player, directly or through that player's projectile, are
     * recorded. The excluded-world test uses the target's world.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player target)) return;
        Player actor = attackingPlayer(event.getDamager());
        if (actor == null || settings.excludedWorlds().contains(target.getWorld().getName())) return;
        Location location = target.getLocation();
        // The hit and its session share one instant, so the session's first hit lies within it.
        long now = System.currentTimeMillis();
        // The type separates projectile hits from melee. The damage is the final amount after
        // reductions, and the weapon is the attacker's main-hand item even for projectile hits.
        addCombatEvent(new ReplayCombatEvent(
                sequence.incrementAndGet(),
                now,
                event.getDamager() instanceof Projectile ? "PROJECTILE_DAMAGE" : "MELEE_DAMAGE",
                actor.getUniqueId(),
                target.getUniqueId(),
                target.getWorld().getName(),
                location.getX(),
                location.getY(),
                location.getZ(),
                event.getFinalDamage(),
                target.getHealth(),
                itemKey(actor.getInventory().getItemInMainHand())));
        // Feeds the session tracker that preserveCompletedCombats later reads, using the same
        // timestamp as the stored event.
        combatSessionTracker.record(actor.getUniqueId(), target.getUniqueId(), now);
    }

    /**
     * A projectile is tracked when a player shot it, or when any other source launched it within
     * entityRadiusBlocks of an online player. Only tracked projectiles get motion frames in
     * captureProjectiles.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        Projectile projectile = event.getEntity();
        if (settings.excludedWorlds().contains(projectile.getWorld().getName())) return;
        UUID ownerUuid = projectile.getShooter() instanceof Entity owner ? owner.getUniqueId() : null;
        // Player-shot projectiles skip the proximity check, so they are tracked even when far from
        // everyone else.
        if (!(projectile.getShooter() instanceof Player) && !isNearObservedActor(projectile.getLocation())) return;
        activeProjectiles.put(projectile.getUniqueId(), ownerUuid);
        addProjectileEvent("PROJECTILE_LAUNCH", projectile, ownerUuid, null, null);
    }

    /**
     * Runs even for cancelled hits. The projectile is removed from tracking, so no further motion
     * frames are taken for it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onProjectileHit(ProjectileHitEvent event) {
        Projectile projectile = event.getEntity();
        // containsKey comes before remove because a tracked projectile may map to a null owner,
        // and remove alone could not tell that apart from an untracked projectile.
        boolean tracked = activeProjectiles.containsKey(projectile.getUniqueId());
        UUID owner = activeProjectiles.remove(projectile.getUniqueId());
        // An untracked hit is still recorded when its shooter is an entity, taking that entity as
        // owner, or when the hit lands near an online player.
        if (!tracked && projectile.getShooter() instanceof Entity shooter) owner = shooter.getUniqueId();
        if (!tracked && owner == null && !isNearObservedActor(projectile.getLocation())) return;
        // Only block hits carry a material key. Entity hits carry the hit entity's UUID instead,
        // and either one may be null.
        String hitBlock = event.getHitBlock() == null ? null : event.getHitBlock().getType().getKey().toString();
        addProjectileEvent("PROJECTILE_HIT", projectile, owner,
                event.getHitEntity() == null ? null : event.getHitEntity().getUniqueId(), hitBlock);
    }

    /**
     * Appends to a deque capped at maxEventsPerDeque; each eviction of the oldest entry counts one
     * discarded event.
     */
    private void addProjectileEvent(
            String type, Projectile projectile, UUID owner, UUID hitEntity, String hitBlock) {
        // Each projectile event takes a new sequence number and the current time. Location and
        // velocity are read from the projectile at the moment of the event.
        if (projectileEvents.size() == maxEventsPerDeque) {
            projectileEvents.removeFirst();
            discardedEvents.incrementAndGet();
        }
        Location location = projectile.getLocation();
        org.bukkit.util.Vector velocity = projectile.getVelocity();
        projectileEvents.addLast(new ReplayProjectileEvent(
                sequence.incrementAndGet(), System.currentTimeMillis(), type, projectile.getUniqueId(),
                projectile.getType().getKey().toString(), owner, hitEntity, projectile.getWorld().getName(),
                location.getX(), location.getY(), location.getZ(), velocity.getX(), velocity.getY(),
                velocity.getZ(), hitBlock));
    }

    /**
     * Resolves the player responsible for a hit: the damager itself, or the shooter of a
     * projectile. It returns null for mobs, for non-player shooters and for everything else.
     */
    private static Player attackingPlayer(Entity damager) {
        if (damager instanceof Player player) return player;
        if (damager instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shootingPlayer) return shootingPlayer;
        return null;
    }

    /**
     * Runs even if another plugin cancelled the death. Damage and health are written as 0, and the
     * weapon falls back to air when there is no killer, so a DEATH event may carry a null actor.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player target = event.getEntity();
        Player killer = target.getKiller();
        Location location = target.getLocation();
        addCombatEvent(new ReplayCombatEvent(
                sequence.incrementAndGet(),
                System.currentTimeMillis(),
                "DEATH",
                killer == null ? null : killer.getUniqueId(),
                target.getUniqueId(),
                target.getWorld().getName(),
                location.getX(),
                location.getY(),
                location.getZ(),
                0D,
                0D,
                killer == null ? "minecraft:air" : itemKey(killer.getInventory().getItemInMainHand())));
    }

    /**
     * Arguments are ordered as material, previous material, block data, previous block data. After
     * a break the block is recorded as air, and the previous values hold the broken block as it
     * was at MONITOR time.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        addWorldEvent("BLOCK_BREAK", event.getPlayer(), event.getBlock().getLocation(),
                "minecraft:air", event.getBlock().getType().getKey().toString(),
                "minecraft:air", event.getBlock().getBlockData().getAsString(true));
    }

    /**
     * The placed block and the replaced state give the new and old material and data.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        addWorldEvent("BLOCK_PLACE", event.getPlayer(), event.getBlock().getLocation(),
                event.getBlock().getType().getKey().toString(),
                event.getBlockReplacedState().getType().getKey().toString(),
                event.getBlock().getBlockData().getAsString(true),
                event.getBlockReplacedState().getBlockData().getAsString(true));
    }

    /**
     * Right-clicks with a hand also log ITEM_USE_START. Any click on a block logs the block's
     * state, and one tick later the state is compared again to catch changes the interaction
     * caused, such as a toggled door.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // getHand() is null for some interactions, and those never produce an item-use event.
        if (event.getHand() != null && (event.getAction() == Action.RIGHT_CLICK_AIR
                || event.getAction() == Action.RIGHT_CLICK_BLOCK)) {
            addAnimationEvent("ITEM_USE_START", event.getPlayer(),
                    handName(event.getHand()), itemKey(event.getItem()), 0, 0D);
        }
        // Clicks in the air stop here after the optional ITEM_USE_START.
        if (event.getClickedBlock() == null) return;
        // Read at MONITOR time, before the interaction changes the block. This is the baseline the
        // deferred check compares against.
        String previousData = event.getClickedBlock().getBlockData().getAsString(true);
        String previousMaterial = event.getClickedBlock().getType().getKey().toString();
        addWorldEvent("BLOCK_INTERACT", event.getPlayer(), event.getClickedBlock().getLocation(),
                event.getClickedBlock().getType().getKey().toString(), null, previousData, null);
        Location location = event.getClickedBlock().getLocation();
        // runTask runs on the next tick, when the interaction has taken effect. The same player is
        // credited, and nothing is recorded when the block data string is unchanged.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Block block = location.getBlock();
            String currentData = block.getBlockData().getAsString(true);
            if (!currentData.equals(previousData)) addWorldEvent("BLOCK_STATE_CHANGE", event.getPlayer(), location,
                    block.getType().getKey().toString(), previousMaterial, currentData, previousData);
        });
    }

    /**
     * The animation is compared by name rather than by constant, so this compiles and runs on APIs
     * without an off-hand swing value. Those APIs therefore always report MAIN_HAND.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAnimation(PlayerAnimationEvent event) {
        String hand = "OFF_ARM_SWING".equals(event.getAnimationType().name())
                ? "OFF_HAND" : "MAIN_HAND";
        ItemStack item = "OFF_HAND".equals(hand)
                ? event.getPlayer().getInventory().getItemInOffHand()
                : event.getPlayer().getInventory().getItemInMainHand();
        addAnimationEvent("ARM_SWING", event.getPlayer(), hand, itemKey(item), 0, 0D);
    }

    /**
     * Looks the event class up by name without initializing it. When present, it registers a
     * MONITOR executor that also receives cancelled events, since the last argument is false. Any
     * lookup or registration failure returns false, which start() stores for degradation.
     */
    @SuppressWarnings("unchecked")
    private boolean registerOptionalItemUseStopEvent() {
        try {
            Class<?> eventType = Class.forName(
                    "io.papermc.paper.event.player.PlayerStopUsingItemEvent",
                    false, getClass().getClassLoader());
            if (!Event.class.isAssignableFrom(eventType)) return false;
            Class<? extends Event> eventClass = (Class<? extends Event>) eventType;
            plugin.getServer().getPluginManager().registerEvent(
                    eventClass, this, EventPriority.MONITOR,
                    (listener, event) -> recordItemUseStop(event), plugin, false);
            return true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Same pattern as the item-use-stop registration, for an entity removal event that only some
     * server APIs provide.
     */
    @SuppressWarnings("unchecked")
    private boolean registerOptionalEntityRemoveEvent() {
        try {
            Class<?> eventType = Class.forName("org.bukkit.event.entity.EntityRemoveEvent",
                    false, getClass().getClassLoader());
            if (!Event.class.isAssignableFrom(eventType)) return false;
            Class<? extends Event> eventClass = (Class<? extends Event>) eventType;
            plugin.getServer().getPluginManager().registerEvent(
                    eventClass, this, EventPriority.MONITOR,
                    (listener, event) -> recordEntityRemove(event), plugin, false);
            return true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Reads the entity and cause through public getters by reflection. Only non-player,
     * non-projectile entities near an online player are recorded. Any reflection or runtime
     * failure drops that one event silently.
     */
    private void recordEntityRemove(Event event) {
        try {
            Entity entity = (Entity) event.getClass().getMethod("getEntity").invoke(event);
            if (!isTrackedEntity(entity) || !isNearObservedActor(entity.getLocation())) return;
            Object cause = event.getClass().getMethod("getCause").invoke(event);
            addEntityEvent("ENTITY_REMOVE", entity, null, 0D,
                    cause instanceof Enum<?> value ? value.name() : String.valueOf(cause));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Reflective reads of player, item and ticks held, so this compiles against APIs without the
     * event. The hand is guessed from the item, because no hand getter is read here.
     */
    private void recordItemUseStop(Event event) {
        try {
            Player player = (Player) event.getClass().getMethod("getPlayer").invoke(event);
            ItemStack item = (ItemStack) event.getClass().getMethod("getItem").invoke(event);
            int ticksHeld = ((Number) event.getClass().getMethod("getTicksHeldFor").invoke(event)).intValue();
            addAnimationEvent("ITEM_USE_STOP", player, handForItem(player, item),
                    itemKey(item), ticksHeld, 0D);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * The hand comes from the event when the API exposes it, otherwise it is guessed by matching
     * the item against the off hand.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        addAnimationEvent("ITEM_CONSUME", event.getPlayer(), consumeHand(event),
                itemKey(event.getItem()), 0, 0D);
    }

    /**
     * itemConsumeHandAvailable is checked first, so APIs without getHand skip reflection. A failed
     * reflective call falls back to the item match.
     */
    private String consumeHand(PlayerItemConsumeEvent event) {
        if (itemConsumeHandAvailable) {
            try {
                return handName((EquipmentSlot) event.getClass().getMethod("getHand").invoke(event));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return handForItem(event.getPlayer(), event.getItem());
    }

    /**
     * getMethod finds only public methods, inherited ones included, and no-argument ones only.
     */
    private static boolean hasMethod(Class<?> type, String methodName) {
        try {
            type.getMethod(methodName);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static Method optionalMethod(Class<?> type, String methodName) {
        try {
            return type.getMethod(methodName);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Unknown, non-numeric or negative ping values all become 0, so a reported 0 can mean missing
     * data.
     */
    private static int playerPing(Player player) {
        if (PLAYER_GET_PING == null) return 0;
        try {
            Object ping = PLAYER_GET_PING.invoke(player);
            return ping instanceof Number number ? Math.max(0, number.intValue()) : 0;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Falls back to 0 as the lowest build height when the API has no getMinHeight.
     */
    private static int worldMinHeight(World world) {
        if (WORLD_GET_MIN_HEIGHT == null) return 0;
        try {
            Object minHeight = WORLD_GET_MIN_HEIGHT.invoke(world);
            return minHeight instanceof Number number ? number.intValue() : 0;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Compares constant names so the caller never refers to a constant that may not exist in the
     * running API.
     */
    private static boolean hasEnumValue(Class<? extends Enum<?>> type, String expected) {
        for (Enum<?> value : type.getEnumConstants()) if (expected.equals(value.name())) return true;
        return false;
    }

    /**
     * Only player shooters. value holds the bow force the event reports.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShootBow(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        addAnimationEvent("BOW_SHOOT", player, bowHand(event, player),
                itemKey(event.getBow()), 0, event.getForce());
    }

    /**
     * Uses the event's hand when the reflective getter exists and returns an EquipmentSlot.
     * Otherwise it matches the bow against the off-hand item.
     */
    private static String bowHand(EntityShootBowEvent event, Player player) {
        if (BOW_EVENT_GET_HAND != null) {
            try {
                Object hand = BOW_EVENT_GET_HAND.invoke(event);
                if (hand instanceof EquipmentSlot slot) return handName(slot);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return handForItem(player, event.getBow());
    }

    /**
     * Hand is recorded as BOTH, and the item is what the event reports for the main hand.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        addAnimationEvent("HAND_SWAP", event.getPlayer(), "BOTH",
                itemKey(event.getMainHandItem()), 0, 0D);
    }

    /**
     * Skips players in excluded worlds. The deque is capped at maxEventsPerDeque with counted
     * eviction, a null item becomes air, and negative durations become 0.
     */
    private void addAnimationEvent(
            String type, Player player, String hand, String item, int durationTicks, double value) {
        // Unlike entity and projectile events, animation events are filtered by the player's world
        // here.
        if (settings.excludedWorlds().contains(player.getWorld().getName())) return;
        if (animationEvents.size() == maxEventsPerDeque) {
            animationEvents.removeFirst();
            discardedEvents.incrementAndGet();
        }
        animationEvents.addLast(new ReplayAnimationEvent(
                sequence.incrementAndGet(), System.currentTimeMillis(), type, player.getUniqueId(),
                hand, item == null ? "minecraft:air" : item, Math.max(0, durationTicks), value));
    }

    /**
     * Null becomes UNKNOWN, and any slot other than OFF_HAND, armor included, becomes MAIN_HAND.
     */
    private static String handName(EquipmentSlot hand) {
        if (hand == null) return "UNKNOWN";
        return hand == EquipmentSlot.OFF_HAND ? "OFF_HAND" : "MAIN_HAND";
    }

    /**
     * If the off hand holds an item similar to the given one, the answer is OFF_HAND, even when
     * the main hand holds a similar item too.
     */
    private static String handForItem(Player player, ItemStack item) {
        return player.getInventory().getItemInOffHand().isSimilar(item)
                ? "OFF_HAND" : "MAIN_HAND";
    }

    /**
     * One world event per destroyed block, with no actor. The block's pre-explosion material and
     * data go into the previous fields.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        for (Block block : event.blockList()) addWorldEvent("BLOCK_EXPLOSION", null, block.getWorld(),
                block.getLocation(), "minecraft:air", block.getType().getKey().toString(),
                "minecraft:air", block.getBlockData().getAsString(true));
    }

    /**
     * Same per-block recording as block explosions, with the exploding entity's UUID as actor.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        for (Block block : event.blockList()) addWorldEvent("ENTITY_EXPLOSION", event.getEntity().getUniqueId(),
                block.getWorld(), block.getLocation(), "minecraft:air",
                block.getType().getKey().toString(), "minecraft:air",
                block.getBlockData().getAsString(true));
    }

    /**
     * Uses the event's spawn location for the proximity check.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        if (!isTrackedEntity(event.getEntity()) || !isNearObservedActor(event.getLocation())) return;
        addEntityEvent("ENTITY_SPAWN", event.getEntity(), null, 0D, null);
    }

    /**
     * The detail reads as reason->key:uuid, with one pair per resulting entity joined by commas,
     * for example INFECTION->minecraft:zombie_villager:<uuid>.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityTransform(EntityTransformEvent event) {
        if (!isTrackedEntity(event.getEntity()) || !isNearObservedActor(event.getEntity().getLocation())) return;
        String transformed = event.getTransformedEntities().stream()
                .map(entity -> entity.getType().getKey().toString() + ":" + entity.getUniqueId())
                .collect(Collectors.joining(","));
        addEntityEvent("ENTITY_TRANSFORM", event.getEntity(), null, 0D,
                event.getTransformReason().name() + "->" + transformed);
    }

    /**
     * Runs even for cancelled events. The killer is only set when a player killed the entity, and
     * value holds the dropped experience.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        if (!isTrackedEntity(event.getEntity()) || !isNearObservedActor(event.getEntity().getLocation())) return;
        addEntityEvent("ENTITY_DEATH", event.getEntity(),
                event.getEntity().getKiller() == null ? null : event.getEntity().getKiller().getUniqueId(),
                event.getDroppedExp(), null);
    }

    /**
     * For entity-caused damage, the actor is the responsible player when there is one, otherwise
     * the damager's own UUID. The detail is the damage cause name.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!isTrackedEntity(event.getEntity()) || !isNearObservedActor(event.getEntity().getLocation())) return;
        UUID actorUuid = null;
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            Player actor = attackingPlayer(byEntity.getDamager());
            actorUuid = actor == null ? byEntity.getDamager().getUniqueId() : actor.getUniqueId();
        }
        addEntityEvent("ENTITY_DAMAGE", event.getEntity(), actorUuid, event.getFinalDamage(), event.getCause().name());
    }

    /**
     * Records the item entity, not the picker. The actor is the entity that picked it up, value is
     * the remaining count the event reports, and the detail is the item material. Unlike other
     * entity handlers, players picking up items are included.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPickup(EntityPickupItemEvent event) {
        if (!isNearObservedActor(event.getEntity().getLocation())) return;
        addEntityEvent("ITEM_PICKUP", event.getItem(), event.getEntity().getUniqueId(),
                event.getRemaining(), event.getItem().getItemStack().getType().getKey().toString());
    }

    /**
     * Proximity is tested at the vehicle, and the entering entity's UUID is the actor.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVehicleEnter(VehicleEnterEvent event) {
        if (!isNearObservedActor(event.getVehicle().getLocation())) return;
        addEntityEvent("VEHICLE_ENTER", event.getVehicle(), event.getEntered().getUniqueId(), 0D, null);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVehicleExit(VehicleExitEvent event) {
        if (!isNearObservedActor(event.getVehicle().getLocation())) return;
        addEntityEvent("VEHICLE_EXIT", event.getVehicle(), event.getExited().getUniqueId(), 0D, null);
    }

    /**
     * Entity events go through the same capped, counted append as other events. Location and type
     * are read from the entity when this is called.
     */
    private void addEntityEvent(
            String type, Entity entity, UUID actorUuid, double value, String detail) {
        if (entityEvents.size() == maxEventsPerDeque) {
            entityEvents.removeFirst();
            discardedEvents.incrementAndGet();
        }
        Location location = entity.getLocation();
        entityEvents.addLast(new ReplayEntityEvent(
                sequence.incrementAndGet(), System.currentTimeMillis(), type, entity.getUniqueId(),
                entity.getType().getKey().toString(), actorUuid, entity.getWorld().getName(),
                location.getX(), location.getY(), location.getZ(), value, detail));
    }

    /**
     * True when any online player in the same world is within entityRadiusBlocks. Comparing
     * squared distances avoids a square root, so a radius of 32 compares against 1024. Each call
     * loops over all online players.
     */
    private boolean isNearObservedActor(Location location) {
        double radiusSquared = (double) settings.entityRadiusBlocks() * settings.entityRadiusBlocks();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.getWorld().equals(location.getWorld())
                    && player.getLocation().distanceSquared(location) <= radiusSquared) return true;
        }
        return false;
    }

    /**
     * Players and projectiles have their own frames and events, so the entity capture skips them.
     */
    private static boolean isTrackedEntity(Entity entity) {
        return !(entity instanceof Player) && !(entity instanceof Projectile);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // The piston block is logged first, then two events for each block it moves.
        recordPistonState("PISTON_EXTEND", event.getBlock());
        recordPistonMoves("PISTON_EXTEND", event.getBlocks(), event.getDirection());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        recordPistonState("PISTON_RETRACT", event.getBlock());
        recordPistonMoves("PISTON_RETRACT", event.getBlocks(), event.getDirection());
    }

    /**
     * Writes the piston's current material and data as both new and previous values, so the event
     * marks that the piston acted without a state change.
     */
    private void recordPistonState(String type, Block piston) {
        String data = piston.getBlockData().getAsString(true);
        addWorldEvent(type, null, piston.getWorld(), piston.getLocation(),
                piston.getType().getKey().toString(), piston.getType().getKey().toString(), data, data);
    }

    /**
     * For each moved block, a FROM event leaves air at the source and a TO event copies the source
     * material and data over the destination's old values. Both are read at MONITOR time, before
     * the move. Three pushed blocks give six events.
     */
    private void recordPistonMoves(String type, List<Block> blocks, BlockFace direction) {
        for (Block block : blocks) {
            Block destination = block.getRelative(direction);
            String sourceData = block.getBlockData().getAsString(true);
            addWorldEvent(type + "_FROM", null, block.getWorld(), block.getLocation(), "minecraft:air",
                    block.getType().getKey().toString(), "minecraft:air", sourceData);
            addWorldEvent(type + "_TO", null, destination.getWorld(), destination.getLocation(),
                    block.getType().getKey().toString(), destination.getType().getKey().toString(),
                    sourceData, destination.getBlockData().getAsString(true));
        }
    }

    /**
     * Fixed one-second window. When the epoch second changes the counter resets. The counter is
     * incremented before the comparison, so with a limit of 200 the 201st event in the same second
     * and every later one is counted as discarded and dropped.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFluidFlow(BlockFromToEvent event) {
        long second = System.currentTimeMillis() / 1000L;
        if (second != fluidWindowSecond) {
            fluidWindowSecond = second;
            fluidEventsInWindow = 0;
        }
        if (++fluidEventsInWindow > settings.maxFluidEventsPerSecond()) {
            discardedEvents.incrementAndGet();
            return;
        }
        Block source = event.getBlock();
        Block destination = event.getToBlock();
        // The event is placed at the destination block: the source material and data become the
        // new values, and the destination's old values are kept as previous.
        addWorldEvent("FLUID_FLOW", null, destination.getWorld(), destination.getLocation(),
                source.getType().getKey().toString(), destination.getType().getKey().toString(),
                source.getBlockData().getAsString(true), destination.getBlockData().getAsString(true));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBurn(BlockBurnEvent event) {
        Block block = event.getBlock();
        // Burnt blocks become air, with their prior material and data as previous values.
        addWorldEvent("BLOCK_BURN", null, block.getWorld(), block.getLocation(), "minecraft:air",
                block.getType().getKey().toString(), "minecraft:air", block.getBlockData().getAsString(true));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockIgnite(BlockIgniteEvent event) {
        Block block = event.getBlock();
        // Records fire at the ignited block. The actor is null unless a player caused it.
        addWorldEvent("BLOCK_IGNITE", event.getPlayer() == null ? null : event.getPlayer().getUniqueId(),
                block.getWorld(), block.getLocation(), "minecraft:fire",
                block.getType().getKey().toString(), "minecraft:fire", block.getBlockData().getAsString(true));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Location destination = event.getTo();
        if (destination == null) return;
        // For teleports the material field carries the teleport cause name.
        // Stored under the destination world, which the player has not reached yet.
        addWorldEvent("TELEPORT", event.getPlayer().getUniqueId(), destination.getWorld(), destination,
                event.getCause().name(), null, null, null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        // The material field carries the name of the world the player left.
        addWorldEvent("WORLD_CHANGE", event.getPlayer(), event.getPlayer().getLocation(),
                event.getFrom().getName(), null, null, null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // The material field carries the fixed marker PLAYER_QUIT.
        addWorldEvent("DISCONNECT", event.getPlayer(), event.getPlayer().getLocation(),
                "PLAYER_QUIT", null, null, null);
        // Dropping both caches makes the first capture after a rejoin store a new inventory
        // snapshot and rebuild attribute states.
        inventoryFingerprints.remove(event.getPlayer().getUniqueId());
        attributeCache.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Also used during recovery, so overflow there is counted as discarded too.
     */
    private void addCombatEvent(ReplayCombatEvent event) {
        if (combatEvents.size() == maxEventsPerDeque) {
            combatEvents.removeFirst();
            discardedEvents.incrementAndGet();
        }
        combatEvents.addLast(event);
    }

    /**
     * The event's world is the actor's current world, not the location's. This matters when the
     * two differ.
     */
    private void addWorldEvent(String type, Player actor, Location location, String material,
            String previousMaterial, String blockData, String previousBlockData) {
        addWorldEvent(type, actor.getUniqueId(), actor.getWorld(), location,
                material, previousMaterial, blockData, previousBlockData);
    }

    /**
     * World events store block coordinates from getBlockX and its siblings, so a teleport to
     * x=10.7 is stored as 10. Events in excluded worlds are dropped before any eviction.
     */
    private void addWorldEvent(String type, UUID actorUuid, World world, Location location, String material,
            String previousMaterial, String blockData, String previousBlockData) {
        if (settings.excludedWorlds().contains(world.getName())) return;
        if (worldEvents.size() == maxEventsPerDeque) {
            worldEvents.removeFirst();
            discardedEvents.incrementAndGet();
        }
        worldEvents.addLast(new ReplayWorldEvent(
                sequence.incrementAndGet(), System.currentTimeMillis(), type, actorUuid, world.getName(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ(), material, previousMaterial,
                blockData, previousBlockData));
    }

    /**
     * One capture run: a frame and possibly an inventory snapshot for every player in an included
     * world, then projectile frames, then entity frames, server health and the automatic combat
     * check on their own cadences. Time spent is added to captureNanos.
     */
    private void captureOnlinePlayers() {
        long startedAtNanos = System.nanoTime();
        // Every frame of one run shares this timestamp, though each takes its own sequence number.
        long now = System.currentTimeMillis();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (settings.excludedWorlds().contains(player.getWorld().getName())) continue;
            Location location = player.getLocation();
            org.bukkit.util.Vector velocity = player.getVelocity();
            // Lets the skin cache see each captured player, so live watches and captures can
            // attach a skin later.
            skinCache.observe(player);
            buffer.add(new ReplayFrame(
                    sequence.incrementAndGet(),
                    now,
                    player.getUniqueId(),
                    player.getName(),
                    player.getWorld().getName(),
                    location.getX(),
                    location.getY(),
                    location.getZ(),
                    location.getYaw(),
                    location.getPitch(),
                    player.isOnGround(),
                    player.isSprinting(),
                    player.isSneaking(),
                    playerPing(player),
                    velocity.getX(), velocity.getY(), velocity.getZ(), player.getPose().name(),
                    player.getHealth(), player.getAbsorptionAmount(), player.getGameMode().name(),
                    player.getFireTicks(), freezeTicks(player), player.getRemainingAir(),
                    player.getFoodLevel(), player.getSaturation(), player.getInventory().getHeldItemSlot(),
                    player.getAttackCooldown(),
                    player.getInventory().getItemInMainHand().getType().getKey().toString(),
                    player.getInventory().getItemInOffHand().getType().getKey().toString(),
                    itemKey(player.getInventory().getHelmet()), itemKey(player.getInventory().getChestplate()),
                    itemKey(player.getInventory().getLeggings()), itemKey(player.getInventory().getBoots()),
                    potionEffects(player), attributeStates(player)));
            samples++;
            // Compares a hash of the inventory with the last stored one and only appends a
            // snapshot when it changed.
            captureInventoryIfChanged(player, now);
        }
        // Projectile frames are taken on every run, even when no players were captured.
        captureProjectiles(now);
        captureRuns++;
        // captureRuns is incremented first. With an entitySampleRateTicks of 4, entities are
        // sampled on runs 4, 8, 12.
        if (captureRuns % settings.entitySampleRateTicks() == 0L) captureNearbyEntities(now);
        // serverSampleRuns is post-incremented, so run 0 takes a sample. With sampleRateTicks of 2
        // the divisor is 10, giving runs 0, 10, 20, which is once every 20 ticks. When
        // sampleRateTicks exceeds 20 the divisor floors at 1 and every run samples.
        if (serverSampleRuns++ % Math.max(1, 20 / settings.sampleRateTicks()) == 0L) {
            if (serverSamples.size() == maxEventsPerDeque) serverSamples.removeFirst();
            serverSamples.addLast(new ReplayServerSample(
                    now, firstTpsValue(), averageTickMillis(), plugin.getServer().getOnlinePlayers().size()));
        }
        // Same one-per-second cadence for automatic combat checks, but keyed on the already
        // incremented captureRuns.
        if (settings.autoPreserveCombat()
                && captureRuns % Math.max(1, 20 / settings.sampleRateTicks()) == 0L) {
            // Only completed sessions whose window still fits in the retrospective buffer are
            // checked.
            preserveCompletedCombats(now);
        }
        // Wall-clock nanoseconds spent in capture runs, reported by status() as milliseconds.
        captureNanos.addAndGet(System.nanoTime() - startedAtNanos);
    }

    /**
     * Checks each completed combat session once: it must pass ReplayAutomaticCombatPolicy, no
     * participant may be on cooldown, and the target needs a buffered frame. It then queues an
     * immediate preservation over the session's padded window. Each outcome bumps the preserved,
     * skipped or rejected counter.
     */
    private void preserveCompletedCombats(long now) {
        // Sessions and windows are limited to what the buffers can still hold, for example now
        // minus 60000 ms with a 60-second retrospective.
        long oldest = now - settings.retrospectiveSeconds() * 1000L;
        for (ReplayCombatSession session : combatSessionTracker.completed(now, oldest)) {
            // add returns false for a session already seen, so a session is evaluated at most once
            // while its id stays in the set.
            if (!handledAutomaticCombatSessions.add(session.sessionId())) continue;
            // When the set grows past maxEventsPerDeque, the oldest id is dropped. An evicted
            // session that is still reported as completed would be evaluated again.
            if (handledAutomaticCombatSessions.size() > maxEventsPerDeque) {
                Iterator<UUID> iterator = handledAutomaticCombatSessions.iterator();
                iterator.next();
                iterator.remove();
            }
            // The policy receives a copy of every buffered combat event and the configured minimum
            // event count and damage. An empty result means the session is too small to keep.
            var decision = ReplayAutomaticCombatPolicy.evaluate(
                    session, List.copyOf(combatEvents),
                    settings.autoCombatMinEvents(), settings.autoCombatMinDamage());
            if (decision.isEmpty()) {
                automaticCombatsSkipped.incrementAndGet();
                continue;
            }
            long cooldownMillis = settings.autoCombatCooldownSeconds() * 1000L;
            // A cooldown of 0 or less turns the check off. Otherwise, one participant preserved
            // within the cooldown blocks the whole session. With 60 seconds, a participant
            // preserved at t skips any session checked before t+60s.
            boolean coolingDown = cooldownMillis > 0L && session.participants().stream()
                    .map(lastAutomaticPreservationByPlayer::get)
                    .filter(Objects::nonNull).anyMatch(last -> now - last < cooldownMillis);
            if (coolingDown) {
                automaticCombatsSkipped.incrementAndGet();
                continue;
            }
            UUID targetUuid = decision.orElseThrow().targetUuid();
            // The latest frame supplies the player name the preservation is stored under. A target
            // with no buffered frame is skipped.
            ReplayFrame target = buffer.latestFrame(targetUuid);
            if (target == null) {
                automaticCombatsSkipped.incrementAndGet();
                continue;
            }
            // The window opens autoCombatPreSeconds before the session started, but never before
            // the buffer horizon. A session that began 20 s ago with 10 s pre-roll and a 60 s
            // horizon starts 30 s ago.
            long windowStart = Math.max(oldest,
                    session.startedAtEpochMs() - settings.autoCombatPreSeconds() * 1000L);
            long windowEnd = session.lastActivityAtEpochMs() + settings.autoCombatPostSeconds() * 1000L;
            // A delay of 0 finalizes now. Finalization clips the end to the current time, so the
            // post-combat margin only adds what has already been recorded.
            if (queuePreservation(target.playerName(), targetUuid,
                    session.lastActivityAtEpochMs(), windowStart, windowEnd, "PVP_AUTO", 0)) {
                // Cooldowns are stamped only when queueing succeeded, so a rejected session does
                // not block its players.
                session.participants().forEach(
                        player -> lastAutomaticPreservationByPlayer.put(player, now));
                automaticCombatsPreserved.incrementAndGet();
            } else {
                automaticCombatsRejected.incrementAndGet();
            }
        }
    }

    /**
     * Adds one motion frame per tracked projectile that still resolves to a valid Projectile.
     * Missing or invalid ones are removed from tracking through the iterator while looping.
     */
    private void captureProjectiles(long now) {
        Iterator<Map.Entry<UUID, UUID>> iterator = activeProjectiles.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, UUID> active = iterator.next();
            Entity entity = plugin.getServer().getEntity(active.getKey());
            if (!(entity instanceof Projectile projectile) || !projectile.isValid()) {
                iterator.remove();
                continue;
            }
            if (projectileFrames.size() == settings.maxBufferFrames()) {
                projectileFrames.removeFirst();
                discardedMotionFrames.incrementAndGet();
            }
            Location location = projectile.getLocation();
            org.bukkit.util.Vector velocity = projectile.getVelocity();
            // The owner comes from the launch-time map, not from the projectile's current shooter.
            projectileFrames.addLast(new ReplayProjectileFrame(
                    sequence.incrementAndGet(), now, projectile.getUniqueId(),
                    projectile.getType().getKey().toString(), active.getValue(), projectile.getWorld().getName(),
                    location.getX(), location.getY(), location.getZ(),
                    velocity.getX(), velocity.getY(), velocity.getZ()));
        }
    }

    /**
     * Samples every non-player, non-projectile entity near any online player, each at most once
     * per pass. Frames go to both the buffered and live deques.
     */
    private void captureNearbyEntities(long now) {
        // The live deque is trimmed first, so it never holds frames older than two seconds before
        // this pass.
        while (!liveEntityFrames.isEmpty()
                && liveEntityFrames.peekFirst().capturedAtEpochMs() < now - LIVE_ENTITY_WINDOW_MS) {
            liveEntityFrames.removeFirst();
        }
        Set<UUID> captured = new HashSet<>();
        int limit = settings.maxNearbyEntitiesPerTick();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // getNearbyEntities takes half-extents of a box, so the sampled area is a cube around
            // each player, not a sphere.
            for (Entity entity : player.getNearbyEntities(
                    settings.entityRadiusBlocks(), settings.entityRadiusBlocks(), settings.entityRadiusBlocks())) {
                // Entities near several players are deduplicated by UUID across the whole pass.
                if (!isTrackedEntity(entity) || !captured.add(entity.getUniqueId())) continue;
                // When the distinct-entity count passes the limit, the whole pass ends and the
                // omission counter rises once. With a limit of 100, 100 frames are kept and the
                // 101st entity stops the pass, so later players get no entity frames this run.
                if (captured.size() > limit) {
                    omittedEntityFrames.incrementAndGet();
                    return;
                }
                if (entityFrames.size() == settings.maxBufferFrames()) {
                    entityFrames.removeFirst();
                    discardedMotionFrames.incrementAndGet();
                }
                Location location = entity.getLocation();
                org.bukkit.util.Vector velocity = entity.getVelocity();
                // Health is null for entities that are not living, such as item entities.
                Double health = entity instanceof LivingEntity living ? living.getHealth() : null;
                ReplayEntityFrame frame = new ReplayEntityFrame(sequence.incrementAndGet(), now, entity.getUniqueId(),
                        entity.getType().getKey().toString(), entity.getWorld().getName(),
                        location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch(),
                        velocity.getX(), velocity.getY(), velocity.getZ(), health, entity.getFireTicks(),
                        entity.getVehicle() == null ? null : entity.getVehicle().getUniqueId(),
                        entity.getPassengers().stream().map(Entity::getUniqueId).toList(),
                        entity.getCustomName());
                entityFrames.addLast(frame);
                liveEntityFrames.addLast(frame);
            }
        }
    }

    /**
     * Null or air items are both stored as minecraft:air.
     */
    private static String itemKey(ItemStack item) {
        return item == null || item.getType().isAir() ? "minecraft:air" : item.getType().getKey().toString();
    }

    /**
     * Stores a snapshot only when the inventory hash or held slot changed. The snapshot lists
     * non-air slots by index with material, amount, durability damage and enchantments.
     */
    private void captureInventoryIfChanged(Player player, long now) {
        ItemStack[] contents = player.getInventory().getContents();
        // The held slot is added in, so switching hotbar slots alone produces a new snapshot.
        // Equal fingerprints are treated as no change.
        int fingerprint = 31 * java.util.Arrays.hashCode(contents)
                + player.getInventory().getHeldItemSlot();
        // put returns the previous value. On a player's first capture it is null, so a baseline
        // snapshot is always stored.
        Integer previous = inventoryFingerprints.put(player.getUniqueId(), fingerprint);
        if (previous != null && previous == fingerprint) return;
        List<ReplayItemStackState> items = new ArrayList<>();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item == null || item.getType().isAir()) continue;
            // Damage is 0 for items whose meta is not Damageable.
            int damage = item.getItemMeta() instanceof org.bukkit.inventory.meta.Damageable damageable
                    ? damageable.getDamage() : 0;
            // TreeMap sorts enchantments by key, so the stored map has a stable order.
            Map<String, Integer> enchantments = new TreeMap<>();
            item.getEnchantments().forEach((enchantment, level) ->
                    enchantments.put(enchantment.getKey().toString(), level));
            items.add(new ReplayItemStackState(slot, item.getType().getKey().toString(),
                    item.getAmount(), damage, Map.copyOf(enchantments)));
        }
        // Inventory snapshots share the maxEventsPerDeque cap, and overflow is counted as discarded.
        if (inventorySnapshots.size() == maxEventsPerDeque) {
            inventorySnapshots.removeFirst();
            discardedEvents.incrementAndGet();
        }
        inventorySnapshots.addLast(new ReplayInventorySnapshot(
                sequence.incrementAndGet(), now, player.getUniqueId(),
                player.getInventory().getHeldItemSlot(), List.copyOf(items)));
    }

    /**
     * Sorted by effect key so the same set of effects always serializes in the same order.
     */
    private static List<ReplayPotionEffectState> potionEffects(Player player) {
        return player.getActivePotionEffects().stream()
                .map(effect -> new ReplayPotionEffectState(
                        potionEffectKey(effect.getType()),
                        effect.getAmplifier(), effect.getDuration(),
                        effect.isAmbient(), effect.hasParticles(), effect.hasIcon()))
                .sorted(Comparator.comparing(ReplayPotionEffectState::type))
                .toList();
    }

    /**
     * Uses a public getKey through reflection when the API has one. Otherwise it builds minecraft:
     * plus the lower-cased effect name, using Locale.ROOT so the result does not depend on the
     * server locale.
     */
    private static String potionEffectKey(PotionEffectType type) {
        try {
            Object key = type.getClass().getMethod("getKey").invoke(type);
            if (key != null) return key.toString();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return "minecraft:" + type.getName().toLowerCase(Locale.ROOT);
    }

    private static Method entityFreezeTicksMethod() {
        try {
            return Entity.class.getMethod("getFreezeTicks");
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Falls back to 0 when the API has no freeze-ticks getter or the call fails.
     */
    private static int freezeTicks(Player player) {
        if (ENTITY_GET_FREEZE_TICKS == null) return 0;
        try {
            Object value = ENTITY_GET_FREEZE_TICKS.invoke(player);
            return value instanceof Number number ? number.intValue() : 0;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * The fingerprint is computed on every frame. The full state list, with modifiers, is rebuilt
     * only when the fingerprint changes, and otherwise the cached list instance is reused.
     */
    private List<ReplayAttributeState> attributeStates(Player player) {
        long fingerprint = attributeFingerprint(player);
        CachedAttributes cached = attributeCache.get(player.getUniqueId());
        if (cached != null && cached.fingerprint() == fingerprint) return cached.states();
        List<ReplayAttributeState> states = trackedAttributes.stream()
                .map(tracked -> attributeState(player, tracked))
                .filter(Objects::nonNull)
                .toList();
        attributeCache.put(player.getUniqueId(), new CachedAttributes(fingerprint, states));
        return states;
    }

    /**
     * Returns null for attributes the player lacks, and the caller filters those out.
     */
    private static ReplayAttributeState attributeState(
            Player player, TrackedAttribute tracked) {
        AttributeInstance instance = player.getAttribute(tracked.attribute());
        if (instance == null) return null;
        List<ReplayAttributeModifierState> modifiers = instance.getModifiers().stream()
                .map(modifier -> new ReplayAttributeModifierState(
                        modifier.getName(), modifier.getAmount(), modifier.getOperation().name()))
                .toList();
        return new ReplayAttributeState(
                tracked.type(), instance.getBaseValue(), instance.getValue(), modifiers);
    }

    /**
     * Folds base value, value and modifiers of each tracked attribute into a 31-based hash. A
     * missing attribute still shifts the hash, so it differs from a present one. Modifier hashes
     * are summed, so their order does not change the result.
     */
    private long attributeFingerprint(Player player) {
        long result = 1L;
        for (TrackedAttribute tracked : trackedAttributes) {
            AttributeInstance instance = player.getAttribute(tracked.attribute());
            if (instance == null) {
                result = 31L * result;
                continue;
            }
            result = 31L * result + Double.doubleToLongBits(instance.getBaseValue());
            result = 31L * result + Double.doubleToLongBits(instance.getValue());
            long modifiers = 0L;
            for (AttributeModifier modifier : instance.getModifiers()) {
                long value = modifier.getName().hashCode();
                value = 31L * value + Double.doubleToLongBits(modifier.getAmount());
                value = 31L * value + modifier.getOperation().ordinal();
                modifiers += value;
            }
            result = 31L * result + modifiers;
        }
        return result;
    }

    /**
     * The attribute keys that are tried. Ones the server cannot resolve are dropped, so the list
     * length depends on the running API.
     */
    private static List<TrackedAttribute> trackedAttributes() {
        return List.of(
                "armor", "armor_toughness", "attack_damage", "attack_knockback",
                "attack_speed", "entity_interaction_range", "knockback_resistance",
                "movement_speed", "scale", "step_height").stream()
                .map(key -> new TrackedAttribute("minecraft:" + key, resolveAttribute(key)))
                .filter(tracked -> tracked.attribute() != null)
                .toList();
    }

    /**
     * First tries the attribute registry through reflection, calling any public get that takes one
     * NamespacedKey. If that finds nothing, it reads the old GENERIC_ constant, so attack_damage
     * maps to GENERIC_ATTACK_DAMAGE. Returns null when both lookups fail.
     */
    private static Attribute resolveAttribute(String key) {
        try {
            Field registryField = Registry.class.getField("ATTRIBUTE");
            Object registry = registryField.get(null);
            for (Method method : Registry.class.getMethods()) {
                if (!method.getName().equals("get") || method.getParameterCount() != 1
                        || method.getParameterTypes()[0] != NamespacedKey.class) continue;
                Object value = method.invoke(registry, NamespacedKey.minecraft(key));
                if (value instanceof Attribute attribute) return attribute;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        try {
            Field legacyAttribute = Attribute.class.getField("GENERIC_" + key.toUpperCase(Locale.ROOT));
            Object value = legacyAttribute.get(null);
            return value instanceof Attribute attribute ? attribute : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Shutdown order matters. Timers and listeners stop first so nothing new arrives, pending
     * replays and the last segment are written synchronously, and only then are the buffers
     * cleared and the uploader closed, since each written replay wakes it up.
     */
    public void stop() {
        if (captureTask != null) {
            captureTask.cancel();
            captureTask = null;
        }
        if (segmentTask != null) {
            segmentTask.cancel();
            segmentTask = null;
        }
        HandlerList.unregisterAll(this);
        // Delayed tasks are cancelled, and pending requests are finalized right here instead.
        for (BukkitTask pendingTask : pendingTasks.values()) pendingTask.cancel();
        for (BukkitTask liveTask : liveWatchTasks.values()) liveTask.cancel();
        liveWatchTasks.clear();
        pendingTasks.clear();
        for (PendingPreservation pending : List.copyOf(pendingPreservations.values())) {
            // false makes each artifact write run synchronously, so it finishes before stop() goes
            // on to clear the buffers it reads.
            finalizePreservation(pending.id(), false);
        }
        // The synchronous flush writes whatever is past the watermark. It ignores the in-flight
        // flag, so it may run while a timer-started write is still running.
        flushSegment(false);
        buffer.clear();
        combatEvents.clear();
        worldEvents.clear();
        serverSamples.clear();
        projectileEvents.clear();
        projectileFrames.clear();
        activeProjectiles.clear();
        entityEvents.clear();
        entityFrames.clear();
        liveEntityFrames.clear();
        animationEvents.clear();
        inventorySnapshots.clear();
        inventoryFingerprints.clear();
        attributeCache.clear();
        combatSessionTracker.clear();
        handledAutomaticCombatSessions.clear();
        lastAutomaticPreservationByPlayer.clear();
        // Closed only after the final writes, since each written artifact wakes the uploader.
        if (uploader != null) uploader.close();
        skinCache.close();
    }

    /**
     * Collects every buffered item with a sequence above the last written watermark, plus server
     * samples newer than the last segment time. If nothing is new it returns early. The watermarks
     * only advance after a successful write, so a failed write is retried by the next flush with
     * any items still buffered.
     */
    private void flushSegment(boolean asynchronous) {
        // For timer flushes, the flag lets only one asynchronous write be queued or running. A
        // flush that finds it set is skipped.
        if (asynchronous && !segmentWriteInFlight.compareAndSet(false, true)) return;
        // Read before the snapshots. Capture and flush both run on the main thread, so every item
        // collected below has a sequence at or below this value.
        long maxSequence = sequence.get();
        List<ReplayFrame> frames = buffer.snapshotAfterSequence(lastSegmentSequence);
        List<ReplayInventorySnapshot> inventories = inventorySnapshots.stream()
                .filter(snapshot -> snapshot.sequence() > lastSegmentSequence).toList();
        List<ReplayCombatEvent> combat = combatEvents.stream()
                .filter(event -> event.sequence() > lastSegmentSequence).toList();
        List<ReplayWorldEvent> world = worldEvents.stream()
                .filter(event -> event.sequence() > lastSegmentSequence).toList();
        List<ReplayProjectileEvent> projectiles = projectileEvents.stream()
                .filter(event -> event.sequence() > lastSegmentSequence).toList();
        List<ReplayProjectileFrame> projectileMotion = projectileFrames.stream()
                .filter(frame -> frame.sequence() > lastSegmentSequence).toList();
        List<ReplayEntityEvent> entities = entityEvents.stream()
                .filter(event -> event.sequence() > lastSegmentSequence).toList();
        List<ReplayEntityFrame> entityMotion = entityFrames.stream()
                .filter(frame -> frame.sequence() > lastSegmentSequence).toList();
        List<ReplayAnimationEvent> animations = animationEvents.stream()
                .filter(event -> event.sequence() > lastSegmentSequence).toList();
        List<ReplayServerSample> health = serverSamples.stream()
                .filter(sample -> sample.capturedAtEpochMs() > lastSegmentEpochMs).toList();
        // With nothing new, the flag is released and no file is written.
        if (frames.isEmpty() && inventories.isEmpty() && combat.isEmpty() && world.isEmpty()
                && projectiles.isEmpty() && projectileMotion.isEmpty() && entities.isEmpty()
                && entityMotion.isEmpty() && animations.isEmpty() && health.isEmpty()) {
            if (asynchronous) segmentWriteInFlight.set(false);
            return;
        }
        long createdAt = System.currentTimeMillis();
        ReplaySegment segment = new ReplaySegment(5, createdAt, maxSequence, frames,
                inventories, combat, projectiles, projectileMotion, entities, entityMotion, animations,
                world, health);
        Runnable write = () -> {
            try {
                segmentStore.write(segment);
                // max keeps the watermark from moving backwards if writes finish out of order.
                lastSegmentSequence = Math.max(lastSegmentSequence, maxSequence);
                lastSegmentEpochMs = Math.max(lastSegmentEpochMs, createdAt);
                // Each successful write also deletes segments older than the retrospective window,
                // measured from this segment's creation time.
                expiredSegments.addAndGet(segmentStore.deleteOlderThan(
                        createdAt - settings.retrospectiveSeconds() * 1000L));
                segmentsWritten.incrementAndGet();
            } catch (IOException exception) {
                segmentFailures.incrementAndGet();
                plugin.getLogger().warning(
                        "No se pudo escribir segmento temporal de replay: " + exception.getMessage());
            } finally {
                // Released in finally, so a failed write does not block later flushes.
                if (asynchronous) segmentWriteInFlight.set(false);
            }
        };
        if (asynchronous) {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, write);
        } else {
            write.run();
        }
    }

    public ReplayBuffer buffer() {
        return buffer;
    }

    /**
     * Streams live snapshots of a player's surroundings every intervalTicks ticks. Returns false
     * when live mode is off, the watcher limit is reached (a watch that replaces one with the same
     * request id does not count), the interval is outside 2..20 or the radius is outside 8..64.
     */
    public boolean startLiveWatch(
            String requestId, UUID targetUuid, int intervalTicks, int radiusBlocks,
            java.util.function.Consumer<ReplayLiveSnapshot> sink,
            java.util.function.Consumer<ReplayEnvironmentSnapshot> environmentSink,
            java.util.function.Consumer<String> ended) {
        if (!settings.liveEnabled() || (liveWatchTasks.size() >= settings.liveMaxWatchers()
                && !liveWatchTasks.containsKey(requestId))
                || intervalTicks < 2 || intervalTicks > 20 || radiusBlocks < 8 || radiusBlocks > 64) {
            return false;
        }
        // A watch with the same request id is replaced, not run twice.
        stopLiveWatch(requestId);
        // Single-element arrays give the timer lambda mutable state for this watch: the current
        // environment and the event and entity cursors.
        ReplayEnvironmentSnapshot[] environment = new ReplayEnvironmentSnapshot[1];
        // The cursors start at the newest existing items, so the first snapshot only carries
        // changes made after the watch began.
        long[] lastWorldEvent = {worldEvents.isEmpty() ? 0L : worldEvents.peekLast().sequence()};
        long[] lastEntityFrame = {liveEntityFrames.isEmpty() ? 0L : liveEntityFrames.peekLast().sequence()};
        Set<UUID> sentLiveSkins = new HashSet<>();
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            ReplayFrame target = buffer.latestFrame(targetUuid);
            Player online = plugin.getServer().getPlayer(targetUuid);
            // The watch ends itself when the target has no buffered frame or is offline, and
            // reports PLAYER_OFFLINE to the caller.
            if (target == null || online == null || !online.isOnline()) {
                stopLiveWatch(requestId);
                ended.accept("PLAYER_OFFLINE");
                return;
            }
            long now = System.currentTimeMillis();
            // ReplayLiveEnvironment decides when to rescan, given the current snapshot, the target
            // frame and the 30-second age limit. A failed scan keeps the previous environment.
            if (ReplayLiveEnvironment.needsRefresh(
                    environment[0], target, now, LIVE_ENVIRONMENT_MAX_AGE_MS)) {
                ReplayEnvironmentSnapshot fresh = captureLiveEnvironment(target, now);
                if (fresh != null) {
                    environment[0] = fresh;
                    environmentSink.accept(fresh);
                }
            }
            List<ReplayWorldEvent> changes = new ArrayList<>();
            // The cursor moves past every newer event, including filtered ones, so each event is
            // considered once. At most 256 changes are sent per tick, and events beyond that are
            // skipped for good. BLOCK_INTERACT is left out, and nothing is sent before an
            // environment exists.
            for (ReplayWorldEvent event : worldEvents) {
                if (event.sequence() <= lastWorldEvent[0]) continue;
                lastWorldEvent[0] = event.sequence();
                if (!"BLOCK_INTERACT".equals(event.type()) && environment[0] != null
                        && withinEnvironment(environment[0], event) && changes.size() < 256) changes.add(event);
            }
            // Actors are the latest frames of online players in the target's world within
            // radiusBlocks of the target. The target sorts first, and at most 16 are kept.
            double radiusSquared = (double) radiusBlocks * radiusBlocks;
            List<ReplayFrame> actors = plugin.getServer().getOnlinePlayers().stream()
                    .map(player -> buffer.latestFrame(player.getUniqueId()))
                    .filter(Objects::nonNull)
                    .filter(actorFrame -> actorFrame.world().equals(target.world()))
                    .filter(actorFrame -> {
                        double dx = actorFrame.x() - target.x();
                        double dy = actorFrame.y() - target.y();
                        double dz = actorFrame.z() - target.z();
                        return dx * dx + dy * dy + dz * dz <= radiusSquared;
                    })
                    .sorted(Comparator.comparing(
                            actorFrame -> actorFrame.playerUuid().equals(targetUuid) ? 0 : 1))
                    .limit(16)
                    .toList();
            Set<UUID> currentActorUuids = actors.stream()
                    .map(ReplayFrame::playerUuid)
                    .collect(Collectors.toSet());
            // Players who left range lose their sent mark, so their skin is sent again when they
            // come back.
            sentLiveSkins.retainAll(currentActorUuids);
            Map<UUID, ReplayEntityFrame> nearbyEntities = new LinkedHashMap<>();
            long newestEntitySequence = lastEntityFrame[0];
            // The last frame per entity since the cursor wins. A map keyed by entity keeps only
            // the newest frame of each entity. The box radius is the smaller of the watch radius
            // and the environment radius.
            for (ReplayEntityFrame frame : liveEntityFrames) {
                if (frame.sequence() <= lastEntityFrame[0]) continue;
                newestEntitySequence = Math.max(newestEntitySequence, frame.sequence());
                if (isWithinEnvironment(target, frame.world(), frame.x(), frame.y(), frame.z(),
                        Math.min(radiusBlocks, settings.environmentRadiusBlocks()),
                        settings.environmentVerticalRadiusBlocks())) {
                    nearbyEntities.put(frame.entityUuid(), frame);
                }
            }
            lastEntityFrame[0] = newestEntitySequence;
            // Keeps the nearest entities, up to the smaller of 256 and the per-tick limit, then
            // re-sorts them by sequence. With 300 candidates and a limit of 100, the 100 closest
            // are sent in capture order.
            List<ReplayEntityFrame> entities = nearbyEntities.values().stream()
                    .sorted(Comparator.comparingDouble(entityFrame ->
                            squaredDistance(entityFrame.x(), entityFrame.y(), entityFrame.z(),
                                    target.x(), target.y(), target.z())))
                    .limit(Math.min(256, settings.maxNearbyEntitiesPerTick()))
                    .sorted(Comparator.comparingLong(ReplayEntityFrame::sequence))
                    .toList();
            List<ReplayActor> actorMetadata = new ArrayList<>();
            // Skin metadata is sent once per actor while they stay in range. Actors whose skin is
            // not cached yet are retried on later ticks.
            for (ReplayFrame actor : actors) {
                if (sentLiveSkins.contains(actor.playerUuid())) continue;
                ReplaySkin skin = skinCache.get(actor.playerUuid());
                if (skin == null) continue;
                sentLiveSkins.add(actor.playerUuid());
                actorMetadata.add(new ReplayActor(
                        actor.playerUuid(),
                        actor.playerName(),
                        actor.playerUuid().equals(targetUuid) ? "TARGET" : "PARTICIPANT",
                        actor.capturedAtEpochMs(),
                        actor.capturedAtEpochMs(),
                        skin));
            }
            sink.accept(new ReplayLiveSnapshot(
                    now, targetUuid, target.playerName(), target.world(),
                    actors, actorMetadata, entities, List.copyOf(changes)));
        }, 1L, intervalTicks);
        // Stored after scheduling. The task's first run is one tick later, so it always finds its
        // own entry when it stops itself.
        liveWatchTasks.put(requestId, task);
        return true;
    }

    /**
     * Like captureEnvironment, but ReplayLiveEnvironment.scan decides which positions to keep from
     * air and occlusion samples. Unloaded chunks return a null sample. Only the kept positions are
     * read in full, with data and biome.
     */
    private ReplayEnvironmentSnapshot captureLiveEnvironment(ReplayFrame center, long now) {
        World world = plugin.getServer().getWorld(center.world());
        if (world == null) return null;
        int centerX = (int) Math.floor(center.x());
        int centerY = (int) Math.floor(center.y());
        int centerZ = (int) Math.floor(center.z());
        int horizontal = settings.environmentRadiusBlocks();
        int vertical = settings.environmentVerticalRadiusBlocks();
        // Vertical bounds are clamped to the world. A center at y=70 with a vertical radius of 16,
        // minimum height -64 and maximum height 320 gives 54..86.
        int minY = Math.max(worldMinHeight(world), centerY - vertical);
        int maxY = Math.min(world.getMaxHeight() - 1, centerY + vertical);
        ReplayLiveEnvironment.Scan scan = ReplayLiveEnvironment.scan(
                centerX, centerZ, minY, maxY, horizontal, (x, y, z) -> {
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;
                    Material type = world.getBlockAt(x, y, z).getType();
                    return new ReplayLiveEnvironment.Sample(type.isAir(), type.isOccluding());
                });
        List<ReplayBlockState> blocks = new ArrayList<>(scan.visible().size());
        for (int[] position : scan.visible()) {
            Block block = world.getBlockAt(position[0], position[1], position[2]);
            blocks.add(new ReplayBlockState(position[0], position[1], position[2],
                    block.getType().getKey().toString(), block.getBlockData().getAsString(true),
                    world.getBiome(position[0], position[1], position[2]).getKey().toString()));
        }
        return new ReplayEnvironmentSnapshot(
                now, world.getName(), centerX, centerY, centerZ, horizontal, vertical,
                scan.complete(), List.copyOf(blocks));
    }

    /**
     * Box test against the snapshot's block-aligned center: horizontal radius on x and z, vertical
     * radius on y.
     */
    private static boolean withinEnvironment(
            ReplayEnvironmentSnapshot environment, ReplayWorldEvent event) {
        return event.world().equals(environment.world())
                && Math.abs(event.x() - environment.centerX()) <= environment.horizontalRadius()
                && Math.abs(event.z() - environment.centerZ()) <= environment.horizontalRadius()
                && Math.abs(event.y() - environment.centerY()) <= environment.verticalRadius();
    }

    public void stopLiveWatch(String requestId) {
        BukkitTask task = liveWatchTasks.remove(requestId);
        if (task != null) task.cancel();
    }

    /**
     * Iterates over a copy because stopLiveWatch removes entries from the map.
     */
    public void stopAllLiveWatches() {
        for (String requestId : List.copyOf(liveWatchTasks.keySet())) stopLiveWatch(requestId);
    }

    /**
     * Copied so callers cannot change the deque or iterate it while capture appends.
     */
    public List<ReplayCombatEvent> combatEvents() {
        return List.copyOf(combatEvents);
    }

    public boolean preserve(String playerName) {
        return preserve(playerName, "REPORT");
    }

    /**
     * If a request for the same target is still pending, it is upgraded instead of adding a new
     * one. The window start widens to the earlier of the two, the end becomes open, the trigger is
     * replaced and the delay restarts, while id and replay id are kept. Otherwise a new request is
     * queued.
     */
    private boolean preserve(String playerName, String trigger) {
        UUID targetUuid = buffer.latestUuidByName(playerName);
        if (targetUuid == null) return false;
        for (PendingPreservation pending : pendingPreservations.values()) {
            if (!pending.targetUuid().equals(targetUuid)) continue;
            BukkitTask previousTask = pendingTasks.remove(pending.id());
            if (previousTask != null) previousTask.cancel();
            long now = System.currentTimeMillis();
            // With a pending start of t-60s and a new report at t+20s with a 60-second
            // retrospective, min(t-60s, t-40s) keeps t-60s.
            PendingPreservation upgraded = new PendingPreservation(
                    pending.id(), pending.replayId(), playerName, targetUuid, now,
                    Math.min(pending.windowStartEpochMs(),
                            now - settings.retrospectiveSeconds() * 1000L),
                    Long.MAX_VALUE, trigger);
            pendingPreservations.put(pending.id(), upgraded);
            pendingTasks.put(pending.id(), scheduleFinalization(
                    pending.id(), settings.postReportSeconds()));
            // A merge takes no new queue slot, so it succeeds even when the queue is full.
            mergedPreservations.incrementAndGet();
            return true;
        }
        long now = System.currentTimeMillis();
        // Manual requests look back one retrospective window and finalize after postReportSeconds,
        // capturing what happens after the report.
        return queuePreservation(playerName, targetUuid, now,
                now - settings.retrospectiveSeconds() * 1000L, Long.MAX_VALUE,
                trigger, settings.postReportSeconds());
    }

    /**
     * Resolves the player's name from the latest buffered frame. Players with no frame cannot be
     * preserved.
     */
    public boolean preserve(UUID playerUuid) {
        ReplayFrame frame = buffer.latestFrame(playerUuid);
        return frame != null && preserve(frame.playerName());
    }

    public boolean preserveLive(UUID playerUuid) {
        ReplayFrame frame = buffer.latestFrame(playerUuid);
        return frame != null && preserve(frame.playerName(), "LIVE_MANUAL");
    }

    /**
     * The limit counts both waiting requests and artifact writes still running, so a burst cannot
     * pile up unlimited work. The id comes from the shared sequence, and a delay of 0 or less
     * finalizes now with an asynchronous write.
     */
    private boolean queuePreservation(
            String playerName, UUID targetUuid, long requestedAtEpochMs,
            long windowStartEpochMs, long windowEndEpochMs, String trigger, int delaySeconds) {
        if (pendingPreservations.size() + inFlightWrites.get()
                >= settings.maxPendingPreservations()) {
            rejectedPreservations.incrementAndGet();
            plugin.getLogger().warning("Replay de " + playerName
                    + " rechazado: cola de preservacion llena ("
                    + settings.maxPendingPreservations() + ").");
            return false;
        }
        long id = sequence.incrementAndGet();
        PendingPreservation pending = new PendingPreservation(
                id, UUID.randomUUID(), playerName, targetUuid, requestedAtEpochMs,
                windowStartEpochMs, windowEndEpochMs, trigger);
        pendingPreservations.put(id, pending);
        if (delaySeconds <= 0) finalizePreservation(id, true);
        else pendingTasks.put(id, scheduleFinalization(id, delaySeconds));
        return true;
    }

    private BukkitTask scheduleFinalization(long id, int delaySeconds) {
        // Seconds are converted at 20 ticks each, for example 30 seconds becomes 600 ticks.
        return plugin.getServer().getScheduler().runTaskLater(
                plugin, () -> finalizePreservation(id, true), delaySeconds * 20L);
    }

    /**
     * Builds and writes one capture. Removing the request first makes a repeat call for the same
     * id do nothing. The window end is clipped to now, participants are gathered and capped, and
     * every deque is filtered by time and by participant or distance from the target.
     */
    private void finalizePreservation(long id, boolean asynchronous) {
        PendingPreservation pending = pendingPreservations.remove(id);
        pendingTasks.remove(id);
        if (pending == null) return;
        long now = System.currentTimeMillis();
        long since = pending.windowStartEpochMs();
        long until = Math.min(now, pending.windowEndEpochMs());
        UUID targetUuid = pending.targetUuid();
        // Candidate combat events are those in the window in which the target is the actor or the
        // victim.
        List<ReplayCombatEvent> candidateEvents = combatEvents.stream()
                .filter(event -> event.capturedAtEpochMs() >= since)
                .filter(event -> event.capturedAtEpochMs() <= until)
                .filter(event -> targetUuid.equals(event.actorUuid())
                        || targetUuid.equals(event.targetUuid())).toList();
        // participants is capped at maxActors, while actorCandidates is not. The target is added
        // directly, so it is always a participant. The cap fills in order: combat events, then
        // sessions, then nearby players.
        Set<UUID> participants = new LinkedHashSet<>();
        participants.add(targetUuid);
        Set<UUID> actorCandidates = new LinkedHashSet<>();
        actorCandidates.add(targetUuid);
        for (ReplayCombatEvent event : candidateEvents) {
            if (event.actorUuid() != null) actorCandidates.add(event.actorUuid());
            actorCandidates.add(event.targetUuid());
            addParticipant(participants, event.actorUuid());
            addParticipant(participants, event.targetUuid());
        }
        List<ReplayCombatSession> candidateSessions = combatSessionTracker.involving(
                targetUuid, since, until);
        for (ReplayCombatSession session : candidateSessions) {
            actorCandidates.addAll(session.participants());
            addParticipants(participants, session.participants());
        }
        Set<UUID> nearby = buffer.nearbyPlayers(
                targetUuid, since, until, settings.nearbyRadiusBlocks());
        actorCandidates.addAll(nearby);
        addParticipants(participants, nearby);
        // A larger candidate set means someone was cut. With maxActors of 4, two opponents and
        // three bystanders give 4 participants against 6 candidates, so ACTORS_OMITTED is
        // reported.
        boolean actorsLimited = actorCandidates.size() > participants.size();
        // Kept events need both sides among participants, though a null actor is allowed, so
        // events touching a cut player are dropped.
        List<ReplayCombatEvent> events = candidateEvents.stream()
                .filter(event -> (event.actorUuid() == null
                        || participants.contains(event.actorUuid()))
                        && participants.contains(event.targetUuid())).toList();
        // Sessions are rebuilt with only the kept participants.
        List<ReplayCombatSession> sessions = candidateSessions.stream()
                .map(session -> new ReplayCombatSession(session.sessionId(),
                        session.startedAtEpochMs(), session.lastActivityAtEpochMs(),
                        session.participants().stream()
                                .filter(participants::contains).collect(Collectors.toSet())))
                .toList();
        List<ReplayFrame> mutableFrames = new ArrayList<>();
        for (UUID participant : participants) {
            // Frames from the window start, clipped at the end, merged across participants and
            // ordered by sequence.
            mutableFrames.addAll(buffer.snapshot(participant, since).stream()
                    .filter(frame -> frame.capturedAtEpochMs() <= until).toList());
        }
        mutableFrames.sort(Comparator.comparingLong(ReplayFrame::sequence));
        List<ReplayFrame> frames = List.copyOf(mutableFrames);
        // Adds each participant's latest snapshot from before the window, so inventories are known
        // from the start.
        List<ReplayInventorySnapshot> relevantInventories = inventoryWindow(
                participants, since, until);
        // The target's position at the window end is the center for spatial filters. If it is
        // null, every distance test fails and the environment is null.
        ReplayFrame targetCenter = buffer.latestFrameAt(targetUuid, until);
        // World events are kept when their actor is a participant or when they lie within the
        // environment radius plus 8 blocks of the target, measured as a sphere.
        List<ReplayWorldEvent> relevantWorldEvents = worldEvents.stream()
                .filter(event -> event.capturedAtEpochMs() >= since)
                .filter(event -> event.capturedAtEpochMs() <= until)
                .filter(event -> participants.contains(event.actorUuid())
                        || isNearTarget(event.world(), event.x(), event.y(), event.z(),
                        targetCenter, settings.environmentRadiusBlocks() + 8)).toList();
        List<ReplayProjectileEvent> relevantProjectileEvents = projectileEvents.stream()
                .filter(event -> event.capturedAtEpochMs() >= since)
                .filter(event -> event.capturedAtEpochMs() <= until)
                .filter(event -> participants.contains(event.ownerUuid())
                        || isNearTarget(event.world(), event.x(), event.y(), event.z(),
                        targetCenter, settings.entityRadiusBlocks())).toList();
        Set<UUID> relevantProjectileIds = relevantProjectileEvents.stream()
                .map(ReplayProjectileEvent::projectileUuid).collect(Collectors.toSet());
        // Motion frames are kept only for projectiles that have a kept launch or hit event.
        List<ReplayProjectileFrame> relevantProjectileFrames = projectileFrames.stream()
                .filter(frame -> frame.capturedAtEpochMs() >= since)
                .filter(frame -> frame.capturedAtEpochMs() <= until)
                .filter(frame -> relevantProjectileIds.contains(frame.projectileUuid())).toList();
        int environmentRadius = settings.environmentRadiusBlocks();
        int environmentVerticalRadius = settings.environmentVerticalRadiusBlocks();
        // Entity frames use the box test, with the environment radius horizontally and its
        // vertical radius vertically.
        List<ReplayEntityFrame> relevantEntityFrames = entityFrames.stream()
                .filter(frame -> frame.capturedAtEpochMs() >= since)
                .filter(frame -> frame.capturedAtEpochMs() <= until)
                .filter(frame -> isWithinEnvironment(targetCenter, frame.world(),
                        frame.x(), frame.y(), frame.z(),
                        environmentRadius, environmentVerticalRadius)).toList();
        Set<UUID> relevantEntityIds = relevantEntityFrames.stream()
                .map(ReplayEntityFrame::entityUuid).collect(Collectors.toSet());
        List<ReplayEntityEvent> relevantEntityEvents = entityEvents.stream()
                .filter(event -> event.capturedAtEpochMs() >= since)
                .filter(event -> event.capturedAtEpochMs() <= until)
                .filter(event -> relevantEntityIds.contains(event.entityUuid())
                        || isWithinEnvironment(targetCenter, event.world(), event.x(), event.y(), event.z(),
                                environmentRadius, environmentVerticalRadius))
                .toList();
        List<ReplayAnimationEvent> relevantAnimationEvents = animationEvents.stream()
                .filter(event -> event.capturedAtEpochMs() >= since)
                .filter(event -> event.capturedAtEpochMs() <= until)
                .filter(event -> participants.contains(event.playerUuid())).toList();
        List<ReplayServerSample> relevantServerSamples = serverSamples.stream()
                .filter(sample -> sample.capturedAtEpochMs() >= since)
                .filter(sample -> sample.capturedAtEpochMs() <= until).toList();
        // The block scan reads the world as it is now, around the target's window-end position,
        // not as it was at the window start.
        ReplayEnvironmentSnapshot environment = captureEnvironment(targetCenter, now);
        ReplayDegradation degradation = degradation(environment, actorsLimited);
        // The start and end are the earliest and latest kept frame times, or now for both when
        // there are no frames.
        long startedAt = frames.stream().mapToLong(ReplayFrame::capturedAtEpochMs).min().orElse(now);
        long endedAt = frames.stream().mapToLong(ReplayFrame::capturedAtEpochMs).max().orElse(now);
        // The first limit is the nominal window length in milliseconds, for example (60 + 30) *
        // 1000 = 90000.
        ReplayCaptureLimits limits = new ReplayCaptureLimits(
                (settings.retrospectiveSeconds() + settings.postReportSeconds()) * 1000,
                settings.maxActors(), settings.sampleRateTicks(),
                settings.entitySampleRateTicks(), settings.environmentRadiusBlocks(),
                settings.environmentVerticalRadiusBlocks(), settings.maxNearbyEntitiesPerTick(),
                settings.maxFluidEventsPerSecond());
        ReplayHeader header = new ReplayHeader(
                "normevik-replay", pending.replayId(), serverId,
                com.normevik.ServerCompatibility.minecraftVersion(plugin.getServer()),
                plugin.getDescription().getVersion(), now, startedAt, endedAt,
                "RELATIVE_MS_FROM_STARTED_AT", "SEQUENCE", false, limits);
        List<ReplayActor> actors = actors(participants, frames, targetUuid,
                pending.playerName(), startedAt, endedAt);
        ReplayCapture capture = new ReplayCapture(
                ReplayCaptureCodec.CURRENT_FORMAT_VERSION, now, targetUuid, pending.playerName(), frames,
                relevantInventories, events, sessions,
                relevantProjectileEvents, relevantProjectileFrames, relevantEntityEvents,
                relevantEntityFrames, relevantAnimationEvents, relevantWorldEvents,
                relevantServerSamples, environment, degradation, header, actors);
        preserved++;
        // Runs off the main thread for normal finalizations and inline during stop(). The uploader
        // is woken only after a successful write.
        Runnable writeArtifact = () -> {
            try {
                ReplayArtifact artifact = artifactStore.write(capture);
                preservedBytes.addAndGet(artifact.sizeBytes());
                plugin.getLogger().info("Replay v12 preservado: "
                        + artifact.path().getFileName()
                        + " (origen=" + pending.trigger()
                        + ", frames=" + frames.size()
                        + ", combate=" + events.size()
                        + ", inventarios=" + relevantInventories.size()
                        + ", sesiones=" + sessions.size()
                        + ", proyectiles=" + relevantProjectileEvents.size()
                        + ", entidades=" + relevantEntityFrames.size()
                        + ", animaciones=" + relevantAnimationEvents.size()
                        + ", bloques-entorno=" + (environment == null ? 0 : environment.blocks().size())
                        + ", degradado=" + degradation.degraded()
                        + ", mundo=" + relevantWorldEvents.size()
                        + ", bytes=" + artifact.sizeBytes()
                        + ", sha256=" + artifact.sha256() + ").");
                if (uploader != null) uploader.wakeUp();
            } catch (IOException exception) {
                serializationFailures.incrementAndGet();
                plugin.getLogger().warning("No se pudo preservar el replay de "
                        + pending.playerName() + ": " + exception.getMessage());
            } finally {
                if (asynchronous) inFlightWrites.decrementAndGet();
            }
        };
        if (asynchronous) {
            // Counted before scheduling, so queuePreservation sees the write at once. It is
            // decremented in finally even when the write fails.
            inFlightWrites.incrementAndGet();
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, writeArtifact);
        } else {
            writeArtifact.run();
        }
    }

    private void addParticipants(Set<UUID> participants, Iterable<UUID> candidates) {
        for (UUID candidate : candidates) addParticipant(participants, candidate);
    }

    /**
     * Null candidates are ignored, and new players are added only while fewer than maxActors are
     * present.
     */
    private void addParticipant(Set<UUID> participants, UUID candidate) {
        if (candidate != null && participants.size() < settings.maxActors()) {
            participants.add(candidate);
        }
    }

    /**
     * One actor per participant, in participant order. The target uses the requested name, others
     * the first name in their frames, which is null if they have none. First and last times fall
     * back to the capture span, and the skin may be null.
     */
    private List<ReplayActor> actors(
            Set<UUID> participants, List<ReplayFrame> frames, UUID targetUuid,
            String targetName, long defaultStart, long defaultEnd) {
        List<ReplayActor> result = new ArrayList<>();
        for (UUID participant : participants) {
            List<ReplayFrame> actorFrames = frames.stream()
                    .filter(frame -> participant.equals(frame.playerUuid())).toList();
            String name = participant.equals(targetUuid) ? targetName : actorFrames.stream()
                    .map(ReplayFrame::playerName).filter(Objects::nonNull).findFirst().orElse(null);
            long first = actorFrames.stream().mapToLong(ReplayFrame::capturedAtEpochMs)
                    .min().orElse(defaultStart);
            long last = actorFrames.stream().mapToLong(ReplayFrame::capturedAtEpochMs)
                    .max().orElse(defaultEnd);
            result.add(new ReplayActor(participant, name,
                    participant.equals(targetUuid) ? "TARGET" : "PARTICIPANT",
                    first, last, skinCache.get(participant)));
        }
        return List.copyOf(result);
    }

    /**
     * Reads every block in a cube around the target, skipping air, with data and biome. A column
     * in an unloaded chunk is skipped and marks the snapshot incomplete. With horizontal 16 and
     * vertical 8, up to 33 by 33 columns by 17 layers, or 18513 block reads.
     */
    private ReplayEnvironmentSnapshot captureEnvironment(ReplayFrame centerFrame, long now) {
        if (centerFrame == null) return null;
        World world = plugin.getServer().getWorld(centerFrame.world());
        if (world == null) return null;
        int centerX = (int) Math.floor(centerFrame.x());
        int centerY = (int) Math.floor(centerFrame.y());
        int centerZ = (int) Math.floor(centerFrame.z());
        int horizontal = settings.environmentRadiusBlocks();
        int vertical = settings.environmentVerticalRadiusBlocks();
        int minY = Math.max(worldMinHeight(world), centerY - vertical);
        int maxY = Math.min(world.getMaxHeight() - 1, centerY + vertical);
        boolean complete = true;
        List<ReplayBlockState> blocks = new ArrayList<>();
        for (int x = centerX - horizontal; x <= centerX + horizontal; x++) {
            for (int z = centerZ - horizontal; z <= centerZ + horizontal; z++) {
                if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                    complete = false;
                    continue;
                }
                for (int y = minY; y <= maxY; y++) {
                    Block block = world.getBlockAt(x, y, z);
                    Material type = block.getType();
                    if (type.isAir()) continue;
                    blocks.add(new ReplayBlockState(x, y, z, type.getKey().toString(),
                            block.getBlockData().getAsString(true),
                            world.getBiome(x, y, z).getKey().toString()));
                }
            }
        }
        return new ReplayEnvironmentSnapshot(now, world.getName(), centerX, centerY, centerZ,
                horizontal, vertical, complete, List.copyOf(blocks));
    }

    /**
     * Box test against the floored center frame position. A null center returns false.
     */
    private static boolean isWithinEnvironment(
            ReplayFrame center, String world, double x, double y, double z,
            int horizontalRadius, int verticalRadius) {
        return center != null && world.equals(center.world())
                && Math.abs(x - Math.floor(center.x())) <= horizontalRadius
                && Math.abs(y - Math.floor(center.y())) <= verticalRadius
                && Math.abs(z - Math.floor(center.z())) <= horizontalRadius;
    }

    /**
     * Returns in-window snapshots of the participants plus the latest earlier snapshot per
     * participant as a baseline, ordered by sequence. For a window 10..20 with snapshots at 5, 8
     * and 15, it returns those at 8 and 15.
     */
    private List<ReplayInventorySnapshot> inventoryWindow(
            Set<UUID> participants, long since, long until) {
        Map<UUID, ReplayInventorySnapshot> baseline = new LinkedHashMap<>();
        List<ReplayInventorySnapshot> result = new ArrayList<>();
        for (ReplayInventorySnapshot snapshot : inventorySnapshots) {
            if (!participants.contains(snapshot.playerUuid())) continue;
            if (snapshot.capturedAtEpochMs() < since) {
                // The deque is in insertion order, so later pre-window snapshots replace earlier
                // ones as the baseline.
                baseline.put(snapshot.playerUuid(), snapshot);
            } else if (snapshot.capturedAtEpochMs() <= until) {
                result.add(snapshot);
            }
        }
        result.addAll(baseline.values());
        result.sort(Comparator.comparingLong(ReplayInventorySnapshot::sequence));
        return List.copyOf(result);
    }

    /**
     * Any listed reason marks the capture degraded. The discard counters cover the whole time
     * since startup, not only this window.
     */
    private ReplayDegradation degradation(
            ReplayEnvironmentSnapshot environment, boolean actorsLimited) {
        List<String> reasons = new ArrayList<>();
        boolean environmentIncomplete = environment == null || !environment.complete();
        if (environmentIncomplete) reasons.add("ENVIRONMENT_INCOMPLETE");
        if (buffer.discarded() > 0L) reasons.add("PLAYER_FRAMES_DISCARDED");
        if (omittedEntityFrames.get() > 0L) reasons.add("ENTITY_FRAMES_OMITTED");
        if (discardedEvents.get() > 0L) reasons.add("EVENTS_DISCARDED");
        if (discardedMotionFrames.get() > 0L) reasons.add("MOTION_FRAMES_DISCARDED");
        if (actorsLimited) reasons.add("ACTORS_OMITTED");
        if (!itemUseStopEventAvailable) reasons.add("ITEM_USE_STOP_UNAVAILABLE");
        if (!entityRemoveEventAvailable) reasons.add("ENTITY_REMOVE_EVENT_UNAVAILABLE");
        if (!offHandAnimationAvailable) reasons.add("OFF_HAND_ANIMATION_UNAVAILABLE");
        if (!itemConsumeHandAvailable) reasons.add("ITEM_CONSUME_HAND_UNAVAILABLE");
        if (PLAYER_GET_PING == null) reasons.add("PLAYER_PING_UNAVAILABLE");
        if (ENTITY_GET_FREEZE_TICKS == null) reasons.add("FREEZE_TICKS_UNAVAILABLE");
        if (!serverMetricsAvailable()) reasons.add("SERVER_METRICS_UNAVAILABLE");
        return new ReplayDegradation(!reasons.isEmpty(), environmentIncomplete,
                buffer.discarded(), omittedEntityFrames.get(), discardedEvents.get(),
                discardedMotionFrames.get(), List.copyOf(reasons));
    }

    /**
     * Reads the server's TPS array through reflection and returns its first value. It returns 0
     * when the method is missing, the result is not a double array, or the array is empty.
     */
    private double firstTpsValue() {
        try {
            Object result = plugin.getServer().getClass().getMethod("getTPS").invoke(plugin.getServer());
            return result instanceof double[] values && values.length > 0 ? values[0] : 0D;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0D;
        }
    }

    private double averageTickMillis() {
        return com.normevik.ServerCompatibility.numericServerMethod(plugin.getServer(), "getAverageTickTime");
    }

    /**
     * Both the average-tick-time and TPS methods must exist. Otherwise degradation reports that
     * server metrics are unavailable.
     */
    private boolean serverMetricsAvailable() {
        return com.normevik.ServerCompatibility.hasNumericServerMethod(plugin.getServer(), "getAverageTickTime")
                && hasTpsMethod();
    }

    private boolean hasTpsMethod() {
        try {
            return plugin.getServer().getClass().getMethod("getTPS").getReturnType() == double[].class;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Sphere test: same world and squared distance within radius squared. A null target returns
     * false.
     */
    private static boolean isNearTarget(
            String world, double x, double y, double z, ReplayFrame target, int radius) {
        return target != null && target.world().equals(world)
                && squaredDistance(x, y, z, target.x(), target.y(), target.z()) <= (double) radius * radius;
    }

    private static double squaredDistance(
            double x1, double y1, double z1, double x2, double y2, double z2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        double dz = z1 - z2;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Counters and sizes in one line. Buffer, deque and pending counts are current values, while
     * the other counters have been accumulating since construction.
     */
    public String status() {
        return "activo; frames=" + buffer.size() + "/" + buffer.capacity()
                + ", capturados=" + samples
                + ", descartados=" + buffer.discarded()
                + ", combate=" + combatEvents.size()
                + ", actores=" + buffer.actorCount()
                + ", proyectiles=" + projectileEvents.size() + "/" + projectileFrames.size()
                + ", entidades=" + entityEvents.size() + "/" + entityFrames.size()
                + ", animaciones=" + animationEvents.size()
                + ", entidades-omitidas=" + omittedEntityFrames.get()
                + ", eventos-descartados=" + discardedEvents.get()
                + ", movimiento-descartado=" + discardedMotionFrames.get()
                + ", inventarios=" + inventorySnapshots.size()
                + ", sesiones=" + combatSessionTracker.size()
                + ", sesiones-activas=" + combatSessionTracker.activeCount(System.currentTimeMillis())
                + ", mundo=" + worldEvents.size()
                + ", preservados=" + preserved
                + ", bytes=" + preservedBytes.get()
                + ", fallos-escritura=" + serializationFailures.get()
                + ", escrituras=" + inFlightWrites.get()
                + ", rechazados=" + rejectedPreservations.get()
                + ", fusionados=" + mergedPreservations.get()
                + ", pvp-auto=" + automaticCombatsPreserved.get()
                + ", pvp-omitidos=" + automaticCombatsSkipped.get()
                + ", pvp-rechazados=" + automaticCombatsRejected.get()
                + ", cpu-captura-ms=" + String.format(Locale.ROOT, "%.2f", captureNanos.get() / 1_000_000D)
                + ", pendientes=" + pendingPreservations.size()
                + ", spool={" + artifactStore.status() + "}, subida={"
                + (uploader == null ? "desactivada" : uploader.status())
                + "}, segmentos=" + segmentsWritten.get()
                + ", recuperados=" + recoveredSegments
                + ", expirados=" + expiredSegments.get()
                + ", fallos-segmento=" + segmentFailures.get()
                + ", cada=" + settings.sampleRateTicks() + " tick(s)";
    }
}
