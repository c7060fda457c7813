/*
 * Tests that chat moderation filters, trims and frames messages before sending, and that proxy
 * settings load and validate. ChatModerationPipeline decides whether a line is queued and attaches
 * a context built by ChatContextBuffer. Both take an injected clock, so age limits are tested by
 * setting an AtomicLong. ModerationSettings.load writes a properties file on first use, and parse
 * turns Properties into settings or throws IllegalArgumentException with a user-facing message.
 */
package com.normevik.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What chat analysis sends: which messages, cut how, with which context; and the proxy settings. */
class ChatRulesTest {

    @Test
    void pipelineDropsCommandsAndShortMessagesAndCutsLongOnes() {
        AtomicLong now = new AtomicLong(100_000L);
        // The arguments are at most 8 lines, no older than 120,000 ms, and at most 900 characters
        // of recent chat.
        ChatContextBuffer context = new ChatContextBuffer(8, 120_000L, 900, now::get);
        ChatModerationPipeline pipeline = new ChatModerationPipeline(context);
        // A leading slash marks a command, which is never queued.
        assertTrue(pipeline.accept("u1", "Alice", "/msg Bob hola", "Mundo: world").isEmpty());
        // "  ok  " trims to 2 characters, too short to queue.
        assertTrue(pipeline.accept("u1", "Alice", "  ok  ", "Mundo: world").isEmpty());
        QueuedChatMessage first = pipeline.accept("u1", "Alice", "hola a todos", "Mundo: world").orElseThrow();
        // A message never appears in its own context; without earlier lines only the heading is sent.
        assertEquals("Mundo: world", first.context());
        QueuedChatMessage second = pipeline.accept("u2", "Bob", "x".repeat(600), "Mundo: world").orElseThrow();
        // 600 characters are cut to the first 500.
        assertEquals(500, second.message().length());
        // Alice's accepted line was buffered by the pipeline and shows up under the heading, while
        // Bob's own message does not.
        assertEquals("Mundo: world\nChat reciente (mas antiguo primero):\nAlice: hola a todos", second.context());
        // Without a buffer the fallback context is sent as it is.
        assertEquals("sin contexto", new ChatModerationPipeline(null)
                .accept("u1", "Alice", "hola de nuevo", "Mundo: world", "sin contexto").orElseThrow().context());
    }

    @Test
    void contextKeepsOnlyTheRecentUnbrokenRunThatFits() {
        AtomicLong now = new AtomicLong(0L);
        // The limits here are 3 lines, 60 s and a 100-character budget.
        ChatContextBuffer context = new ChatContextBuffer(3, 60_000L, 100, now::get);
        context.add("Old", "muy antiguo");
        // At 70,000 the "Old" line is 70 s old, past the 60 s limit, so it drops out.
        now.set(70_000L);
        context.add("A", "uno\n\tdos");
        context.add("B", "x".repeat(200));
        context.add("C", "tres");
        // B's line is longer than what is left, so it and everything older stop the walk.
        assertEquals("h\nChat reciente (mas antiguo primero):\nC: tres", context.build("h"));
        context.add("D", "cuatro");
        context.add("E", "cinco");
        now.set(200_000L);
        // At 200,000 every line is at least 130 s old, so only the heading is left.
        assertEquals("h", context.build("h"));
        // A zero line limit is refused when the buffer is built.
        assertThrows(IllegalArgumentException.class, () -> new ChatContextBuffer(0, 1, 1, now::get));
    }

    @Test
    void proxySettingsAreWrittenOnFirstLoadAndValidated(@TempDir Path dir) throws Exception {
        ModerationSettings loaded = ModerationSettings.load(dir);
        assertTrue(Files.exists(dir.resolve("normevik.properties")));
        // These are the defaults written to the new file.
        assertEquals("https://api.moderation-service.example/api/sanctions/analyze", loaded.apiUrl());
        assertEquals(12, loaded.contextMaxMessages());
        assertEquals(60_000L, loaded.contextMaxAgeMs());
        assertEquals(Set.of(), loaded.excludedServers());

        Properties properties = new Properties();
        properties.setProperty("api-url", "http://localhost:8080/api/sanctions/analyze");
        // The list is split on commas, trimmed, and empty entries dropped: "lobby, ,hub" becomes
        // {lobby, hub}.
        properties.setProperty("excluded-servers", "lobby, ,hub");
        ModerationSettings parsed = ModerationSettings.parse(properties);
        assertEquals(Set.of("lobby", "hub"), parsed.excludedServers());
        assertEquals("sanctions.exempt", parsed.excludedPermission());

        assertRefused("api-url debe usar HTTPS (HTTP solo se permite en localhost)",
                "api-url", "http://api.example/x");
        assertRefused("timeout-seconds debe estar entre 1 y 120", "timeout-seconds", "0");
        assertRefused("max-queue-size debe ser un numero entero", "max-queue-size", "mucho");
        assertRefused("context.enabled debe ser true o false", "context.enabled", "si");
    }

    /**
     * Only one key is set, so every other key keeps its default and the refusal comes from this
     * key alone.
     */
    private static void assertRefused(String message, String key, String value) {
        Properties properties = new Properties();
        properties.setProperty(key, value);
        assertEquals(message, assertThrows(IllegalArgumentException.class,
                () -> ModerationSettings.parse(properties)).getMessage());
    }
}
