/*
 * Exercises replay capture end to end through Lab: the status counters of the rolling buffer,
 * capture files written on a report or a fight and read back with ReplayCaptureCodec, chunked
 * upload to the backend across an outage and a reload, and live watches driven by messages the
 * backend sends over its websocket. Small helpers list plug-in files, decode a capture and pull
 * numeric counters out of the Replays status line.
 */
package com.normevik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.normevik.replay.ReplayActor;
import com.normevik.replay.ReplayCapture;
import com.normevik.replay.ReplayCaptureCodec;
import com.normevik.replay.ReplayFrame;
import com.normevik.replay.ReplaySkinCache;
import com.normevik.replay.ReplayWorldEvent;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Replays from the rolling buffer to the backend, run through the stand-in server and backend. */
class ReplayJobsTest {
    /**
     * Bob's UUID as the tests expect it: it names his cached skin file and selects him in live
     * requests.
     */
    private static final String BOB = "faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b";
    /**
     * Shared replay section; tests append further keys with the same two-space indent so they stay
     * under replays.
     */
    private static final String REPLAYS = "replays:\n  enabled: true\n  post-report-seconds: 1\n"
            + "  environment-vertical-radius-blocks: 2\n";
    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    @TempDir
    Path dir;

    /**
     * Returns an empty list while the folder is missing, so waitFor can poll before anything has
     * been written.
     */
    private static List<Path> files(Lab lab, String folder, String suffix) {
        Path path = lab.serverDir.resolve("plugins/NormeVik").resolve(folder);
        if (!Files.isDirectory(path)) return List.of();
        try (Stream<Path> files = Files.list(path)) {
            return files.filter(file -> file.toString().endsWith(suffix)).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ReplayCapture read(Path file) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(new GZIPInputStream(Files.newInputStream(file)),
                StandardCharsets.UTF_8)) {
            return ReplayCaptureCodec.read(reader);
        }
    }

    private String status(Lab lab) {
        int from = lab.serverOut.size();
        lab.line("normevik status");
        return lab.awaitServer(from, "-> consola: Replays: ");
    }

    /**
     * Returns the digits after key=, e.g. key frames on "Replays: activo; frames=12, segmentos=1"
     * gives 12; the space or brace before the key stops it matching the end of a longer key, and a
     * missing key leaves the string whole so parseLong throws.
     */
    private static long number(String status, String key) {
        return Long.parseLong(status.replaceAll(".*[ {]" + key + "=(\\d+).*", "$1"));
    }

    @Test
    void bufferGrowsSegmentsAreWrittenAndRecoveredAfterARestart() throws Exception {
        try (Lab lab = Lab.start(dir, REPLAYS + "  segment-seconds: 5\n")) {
            lab.line("join Alice");
            lab.line("join Bob");
            long first = number(status(lab), "frames");
            lab.line("move Bob 3 64 4");
            Thread.sleep(500);
            assertTrue(number(status(lab), "frames") > first);
            // Five-second segments, so at least one is written within waitFor's fifteen seconds.
            Lab.waitFor(() -> number(status(lab), "segmentos") >= 1);
            lab.stopServer();
            // Same server folder, so the restarted plug-in finds the segments written before the
            // stop.
            lab.startServer(false);
            assertTrue(number(status(lab), "recuperados") >= 1);
        }
    }

    @Test
    void reportPreservesTheNamedPlayerWithNearbyPlayersAndSkin() throws Exception {
        // Serves the PNG for any path, with the same certificate as the backend.
        HttpsServer skins = Lab.answering(200, PNG);
        try (Lab lab = Lab.start(dir, REPLAYS)) {
            lab.line("join Alice");
            lab.line("join Bob skin=https://localhost:" + skins.getAddress().getPort() + "/bob.png");
            lab.line("move Alice 5 64 0");
            Path skin = lab.serverDir.resolve("plugins/NormeVik/skin-cache/" + BOB + ".png");
            // The skin is fetched in the background and cached under Bob's UUID.
            Lab.waitFor(() -> Files.exists(skin));
            // Teleports are kept under the world they lead to.
            lab.line("move Bob 10 70 10 nether");
            lab.line("move Bob 0 64 0 world");
            lab.line("cmd Alice report Bob");
            lab.awaitServer(0, "(origen=REPORT,");
            List<Path> replays = files(lab, "replays", ".cgrp.json.gz");
            assertEquals(1, replays.size());
            assertTrue(Files.exists(Path.of(replays.get(0) + ".sha256")));
            ReplayCapture capture = read(replays.get(0));
            assertEquals("Bob", capture.targetName());
            assertEquals("1.21.4", capture.header().minecraftVersion());
            // Alice, five blocks from Bob when he is reported, is kept in the frames next to the
            // reported player.
            assertEquals(Set.of("Alice", "Bob"),
                    capture.frames().stream().map(ReplayFrame::playerName).collect(Collectors.toSet()));
            ReplayActor target = capture.actors().stream().filter(actor -> actor.role().equals("TARGET")).findFirst()
                    .orElseThrow();
            assertEquals(ReplaySkinCache.sha256(PNG), target.skin().sha256());
            assertEquals(List.of("nether", "world"), capture.worldEvents().stream()
                    .filter(event -> event.type().equals("TELEPORT")).map(ReplayWorldEvent::world).toList());

            // A report naming a player who is not online must add no capture; 2.5 s leaves time
            // for one to appear if it were wrongly started.
            lab.line("cmd Bob report Nadie");
            Thread.sleep(2_500);
            assertEquals(1, files(lab, "replays", ".cgrp.json.gz").size());
        } finally {
            skins.stop(0);
        }
    }

    @Test
    void aFightPastTheThresholdsIsPreservedOncePerCooldown() throws Exception {
        // Thresholds: a fight counts after four hit events totalling at least 8 damage, with a
        // one-second combat timeout.
        String yaml = REPLAYS + "  combat-timeout-seconds: 1\n  auto-combat-min-events: 4\n  auto-combat-min-damage: 8.0\n";
        try (Lab lab = Lab.start(dir, yaml)) {
            lab.line("join Alice");
            lab.line("join Bob");
            Thread.sleep(300);
            // Four events and 3+3+3+2 = 11 damage pass both thresholds, so the log shows
            // combate=4.
            for (String hit : List.of("hit Alice Bob 3", "hit Bob Alice 3", "hit Alice Bob 3", "hit Bob Alice 2")) {
                lab.line(hit);
            }
            assertTrue(lab.awaitServer(0, "(origen=PVP_AUTO,").contains("combate=4,"));
            // A second fight that also passes, 12 damage in four hits, falls within the cooldown
            // and is only counted as skipped.
            for (String hit : List.of("hit Alice Bob 3", "hit Bob Alice 3", "hit Alice Bob 3", "hit Bob Alice 3")) {
                lab.line(hit);
            }
            // Waits well past the one-second combat timeout so both fights are settled.
            Thread.sleep(3_500);
            String status = status(lab);
            assertEquals(1, number(status, "pvp-auto"));
            assertEquals(1, number(status, "pvp-omitidos"));
            assertEquals(1, files(lab, "replays", ".cgrp.json.gz").size());
        }
    }

    @Test
    void writtenReplaysReachTheBackendAndWaitForItWhenItIsDown() throws Exception {
        try (Lab lab = Lab.start(dir, REPLAYS + "  upload-enabled: true\n")) {
            lab.line("join Alice");
            lab.line("join Bob");
            Thread.sleep(300);
            lab.line("cmd Alice report Bob");
            lab.awaitBackend(0, "POST /api/replays/uploads/1/complete -> 200");
            Path local = files(lab, "replays", ".cgrp.json.gz").get(0);
            // The first token of the sidecar is the hex digest, which is also the name the backend
            // stores the file under.
            String sha256 = Files.readString(Path.of(local + ".sha256")).split(" ")[0];
            assertArrayEquals(Files.readAllBytes(local),
                    Files.readAllBytes(dir.resolve("backend/replays/" + sha256 + ".cgrp.json.gz")));
            // More than one part upload shows the file was sent in several pieces.
            assertTrue(Lab.matching(lab.backendOut, 0, "PUT /api/replays/uploads/1/parts/").size() > 1);
            Lab.waitFor(() -> Files.exists(Path.of(local + ".uploaded")));

            // Remembers the ports so the backend can come back where config.yml points.
            lab.stopBackend();
            int from = lab.serverOut.size();
            lab.line("cmd Bob report Alice");
            // The second capture fails to upload while the backend is down, then goes out once it
            // is back.
            lab.awaitServer(from, "No se pudo subir replay");
            from = lab.backendOut.size();
            lab.startBackendAgain();
            lab.awaitBackend(from, "/complete -> 200");
            Lab.waitFor(() -> files(lab, "replays", ".uploaded").size() == 2);

            // A replay still pending at a reload is written before the uploader closes; the reload
            // completes and the next uploader sends it.
            from = lab.serverOut.size();
            lab.line("cmd Alice report Bob");
            lab.line("normevik reload");
            lab.awaitServer(from, "-> consola: NormeVik recargado: activo.");
            Lab.waitFor(() -> files(lab, "replays", ".uploaded").size() == 3);
        }
    }

    @Test
    void liveWatchStreamsFramesAndEnvironmentUntilStoppedOrOffline() throws Exception {
        // Live watches on, with at most one watcher at a time and a 32-block environment radius.
        String yaml = REPLAYS + "  live-enabled: true\n  environment-radius-blocks: 32\n  live-max-watchers: 1\n";
        try (Lab lab = Lab.start(dir, yaml)) {
            // Live requests travel over the enforcement websocket, so the test waits for it to
            // connect first.
            lab.awaitServer(0, "Canal de ejecucion conectado");
            lab.line("join Alice");
            lab.line("join Bob");
            Thread.sleep(300);
            lab.backend.send("{\"type\":\"live_watch\",\"request_id\":\"w1\",\"player_uuid\":\"" + BOB
                    + "\",\"interval_ticks\":2,\"radius_blocks\":16}");
            lab.awaitBackend(0, "\"request_id\":\"w1\",\"captured_at\"");
            // The environment around Bob arrives split into two parts.
            assertTrue(lab.awaitBackend(0, "\"type\":\"live_environment\",\"request_id\":\"w1\"")
                    .contains("\"part\":0,\"parts\":2"));
            lab.awaitBackend(0, "\"part\":1,\"parts\":2");
            Thread.sleep(1_000);
            // At a two-tick interval, a second of streaming must yield at least five frames.
            assertTrue(Lab.matching(lab.backendOut, 0, "ws <- {\"capturedAtEpochMs\"").size() >= 5);
            // The same request id again replaces the watch, even with no watcher left free.
            int from = lab.backendOut.size();
            lab.backend.send("{\"type\":\"live_watch\",\"request_id\":\"w1\",\"player_uuid\":\"" + BOB
                    + "\",\"interval_ticks\":4,\"radius_blocks\":16}");
            lab.awaitBackend(from, "\"type\":\"live_environment\",\"request_id\":\"w1\"");
            lab.backend.send("{\"type\":\"live_unwatch\",\"request_id\":\"w1\"}");
            Thread.sleep(500);
            int frames = Lab.matching(lab.backendOut, 0, "ws <- {\"capturedAtEpochMs\"").size();
            Thread.sleep(1_000);
            // No new frames in the following second shows the unwatch stopped the stream.
            assertEquals(frames, Lab.matching(lab.backendOut, 0, "ws <- {\"capturedAtEpochMs\"").size());

            // The unwatch freed the single watcher slot, so a new id is accepted.
            lab.backend.send("{\"type\":\"live_watch\",\"request_id\":\"w2\",\"player_uuid\":\"" + BOB
                    + "\",\"interval_ticks\":4,\"radius_blocks\":8}");
            lab.awaitBackend(0, "\"type\":\"live_environment\",\"request_id\":\"w2\"");
            lab.line("quit Bob");
            lab.awaitBackend(0, "{\"type\":\"live_ended\",\"request_id\":\"w2\",\"reason\":\"PLAYER_OFFLINE\"}");
            // Preserving works for Bob even after he went offline, and is logged with origin
            // LIVE_MANUAL.
            lab.backend.send("{\"type\":\"live_preserve\",\"request_id\":\"p1\",\"player_uuid\":\"" + BOB + "\"}");
            lab.awaitBackend(0, "{\"type\":\"live_preserve_result\",\"request_id\":\"p1\",\"ok\":true}");
            lab.awaitServer(0, "(origen=LIVE_MANUAL,");
        }
    }
}
