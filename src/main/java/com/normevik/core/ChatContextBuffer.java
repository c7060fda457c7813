/*
 * Keeps a bounded, thread-safe window of recent chat lines and renders them under a heading as
 * moderation context. add flattens and caps each message, stamps it with the injected clock and
 * evicts the oldest entry beyond maxMessages. build walks the entries newest first, stops at the
 * first one that is too old or would overflow the character budget, then emits the kept lines
 * oldest first. Both methods synchronize on the instance because they share the deque.
 */
package com.normevik.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.function.LongSupplier;

/**
 * Short, in-memory transcript used only as moderation context. Messages are
 * included only when they arrive before the message being analyzed and when
 * they still fit into the configured age and size limits.
 */
public final class ChatContextBuffer {
    private static final String CHAT_HEADER = "Chat reciente (mas antiguo primero):";
    private static final int MAX_LINE_TEXT = 120;
    /**
     * The heading is capped at the same 120 characters as a message line, and never above
     * maxChars.
     */
    private static final int MAX_HEADER_LENGTH = MAX_LINE_TEXT;

    /**
     * at is the clock reading taken when the line was added; build compares it against maxAgeMs.
     */
    private record Entry(String line, long at) {}

    private final int maxMessages;
    private final long maxAgeMs;
    private final int maxChars;
    private final LongSupplier clock;
    private final Deque<Entry> entries = new ArrayDeque<>();

    public ChatContextBuffer(int maxMessages, long maxAgeMs, int maxChars,
                             LongSupplier clock) {
        // Rejects non-positive limits and a null clock up front, so add and build can use them
        // unchecked.
        if (maxMessages < 1 || maxAgeMs < 1 || maxChars < 1 || clock == null) {
            throw new IllegalArgumentException("Chat context limits are too small");
        }
        this.maxMessages = maxMessages;
        this.maxAgeMs = maxAgeMs;
        this.maxChars = maxChars;
        this.clock = clock;
    }

    public synchronized void add(String username, String message) {
        String text = flatten(message);
        if (text.isEmpty()) return;
        if (text.length() > MAX_LINE_TEXT) {
            // Keeps 119 characters plus an ellipsis, so a 150-character message becomes exactly
            // 120 characters.
            text = text.substring(0, MAX_LINE_TEXT - 1) + "…";
        }
        entries.addLast(new Entry(flatten(username) + ": " + text, clock.getAsLong()));
        while (entries.size() > maxMessages) entries.removeFirst();
    }

    public synchronized String build(String heading) {
        String header = truncate(flatten(heading), Math.min(MAX_HEADER_LENGTH,
                maxChars));
        long now = clock.getAsLong();
        // The two subtracted characters pay for the newlines after the heading and after
        // CHAT_HEADER; each kept line later costs its length plus one for its separator.
        int budget = maxChars - header.length() - CHAT_HEADER.length() - 2;
        List<String> lines = new ArrayList<>();
        Iterator<Entry> it = entries.descendingIterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            // Breaking rather than skipping keeps the context a contiguous run of the newest
            // lines: with budget 100 and newest lines of 50 then 59 characters, the first costs 51
            // and leaves 49, the second needs 60 and ends the walk, and no older line is
            // considered.
            if (now - entry.at() > maxAgeMs || entry.line().length() + 1 > budget) break;
            lines.add(entry.line());
            budget -= entry.line().length() + 1;
        }
        // Returns just the heading when no line fit.
        if (lines.isEmpty()) return header;
        // Lines were collected newest first; reversing puts them oldest first, as CHAT_HEADER
        // states.
        Collections.reverse(lines);
        return header + "\n" + CHAT_HEADER + "\n" + String.join("\n", lines);
    }

    private static String flatten(String value) {
        // Collapses each run of control or whitespace characters to one space and trims, so
        // "a\n\tb" becomes "a b" and null becomes empty.
        return value == null ? "" : value.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
    }

    private static String truncate(String value, int max) {
        return value.length() > max ? value.substring(0, max) : value;
    }
}
