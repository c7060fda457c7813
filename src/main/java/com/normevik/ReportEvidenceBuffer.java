package com.normevik;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Keeps the last public chat lines per player in memory, so a /report can
 * attach them as evidence.
 *
 * <p>Nothing here touches disk. Every call is synchronized.
 */
final class ReportEvidenceBuffer {
    /** Longer lines are cut to this length. */
    static final int MAX_LINE_LENGTH = 300;

    /** One remembered line. The name is kept as typed. */
    record Line(String username, String message, long at) {
    }

    private final int perPlayer;
    private final long maxAgeMs;
    private final LongSupplier clock;
    private final Map<String, Deque<Line>> byPlayer;

    ReportEvidenceBuffer(int perPlayer, long maxAgeMs, int maxPlayers, LongSupplier clock) {
        this.perPlayer = perPlayer;
        this.maxAgeMs = maxAgeMs;
        this.clock = clock;
        // Access-ordered so the least recently used player is evicted first.
        this.byPlayer = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Deque<Line>> eldest) {
                return size() > maxPlayers;
            }
        };
    }

    /** Canonical lookup key: lower case, ignoring leading '.' and '*' name prefixes. */
    static String key(String username) {
        if (username == null) {
            return "";
        }
        String name = username.strip();
        // Removes the whole leading run of '.' and '*', e.g. " *.Steve " -> "steve". A null name
        // gives "", which add ignores.
        name = name.replaceFirst("^[.*]+", "");
        return name.toLowerCase(Locale.ROOT);
    }

    synchronized void add(String username, String message) {
        String line = flatten(message);
        String key = key(username);
        // Nothing is stored for a line that is empty after flattening or for a blank key.
        if (line.isEmpty() || key.isEmpty()) {
            return;
        }
        // Cut after flattening, so the 300 limit counts the collapsed text.
        if (line.length() > MAX_LINE_LENGTH) {
            line = line.substring(0, MAX_LINE_LENGTH);
        }
        Deque<Line> lines = byPlayer.computeIfAbsent(key, k -> new ArrayDeque<>());
        lines.addLast(new Line(username, line, clock.getAsLong()));
        // Keeps only the newest perPlayer lines; the oldest go first.
        while (lines.size() > perPlayer) {
            lines.removeFirst();
        }
    }

    /** Lines newer than the age cap, oldest first. */
    synchronized List<Line> recent(String username) {
        // Reading refreshes this player's place in the eviction order. Lines past the age cap stay
        // stored until newer lines push them out.
        Deque<Line> lines = byPlayer.get(key(username));
        if (lines == null) {
            return List.of();
        }
        long now = clock.getAsLong();
        List<Line> result = new ArrayList<>();
        for (Line line : lines) {
            // Inclusive: a line exactly maxAgeMs old is still returned.
            if (now - line.at() <= maxAgeMs) {
                result.add(line);
            }
        }
        return result;
    }

    /** Collapses control characters and whitespace runs into single spaces. */
    private static String flatten(String message) {
        // Example: "hola\n\tque  tal " -> "hola que tal".
        return message == null ? "" : message.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
    }
}
