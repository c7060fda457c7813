/*
 * Runs the plugin in a lab with a backend on the enforcement channel, sends action messages as
 * JSON from the backend, and checks the acks that come back and the lines the server prints. The
 * tests cover the hello and the reconnect after an outage, and the execution of allowed actions
 * with one ack for every message, refusals included. They also cover a repeated id that is acked
 * but run only once, even after a restart, and the refusal of all actions when enforcement is
 * turned off. Indexes taken from the output sizes limit later waits to lines printed after that
 * point.
 */
package com.normevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in channel and the sanctions it runs, with actions sent by the stand-in backend. */
class EnforcementJobsTest {
    private static final String ALICE = "10920508-d5d8-3eed-93d2-92f193afe7d7";
    private static final String ZED = "15e4f325-c748-36a3-8c9a-e454e9162eca";

    @TempDir
    Path dir;

    /**
     * The reason carries a -s token, which the executed command shows removed; a null duration
     * leaves the duration key out.
     */
    private static String action(String id, String type, String uuid, String name, String duration, Instant expires) {
        return "{\"type\":\"action\",\"id\":\"" + id + "\",\"action\":\"" + type + "\",\"player\":{\"uuid\":\"" + uuid
                + "\",\"username\":\"" + name + "\"}," + (duration == null ? "" : "\"duration\":\"" + duration + "\",")
                + "\"reason\":\"Uso de hacks; -s reincidente\",\"expires_at\":\"" + expires + "\"}";
    }

    /**
     * For n from 0 to 9 the ids differ only in their last digit.
     */
    private static String id(int n) {
        return "00000000-0000-4000-8000-00000000000" + n;
    }

    /**
     * The expected text stops before the ok or error part so callers can check that tail.
     */
    private static String ack(Lab lab, int n) {
        return lab.awaitBackend(0, "ws <- {\"type\":\"ack\",\"id\":\"" + id(n) + "\"");
    }

    @Test
    void channelSaysHelloAndComesBackAfterAnOutage() throws Exception {
        try (Lab lab = Lab.start(dir, "")) {
            lab.awaitBackend(0, "ws <- {\"type\":\"hello\",\"server_id\":\"prueba\",\"plugin_version\":\"1.0.0\"}");
            lab.awaitServer(0, "[NormeVik] INFO: Canal de ejecucion conectado (localhost).");
            lab.line("normevik status");
            lab.awaitServer(0, "-> consola: Ejecucion de sanciones: canal de ejecucion conectado hace ");
            int from = lab.serverOut.size();
            lab.stopBackend();
            Thread.sleep(1_500);
            lab.startBackendAgain();
            lab.awaitServer(from, "Canal de ejecucion cerrado");
            lab.awaitServer(from, "[NormeVik] INFO: Canal de ejecucion conectado (localhost).");
            lab.line("normevik status");
            assertTrue(lab.awaitServer(from, "-> consola: Ejecucion de sanciones: canal").contains("reconexiones="));
        }
    }

    @Test
    void actionsRunOnceAsConsoleCommandsAndEveryRefusalIsAcked() throws Exception {
        String yaml = "excluded-permission: normevik.exento\nenforcement:\n  allowed-actions: [TEMPBAN, KICK, WARN]\n";
        try (Lab lab = Lab.start(dir, yaml)) {
            lab.awaitServer(0, "Canal de ejecucion conectado");
            lab.line("join Alice");
            lab.line("join Zed perm=normevik.exento");
            Instant later = Instant.now().plusSeconds(600);
            lab.backend.send(action(id(1), "TEMPBAN", ALICE, "Alice", "7d", later));
            assertTrue(ack(lab, 1).endsWith("\"ok\":true}"));
            lab.awaitServer(0, "[consola ejecuta] tempban Alice 7d Uso de hacks reincidente");
            // The same id again: it must be acked with ok while the tempban runs only once.
            lab.backend.send(action(id(1), "TEMPBAN", ALICE, "Alice", "7d", later));
            // Each following message breaks one rule: expired, action not allowed, player not
            // online, duration over 30d, UUID of a different online player, and an exempt player.
            lab.backend.send(action(id(2), "WARN", ALICE, "Alice", null, Instant.now().minusSeconds(1)));
            lab.backend.send(action(id(3), "UNBAN", ALICE, "Alice", null, later));
            lab.backend.send(action(id(4), "KICK", ALICE, "Nadie", null, later));
            lab.backend.send(action(id(5), "TEMPBAN", ALICE, "Alice", "31d", later));
            lab.backend.send(action(id(6), "KICK", ZED, "Alice", null, later));
            lab.backend.send(action(id(7), "WARN", ZED, "Zed", null, later));
            // The greedy pattern removes everything up to the last comma, leaving only the error
            // field.
            assertEquals("\"error\":\"La orden ya vencio\"}", ack(lab, 2).replaceAll(".*,", ""));
            assertTrue(ack(lab, 3).endsWith("\"error\":\"Accion no permitida en este servidor: UNBAN\"}"));
            assertTrue(ack(lab, 4).endsWith("\"error\":\"El jugador no esta conectado\"}"));
            assertTrue(ack(lab, 5).endsWith("\"error\":\"La duracion supera el maximo local de 30d para TEMPBAN\"}"));
            assertTrue(ack(lab, 6).endsWith("\"error\":\"El UUID del jugador conectado no coincide con la orden\"}"));
            assertTrue(ack(lab, 7).endsWith("\"error\":\"El jugador esta exento de sanciones (normevik.exento)\"}"));
            assertEquals(2, Lab.matching(lab.backendOut, 0, "{\"type\":\"ack\",\"id\":\"" + id(1) + "\",\"ok\":true}").size());
            assertEquals(1, Lab.matching(lab.serverOut, 0, "[consola ejecuta] tempban").size());
            lab.line("normevik status");
            // Eight messages arrived, id 1 twice and ids 2 to 7; the six refusals count as failed
            // and both id 1 messages count as executed although one tempban ran.
            lab.awaitServer(0, "ordenes: recibidas=8, ejecutadas=2, fallidas=6,");

            lab.backend.send(action(id(8), "KICK", ALICE, "Alice", null, later));
            assertTrue(ack(lab, 8).endsWith("\"ok\":true}"));
            lab.awaitServer(0, "[servidor] Alice expulsado: Uso de hacks reincidente");
            lab.stopServer();
            // The executed id is on disk after the stop, which is what lets the resend after the
            // restart be recognised without running the command again.
            assertTrue(Files.readString(lab.serverDir.resolve("plugins/NormeVik/executed-actions.json")).contains(id(1)));
            int from = lab.backendOut.size();
            int started = lab.serverOut.size();
            lab.startServer(false);
            lab.awaitServer(started, "Canal de ejecucion conectado");
            lab.backend.send(action(id(1), "TEMPBAN", ALICE, "Alice", "7d", later));
            assertTrue(lab.awaitBackend(from, "{\"type\":\"ack\",\"id\":\"" + id(1)).endsWith("\"ok\":true}"));
            // Counted from the start of all output, so there is still one tempban across both
            // runs.
            assertEquals(1, Lab.matching(lab.serverOut, 0, "[consola ejecuta] tempban").size());
        }
    }

    @Test
    void withEnforcementOffTheLiveChannelRefusesEveryAction() throws Exception {
        // With enforcement off but live replay on, the channel stays open, so actions still arrive
        // and must be refused.
        try (Lab lab = Lab.start(dir, "enforcement:\n  enabled: false\nreplays:\n  enabled: true\n  live-enabled: true\n")) {
            lab.awaitServer(0, "Canal del plugin habilitado (localhost, server-id=prueba, sanciones=false, replay-live=true).");
            lab.awaitServer(0, "Canal de ejecucion conectado");
            lab.line("join Alice");
            lab.backend.send(action(id(1), "KICK", ALICE, "Alice", null, Instant.now().plusSeconds(600)));
            assertTrue(ack(lab, 1).endsWith("\"ok\":false,\"error\":\"Ejecución de sanciones desactivada\"}"));
            assertEquals(0, Lab.matching(lab.serverOut, 0, "[consola ejecuta]").size());
        }
    }
}
