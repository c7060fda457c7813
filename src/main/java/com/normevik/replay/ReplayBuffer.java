/*
 * Holds recent frames in one ArrayDeque per player, bounded both per player and in total. add
 * appends to the player's queue, first dropping that player's oldest frame when the queue is full.
 * If the total then exceeds capacity, it drops the lowest-sequence frame across all queues.
 * Queries read the queues from the newest end and stop early, which assumes sequence and capture
 * time only grow within a queue. No method is synchronized.
 */
package com.normevik.replay;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Almacén acotado por capacidad total y por capacidad de cada jugador. Cada actor
 * conserva su propia historia; un jugador muy ruidoso no puede superar su
 * propia cuota de frames.
 */
public final class ReplayBuffer {
    private final int capacity;
    private final int perPlayerCapacity;
    private final Map<UUID, Deque<ReplayFrame>> framesByPlayer = new HashMap<>();
    /**
     * Total frames over all queues, kept in step by add, the global discard and clear.
     */
    private int size;
    /**
     * Frames dropped by either bound; clear does not reset it.
     */
    private long discarded;

    public ReplayBuffer(int capacity) {
        this(capacity, capacity);
    }

    public ReplayBuffer(int capacity, int perPlayerCapacity) {
        if (capacity <= 0) throw new IllegalArgumentException("capacity must be positive");
        if (perPlayerCapacity <= 0 || perPlayerCapacity > capacity)
            throw new IllegalArgumentException("perPlayerCapacity must be between 1 and capacity");
        this.capacity = capacity;
        this.perPlayerCapacity = perPlayerCapacity;
    }

    public void add(ReplayFrame frame) {
        Deque<ReplayFrame> playerFrames = framesByPlayer.computeIfAbsent(frame.playerUuid(),
                ignored -> new ArrayDeque<>(Math.min(perPlayerCapacity, 4096)));
        // Evicting before appending keeps the queue at most perPlayerCapacity long and never
        // leaves it empty here.
        if (playerFrames.size() == perPlayerCapacity) {
            playerFrames.removeFirst();
            size--;
            discarded++;
        }
        playerFrames.addLast(frame);
        size++;
        // With capacity 3 and perPlayerCapacity 2: after A1, A2 and B3 the total is 3. Adding B4
        // makes it 4, so A1, the lowest sequence overall, is dropped.
        if (size > capacity) discardGloballyOldest();
    }

    /**
     * Compares only each queue's first frame, so the cost grows with the number of players, not
     * frames.
     */
    private void discardGloballyOldest() {
        UUID oldestPlayer = null;
        Deque<ReplayFrame> oldestQueue = null;
        long oldestSequence = Long.MAX_VALUE;
        for (Map.Entry<UUID, Deque<ReplayFrame>> entry : framesByPlayer.entrySet()) {
            Deque<ReplayFrame> candidate = entry.getValue();
            ReplayFrame first = candidate.peekFirst();
            if (first != null && first.sequence() < oldestSequence) {
                oldestSequence = first.sequence();
                oldestPlayer = entry.getKey();
                oldestQueue = candidate;
            }
        }
        if (oldestQueue == null) return;
        oldestQueue.removeFirst();
        // This is the only place an empty queue is removed, which also lowers actorCount.
        if (oldestQueue.isEmpty()) framesByPlayer.remove(oldestPlayer);
        size--;
        discarded++;
    }

    /** Copia los frames del jugador capturados desde el instante indicado. */
    public List<ReplayFrame> snapshot(UUID playerUuid, long sinceEpochMs) {
        List<ReplayFrame> result = new ArrayList<>();
        for (ReplayFrame frame : framesByPlayer.getOrDefault(playerUuid, new ArrayDeque<>())) {
            if (frame.capturedAtEpochMs() >= sinceEpochMs && frame.playerUuid().equals(playerUuid)) {
                result.add(frame);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Example: a queue holding sequences 5, 8 and 12 with sequence 8 yields only 12, because the
     * backward walk stops at the first frame at or below the mark.
     */
    public List<ReplayFrame> snapshotAfterSequence(long sequence) {
        List<ReplayFrame> recent = new ArrayList<>();
        for (Deque<ReplayFrame> playerFrames : framesByPlayer.values()) {
            // Las colas independientes están ordenadas por secuencia. Solo se
            // copian posiciones posteriores a la secuencia indicada.
            Iterator<ReplayFrame> iterator = playerFrames.descendingIterator();
            while (iterator.hasNext()) {
                ReplayFrame frame = iterator.next();
                if (frame.sequence() <= sequence) break;
                recent.add(frame);
            }
        }
        recent.sort(Comparator.comparingLong(ReplayFrame::sequence));
        return List.copyOf(recent);
    }

    /**
     * UUID del jugador cuyo último frame lleva ese nombre (sin distinguir
     * mayúsculas), o null si no hay ninguno.
     */
    public UUID latestUuidByName(String playerName) {
        // Only each player's newest frame is compared, so a player matches by the name in that
        // frame; among several matches the highest sequence wins.
        return framesByPlayer.values().stream()
                .map(Deque::peekLast)
                .filter(Objects::nonNull)
                .filter(frame -> frame.playerName().equalsIgnoreCase(playerName))
                .max(Comparator.comparingLong(ReplayFrame::sequence))
                .map(ReplayFrame::playerUuid)
                .orElse(null);
    }

    /** Último estado conocido de un actor sin copiar ni recorrer toda la bitácora. */
    public ReplayFrame latestFrame(UUID playerUuid) {
        // Queues are keyed by each frame's player UUID, so the newest frame matches and the loop
        // returns on its first step.
        Deque<ReplayFrame> playerFrames = framesByPlayer.get(playerUuid);
        if (playerFrames == null) return null;
        Iterator<ReplayFrame> iterator = playerFrames.descendingIterator();
        while (iterator.hasNext()) {
            ReplayFrame frame = iterator.next();
            if (frame.playerUuid().equals(playerUuid)) return frame;
        }
        return null;
    }

    /** Último estado conocido de un actor hasta un instante dado. */
    public ReplayFrame latestFrameAt(UUID playerUuid, long untilEpochMs) {
        // Walks back to the newest frame at or before the instant. With times 100, 200 and 300 and
        // an instant of 250 it returns 200; if every frame is later it returns null.
        Deque<ReplayFrame> playerFrames = framesByPlayer.get(playerUuid);
        if (playerFrames == null) return null;
        Iterator<ReplayFrame> iterator = playerFrames.descendingIterator();
        while (iterator.hasNext()) {
            ReplayFrame frame = iterator.next();
            if (frame.capturedAtEpochMs() <= untilEpochMs) return frame;
        }
        return null;
    }

    /**
     * Jugadores con un frame en el mismo instante y mundo que el objetivo,
     * dentro del radio indicado, durante la ventana.
     */
    public Set<UUID> nearbyPlayers(UUID targetUuid, long sinceEpochMs, long untilEpochMs,
            double radiusBlocks) {
        // Target frames are keyed by exact capture time, so other players pair only on identical
        // timestamps; a duplicate time keeps the later frame.
        Map<Long, ReplayFrame> targetByTime = new HashMap<>();
        for (ReplayFrame frame : framesByPlayer.getOrDefault(targetUuid, new ArrayDeque<>())) {
            if (frame.capturedAtEpochMs() >= sinceEpochMs
                    && frame.capturedAtEpochMs() <= untilEpochMs
                    && frame.playerUuid().equals(targetUuid)) {
                targetByTime.put(frame.capturedAtEpochMs(), frame);
            }
        }
        // Squared distances avoid a square root: radius 4 gives 16, and an offset of 2, 2, 2 gives
        // 12, so that player counts as nearby.
        double radiusSquared = radiusBlocks * radiusBlocks;
        Set<UUID> nearby = new LinkedHashSet<>();
        // Each call copies and sorts every buffered frame. Other players' frames need no window
        // test, since only times among the target's frames can match.
        for (ReplayFrame frame : allFrames()) {
            if (frame.playerUuid().equals(targetUuid)) continue;
            ReplayFrame target = targetByTime.get(frame.capturedAtEpochMs());
            if (target == null || !target.world().equals(frame.world())) continue;
            double dx = frame.x() - target.x();
            double dy = frame.y() - target.y();
            double dz = frame.z() - target.z();
            if (dx * dx + dy * dy + dz * dz <= radiusSquared) {
                nearby.add(frame.playerUuid());
            }
        }
        // Set.copyOf keeps no iteration order, so the LinkedHashSet's order does not reach the
        // caller.
        return Set.copyOf(nearby);
    }

    public int size() {
        return size;
    }

    public int capacity() {
        return capacity;
    }

    public int actorCount() {
        return framesByPlayer.size();
    }

    public long discarded() {
        return discarded;
    }

    public void clear() {
        framesByPlayer.clear();
        size = 0;
    }

    private List<ReplayFrame> allFrames() {
        List<ReplayFrame> all = new ArrayList<>(size);
        for (Deque<ReplayFrame> playerFrames : framesByPlayer.values()) all.addAll(playerFrames);
        all.sort(Comparator.comparingLong(ReplayFrame::sequence));
        return all;
    }
}
