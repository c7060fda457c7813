package com.normevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in's start, /normevik, chat analysis, presence and the legacy folder, run through the stand-in server. */
class PluginJobsTest {
    @TempDir
    Path dir;

    @Test
    void enablesFromItsJarAndAnswersStatusOnlyToAdministrators() throws Exception {
        try (Lab lab = Lab.start(dir, "replays:\n  enabled: true\n")) {
            lab.awaitServer(0, "NormeVik habilitado (server-id=prueba, endpoint=https://localhost:");
            int from = lab.serverOut.size();
            lab.line("normevik status");
            lab.awaitServer(from, "-> consola: Servidor: StandIn 1.0.0 (Minecraft 1.21.4)");
            List<String> status = Lab.matching(lab.serverOut, from, "-> consola: ");
            // Exactly six console lines answer status: the server line awaited above, then the
            // queue, enforcement, profiles, reports and replays lines, checked by position.
            assertEquals(6, status.size(), String.join("\n", status));
            assertTrue(status.get(1).startsWith("-> consola: NormeVik activo: cola="));
            assertTrue(status.get(2).startsWith("-> consola: Ejecucion de sanciones: canal de ejecucion"));
            assertTrue(status.get(3).startsWith("-> consola: Perfiles de jugador: cola="));
            assertEquals("-> consola: Reportes de jugadores: activos.", status.get(4));
            assertTrue(status.get(5).startsWith("-> consola: Replays: activo; frames="));
            lab.line("join Bob");
            // Bob joined without any permission, so the same command typed as Bob is refused.
            lab.line("cmd Bob normevik status");
            lab.awaitServer(from, "-> Bob: No tienes permiso para administrar NormeVik.");
            lab.line("normevik");
            lab.awaitServer(from, "-> consola: Uso: /normevik <reload|status>");
        }
    }

    @Test
    void chatIsAnalyzedWithItsContextUnlessExcluded() throws Exception {
        // Carl is excluded by permission and Dave by world; their lines must never reach the
        // backend.
        try (Lab lab = Lab.start(dir, "excluded-worlds: [arena]\nexcluded-permission: sanciones.exento\n")) {
            lab.line("join Alice");
            lab.line("join Bob");
            lab.line("join Carl perm=sanciones.exento");
            lab.line("join Dave world=arena");
            lab.line("chat Alice hola a todos");
            lab.line("chat Bob ok");
            lab.line("chat Bob /spawn");
            lab.line("chat Carl no me analices");
            lab.line("chat Dave estoy en la arena");
            lab.line("chat Bob que tal estais");
            // Returns the backend's printed request line whose JSON carries Bob's last message.
            String second = lab.awaitBackend(0, "\"message\":\"que tal estais\"");
            // The context names the player's world and lists recent chat oldest first, here only
            // Alice's line; the \\n sequences are JSON-escaped newlines.
            assertTrue(second.contains("\"username\":\"Bob\",\"message\":\"que tal estais\",\"context\":\"Mundo: world"
                    + "\\nChat reciente (mas antiguo primero):\\nAlice: hola a todos\"}"), second);
            // Only two analysis requests are expected from the six chat lines: the awaited one and
            // one more.
            assertEquals(2, Lab.matching(lab.backendOut, 0, "POST /api/sanctions/analyze").size());
            // The backend prints a request before it answers, so the count may lag behind a moment.
            Lab.waitFor(() -> {
                // Recorded on each poll so the wait reads only the reply to this poll's own status
                // command.
                int at = lab.serverOut.size();
                lab.line("normevik status");
                // The trailing comma keeps a count such as aceptados=20 from passing for 2.
                return lab.awaitServer(at, "-> consola: NormeVik activo:").contains("aceptados=2,");
            });
            int from = lab.serverOut.size();

            // The written config ends with a newline, so the appended section starts as a
            // top-level key.
            Files.writeString(lab.serverDir.resolve("plugins/NormeVik/config.yml"), "chat:\n  enabled: false\n",
                    java.nio.file.StandardOpenOption.APPEND);
            lab.line("normevik reload");
            lab.awaitServer(from, "-> consola: NormeVik recargado: inactivo.");
            // Sent after the reload reported the plug-in inactive; the unchanged count of two
            // below shows it was not posted.
            lab.line("chat Alice esto ya no se envia");
            lab.line("normevik status");
            lab.awaitServer(from, "-> consola: NormeVik inactivo.");
            assertEquals(2, Lab.matching(lab.backendOut, 0, "POST /api/sanctions/analyze").size());
        }
    }

    @Test
    void presenceFollowsJoinsQuitsReloadsAndShutdown() throws Exception {
        // An empty section still gets the credential, api-url and enforcement lines from Lab.
        try (Lab lab = Lab.start(dir, "")) {
            lab.line("join Alice ip=10.0.0.7 brand=fabric locale=en_us");
            long joinedAt = System.currentTimeMillis();
            String join = lab.awaitBackend(0, "\"event\":\"join\"");
            // The join waits two seconds so that the client's brand is known.
            assertTrue(System.currentTimeMillis() - joinedAt >= 1_500);
            assertTrue(join.contains("\"username\":\"Alice\",\"ip\":\"10.0.0.7\",\"client_brand\":\"fabric\","
                    + "\"locale\":\"en_us\"}"), join);
            lab.line("join Bob");
            lab.line("quit Bob");
            // Bob's pending join goes out before his quit.
            lab.awaitBackend(lab.backendOut.indexOf(join) + 1, "\"event\":\"quit\",");
            assertTrue(Lab.matching(lab.backendOut, 0, "\"username\":\"Bob\"").get(0).contains("\"event\":\"join\""));
            int from = lab.backendOut.size();
            lab.line("normevik reload");
            // A reload sends a sync listing the players online, here Alice.
            assertTrue(lab.awaitBackend(from, "\"event\":\"sync\"").contains("\"players\":[{\"uuid\":"));
            lab.stopServer();
            // Bob's quit was printed before from, so the quit found here is the one sent for Alice
            // at shutdown.
            assertTrue(lab.awaitBackend(from, "\"event\":\"quit\"").contains("\"username\":\"Alice\""));

            // Rewrites config.yml against the same running backend, with the player's IP switched
            // off.
            lab.writeConfig("profiles:\n  send-ip: false\n");
            lab.startServer(false);
            from = lab.backendOut.size();
            lab.line("join Carl ip=10.0.0.8");
            String noIp = lab.awaitBackend(from, "\"username\":\"Carl\"");
            assertFalse(noIp.contains("\"ip\""), noIp);
        }
    }

    @Test
    void invalidReloadKeepsTheRunningClients() throws Exception {
        try (Lab lab = Lab.start(dir, "")) {
            Path config = lab.serverDir.resolve("plugins/NormeVik/config.yml");
            String good = Files.readString(config);
            lab.line("join Alice");
            // Two configs the reload must reject: a plain-HTTP endpoint on another host, and a
            // request limit of 500.
            for (String bad : List.of(good.replace("https://localhost", "http://moderacion.example"),
                    good + "max-requests-per-minute: 500\n")) {
                Files.writeString(config, bad);
                int from = lab.serverOut.size();
                lab.line("normevik reload");
                lab.awaitServer(from, "-> consola: Configuracion invalida; revisa la consola. Se conserva el estado anterior.");
                // Adding from makes each round's text unique, so the wait from index 0 cannot
                // match the previous round's message.
                lab.line("chat Alice sigo aqui " + from);
                lab.awaitBackend(0, "\"message\":\"sigo aqui " + from + "\"");
            }
        }
    }

    @Test
    void legacyFolderIsCopiedWithoutOverwritingAndItsUrlRewritten() throws Exception {
        Path plugins = dir.resolve("server/plugins");
        Files.createDirectories(plugins.resolve("ChatGuardian/replays"));
        Files.createDirectories(plugins.resolve("NormeVik"));
        Files.writeString(plugins.resolve("ChatGuardian/config.yml"),
                "api-url: https://legacy-api.example/api/sanctions/analyze\n");
        Files.writeString(plugins.resolve("ChatGuardian/replays/viejo.txt"), "x");
        Files.writeString(plugins.resolve("ChatGuardian/executed-actions.json"), "[\"viejo\"]");
        Files.writeString(plugins.resolve("NormeVik/executed-actions.json"), "[\"nuevo\"]");
        // With null Lab writes no config.yml, so the plug-in's config can only come from the
        // legacy folder.
        try (Lab lab = Lab.start(dir, null)) {
            lab.awaitServer(0, "endpoint=https://api.moderation.example/api/sanctions/analyze");
        }
        assertEquals("api-url: https://api.moderation.example/api/sanctions/analyze\n",
                Files.readString(plugins.resolve("NormeVik/config.yml")));
        assertTrue(Files.exists(plugins.resolve("NormeVik/replays/viejo.txt")));
        // The file already present in the new folder is not overwritten by the legacy copy.
        assertEquals("[\"nuevo\"]", Files.readString(plugins.resolve("NormeVik/executed-actions.json")));
    }
}
