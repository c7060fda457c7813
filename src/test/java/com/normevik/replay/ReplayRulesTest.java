/*
 * Tests of the replay pieces: ReplayBuffer's frame eviction and lookups,
 * ReplayCombatSessionTracker's merging and timeout, ReplayAutomaticCombatPolicy's decision, and
 * writing, reading and storing captures. Captures are built with the capture helper and either
 * written to gzip files through ReplayArtifactWriter or ReplayArtifactStore, or serialized with
 * Gson and parsed back by ReplayCaptureCodec, whose JsonParseException messages are checked word
 * for word. The store tests restart a store over the same directory to check what initialize
 * repairs and counts.
 */
package com.normevik.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules replays rest on: buffering, combat sessions, the automatic PvP decision and the file format. */
class ReplayRulesTest {
    /**
     * Fixed UUIDs keep lookups and expected sets stable from run to run.
     */
    private static final UUID ALICE = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final UUID BOB = UUID.fromString("00000000-0000-0000-0000-00000000000b");
    private static final UUID CAROL = UUID.fromString("00000000-0000-0000-0000-00000000000c");
    private static final UUID DAVE = UUID.fromString("00000000-0000-0000-0000-00000000000d");
    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /**
     * Only sequence, time, player, name and x vary. Every frame is in "world" at y 64, z 0, so
     * distance is just the difference in x.
     */
    static ReplayFrame frame(long sequence, long at, UUID player, String name, double x) {
        return new ReplayFrame(sequence, at, player, name, "world", x, 64, 0, 0f, 0f, true, false, false, 0,
                0, 0, 0, "STANDING", 20, 0, "SURVIVAL", 0, 0, 300, 20, 5f, 0, 1f,
                "minecraft:air", "minecraft:air", "minecraft:air", "minecraft:air", "minecraft:air",
                "minecraft:air", List.of(), List.of());
    }

    /**
     * A MELEE_DAMAGE hit in "world", using the same time for both timestamps.
     */
    private static ReplayCombatEvent hit(long at, UUID actor, UUID target, double damage) {
        return new ReplayCombatEvent(at, at, "MELEE_DAMAGE", actor, target, "world", 0, 64, 0, damage, 20,
                "minecraft:air");
    }

    @Test
    void bufferEvictsPerPlayerThenGloballyOldest() {
        // The buffer holds at most 4 frames in total and 2 per player.
        ReplayBuffer buffer = new ReplayBuffer(4, 2);
        buffer.add(frame(1, 1_000, ALICE, "Alice", 0));
        buffer.add(frame(2, 1_000, BOB, "Bob", 3));
        buffer.add(frame(3, 2_000, ALICE, "Alice", 0));
        // This third Alice frame exceeds her limit of 2, so her sequence 1 is evicted, not Bob's
        // older frame.
        buffer.add(frame(4, 3_000, ALICE, "Alice", 100));
        // Alice's own oldest frame went first; her newest is what a name lookup finds.
        assertEquals(List.of(3L, 4L), buffer.snapshot(ALICE, 0).stream().map(ReplayFrame::sequence).toList());
        // Name lookup ignores case: "ALICE" finds Alice.
        assertEquals(ALICE, buffer.latestUuidByName("ALICE"));
        assertNull(buffer.latestUuidByName("Carol"));
        buffer.add(frame(5, 3_000, CAROL, "Carol", 0));
        // Now five frames are held (Bob 2, Alice 3 and 4, Carol 5 and 6). Bob's frame at 1,000 is
        // the globally oldest and goes, making two discards in all.
        buffer.add(frame(6, 4_000, CAROL, "Carol", 0));
        // Over the total: Bob's frame was the oldest anywhere, and Bob leaves the buffer.
        assertEquals(4, buffer.size());
        assertEquals(2, buffer.discarded());
        assertNull(buffer.latestFrame(BOB));
        assertEquals(List.of(5L, 6L), buffer.snapshotAfterSequence(4).stream().map(ReplayFrame::sequence).toList());
        // Nearby means the same instant and world within the radius.
        assertEquals(Set.of(CAROL), buffer.nearbyPlayers(ALICE, 0, 10_000, 200));
        assertEquals(Set.of(), buffer.nearbyPlayers(ALICE, 0, 10_000, 50));
        // A per-player limit above the total is refused.
        assertThrows(IllegalArgumentException.class, () -> new ReplayBuffer(2, 3));
    }

    @Test
    void combatSessionsJoinThroughSharedPlayersUntilTheyTimeOut() {
        // The first argument is a 5,000 ms inactivity timeout.
        ReplayCombatSessionTracker tracker = new ReplayCombatSessionTracker(5_000, 10);
        ReplayCombatSession first = tracker.record(ALICE, BOB, 1_000);
        tracker.record(CAROL, DAVE, 2_000);
        // Bob links the Alice-Bob and Carol-Dave sessions into one that keeps the earlier start,
        // 1,000.
        ReplayCombatSession joined = tracker.record(BOB, CAROL, 3_000);
        assertEquals(first.sessionId(), joined.sessionId());
        assertEquals(1_000, joined.startedAtEpochMs());
        assertEquals(Set.of(ALICE, BOB, CAROL, DAVE), joined.participants());
        assertEquals(1, tracker.size());
        assertEquals(List.of(), tracker.completed(8_000, 0));
        // The last hit was at 3,000, so with the 5,000 timeout the session is still open at 8,000
        // and completes only from 8,001.
        assertEquals(List.of(joined), tracker.completed(8_001, 0));
        assertEquals(List.of(), tracker.completed(8_001, 1_001));
        // After the timeout the same pair starts a new session.
        ReplayCombatSession later = tracker.record(ALICE, BOB, 9_000);
        assertFalse(later.sessionId().equals(joined.sessionId()));
        // Only the new session is returned for Alice in this window.
        assertEquals(List.of(later), tracker.involving(ALICE, 8_500, 20_000));
    }

    @Test
    void automaticCombatNeedsBothThresholdsAndPicksTheMostDamaged() {
        ReplayCombatSession session = new ReplayCombatSession(UUID.randomUUID(), 1_000, 5_000, Set.of(ALICE, BOB));
        List<ReplayCombatEvent> events = List.of(
                hit(1_000, ALICE, BOB, 4), hit(2_000, BOB, ALICE, 3), hit(3_000, ALICE, BOB, 3),
                hit(500, BOB, ALICE, 50), hit(4_000, CAROL, ALICE, 50), hit(4_500, BOB, ALICE, 0));
        Optional<ReplayAutomaticCombatPolicy.Decision> decision =
                ReplayAutomaticCombatPolicy.evaluate(session, events, 3, 10);
        // Bob took 4 + 3 = 7 and Alice took 3, so Bob is chosen, with 3 hits and 10 total damage.
        assertEquals(new ReplayAutomaticCombatPolicy.Decision(BOB, 3, 10), decision.orElseThrow());
        assertTrue(ReplayAutomaticCombatPolicy.evaluate(session, events, 4, 10).isEmpty());
        // The total of 10 damage falls short of a 10.5 minimum.
        assertTrue(ReplayAutomaticCombatPolicy.evaluate(session, events, 3, 10.5).isEmpty());
    }

    /**
     * Alice is the TARGET actor and may carry a skin, and the header's chatIncluded flag is set by
     * the caller.
     */
    private static ReplayCapture capture(int version, ReplaySkin skin, boolean chatIncluded) {
        ReplayHeader header = new ReplayHeader("normevik-replay", UUID.randomUUID(), "srv", "1.21.4", "1.0.0",
                5_000, 1_000, 2_000, "RELATIVE_MS_FROM_STARTED_AT", "SEQUENCE", chatIncluded,
                new ReplayCaptureLimits(150_000, 16, 2, 4, 16, 16, 128, 200));
        return new ReplayCapture(version, 5_000, ALICE, "Alice",
                List.of(frame(1, 1_000, ALICE, "Alice", 0), frame(2, 2_000, BOB, "Bob", 1)),
                List.of(), List.of(hit(1_500, BOB, ALICE, 2)), List.of(), List.of(), List.of(), List.of(), List.of(),
                List.of(), List.of(), List.of(), null, null, header,
                List.of(new ReplayActor(ALICE, "Alice", "TARGET", 1_000, 2_000, skin),
                        new ReplayActor(BOB, "Bob", "PARTICIPANT", 2_000, 2_000)));
    }

    /**
     * The Gson round trip makes the codec's read-time checks run on a capture built in memory.
     */
    private static ReplayCapture read(ReplayCapture capture) {
        return ReplayCaptureCodec.read(new StringReader(new Gson().toJson(capture)));
    }

    @Test
    void codecReadsWhatTheWriterWroteAndRefusesBrokenCaptures(@TempDir Path dir) throws IOException {
        // The hash is given in upper case and still matches, so the hash comparison ignores case.
        ReplaySkin skin = new ReplaySkin("image/png", ReplaySkinCache.sha256(PNG).toUpperCase(),
                Base64.getEncoder().encodeToString(PNG));
        ReplayArtifact artifact = ReplayArtifactWriter.write(dir, capture(12, skin, false));
        ReplayCapture back;
        try (InputStreamReader reader = new InputStreamReader(
                new GZIPInputStream(Files.newInputStream(artifact.path())), StandardCharsets.UTF_8)) {
            back = ReplayCaptureCodec.read(reader);
        }
        assertEquals(List.of(ALICE, BOB), back.frames().stream().map(ReplayFrame::playerUuid).toList());
        assertEquals(skin, back.actors().get(0).skin());
        assertEquals("1.21.4", back.header().minecraftVersion());
        assertFalse(back.degradation().degraded());
        // The checksum file holds the hash, two spaces and the file name, the layout sha256sum
        // uses.
        assertEquals(artifact.sha256() + "  " + artifact.path().getFileName(),
                Files.readString(ReplayArtifactWriter.checksumPath(artifact.path())).strip());

        assertRefused("versión de replay futura no soportada: 13", capture(13, null, false));
        assertRefused("v9 no permite contenido de chat", capture(9, null, true));
        // A hash of "00" does not match the data.
        assertRefused("skin v12 inválida", capture(12, new ReplaySkin("image/png", "00", skin.dataBase64()), false));
        // Data that is not base64 is reported as such before any hash check.
        assertRefused("skin v12 no es base64 válido", capture(12, new ReplaySkin("image/png", "00", "@@"), false));
        ReplayCapture noTarget = capture(12, null, false);
        // Bob is named as target but has only a PARTICIPANT actor, so no target actor exists.
        assertRefused("actor objetivo v9 ausente", new ReplayCapture(12, 5_000, BOB, "Bob", noTarget.frames(),
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
                List.of(), null, null, noTarget.header(), noTarget.actors()));
        // Old captures without a header still read.
        assertEquals(8, read(new ReplayCapture(8, 5_000, ALICE, "Alice", List.of(), List.of(), List.of(), List.of(),
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), null, null)).formatVersion());
    }

    private static void assertRefused(String message, ReplayCapture capture) {
        assertEquals(message, assertThrows(JsonParseException.class, () -> read(capture)).getMessage());
    }

    @Test
    void artifactStoreKeepsQuotasAndRecoversChecksums(@TempDir Path dir) throws IOException {
        ReplayArtifactStore store = new ReplayArtifactStore(dir, 1_000_000, 1_000_000);
        store.initialize();
        ReplayArtifact artifact = store.write(capture(12, null, false));
        // The checksum file is removed and a leftover .part file is left behind, so the restart
        // has something to repair.
        Files.delete(ReplayArtifactWriter.checksumPath(artifact.path()));
        Files.writeString(dir.resolve("stale.cgrp.json.gz.part"), "x");
        // The third argument is the per-player quota, set just above one artifact.
        ReplayArtifactStore restarted = new ReplayArtifactStore(dir, 1_000_000, artifact.sizeBytes() + 10);
        restarted.initialize();
        assertTrue(restarted.status().contains("archivos=1, disco=" + artifact.sizeBytes() + "/1000000"));
        assertTrue(restarted.status().contains("checksums-recuperados=1, incompletos-eliminados=1, fallos-integridad=0"));
        assertTrue(Files.exists(ReplayArtifactWriter.checksumPath(artifact.path())));
        // A second capture of the same player passes the global quota but not the player's; it is not kept.
        assertThrows(IOException.class, () -> restarted.write(capture(12, null, false)));
        try (Stream<Path> files = Files.list(dir)) {
            // Only the first artifact and its restored checksum are left, so the refused write
            // left no file behind.
            assertEquals(2, files.count());
        }
        // The file no longer matches its checksum, so initialize counts an integrity failure.
        Files.write(artifact.path(), new byte[]{1, 2, 3});
        ReplayArtifactStore damaged = new ReplayArtifactStore(dir, 1_000_000);
        damaged.initialize();
        assertTrue(damaged.status().endsWith("fallos-integridad=1"));
    }
}
