/*
 * End-to-end tests that drive a Lab harness with text lines (join, chat, cmd, form, normevik
 * reload), then wait for expected lines in the server output and in the log of requests the
 * backend received. A Java player's /report asks the backend for a draft and gets a form link
 * back, while a Bedrock player fills an in-game form that is sent as a finished submission. Each
 * Lab is opened in try-with-resources so it is closed even when a wait or assertion fails.
 */
package com.normevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /report from Java and Bedrock players, run through the stand-in server against the stand-in backend. */
class ReportJobsTest {
    /**
     * JUnit gives each test a fresh directory, so a config edited by one test cannot affect
     * another.
     */
    @TempDir
    Path dir;

    @Test
    void javaPlayerGetsADraftLinkCarryingTheTargetsChat() throws Exception {
        try (Lab lab = Lab.start(dir, "excluded-permission: normevik.exento\n")) {
            lab.line("join Alice");
            lab.line("join Bob");
            lab.line("join Yan perm=normevik.exento");
            // Both of Bob's lines must reach the draft as evidence, in the order they were said.
            lab.line("chat Bob eres malisimo jugando");
            lab.line("chat Bob y encima tramposo");
            lab.line("cmd Alice report Bob");
            lab.awaitServer(0, "-> Alice: Preparando tu reporte...");
            String draft = lab.awaitBackend(0, "POST /api/reports/drafts");
            // Only the keys around target_uuid are checked, because its value is generated.
            // Passing the body as the failure message prints the whole JSON when the check fails.
            assertTrue(draft.contains("\"reporter_username\":\"Alice\",\"target_username\":\"Bob\",\"target_uuid\":\"")
                    && draft.contains("\"server_id\":\"prueba\",\"location\":\"world (0, 64, 0)\",\"evidence\":"
                    + "[{\"username\":\"Bob\",\"message\":\"eres malisimo jugando\",\"at\":"), draft);
            assertTrue(draft.contains("{\"username\":\"Bob\",\"message\":\"y encima tramposo\""), draft);
            // The backend hands out /reports/1 for this first draft, on its own HTTPS port.
            String link = "https://localhost:" + lab.backend.httpsPort() + "/reports/1";
            lab.awaitServer(0, "-> Alice: Tu reporte esta casi listo. [Abrir el formulario]<" + link + ">");
            lab.awaitServer(0, "-> Alice: Si no se abre, copia el enlace: " + link);
            lab.awaitServer(0, "-> Alice: El enlace es personal y vence pronto: no lo compartas.");

            // Alice reports again inside the 60 s window, so she is refused before any backend
            // call.
            lab.line("cmd Alice report Bob");
            lab.awaitServer(0, "-> Alice: Espera 60 s antes de enviar otro reporte.");
            lab.line("cmd Bob report no-valido!");
            lab.awaitServer(0, "-> Bob: Nombre de jugador no valido. Uso: /report [jugador]");
            // The leading dot and the lower case still resolve to Bob himself, so this counts as a
            // self-report.
            lab.line("cmd Bob report .bob");
            lab.awaitServer(0, "-> Bob: No puedes reportarte a ti mismo.");
            lab.line("cmd Bob report Yan");
            lab.awaitServer(0, "-> Bob: No puedes reportar a ese jugador.");
            // Without the cmd prefix the line runs as the console, which cannot report.
            lab.line("report Bob");
            lab.awaitServer(0, "-> consola: Solo los jugadores pueden usar /report.");
            // Exactly one report request reached the backend, so none of the refused commands
            // above called it.
            assertEquals(1, Lab.matching(lab.backendOut, 0, "/api/reports/").size());

            // The server stops in finally, so its port is closed even if the wait below times out.
            HttpsServer busy = Lab.answering(503, new byte[0]);
            try {
                // APPEND adds a reports.url after the existing config. The reload then sends
                // drafts to the server answering 503, and the plugin turns that 503 into the "not
                // available" message.
                Files.writeString(lab.serverDir.resolve("plugins/NormeVik/config.yml"), "reports:\n  url: https://localhost:"
                        + busy.getAddress().getPort() + "/drafts\n", java.nio.file.StandardOpenOption.APPEND);
                lab.line("normevik reload");
                lab.line("cmd Bob report Alice");
                lab.awaitServer(0, "-> Bob: Los reportes no estan disponibles en este momento.");
            } finally {
                busy.stop(0);
            }
        }
    }

    @Test
    void bedrockPlayerFillsTheFormUntilItIsValid() throws Exception {
        try (Lab lab = Lab.start(dir, "", true)) {
            lab.line("join Bob");
            lab.line("join Carol bedrock");
            lab.line("cmd Carol report Bob");
            lab.awaitServer(0, "Formulario para Carol: \"Reportar\"");
            // The player named in the command is the picker's preselected entry.
            lab.awaitServer(0, "[1] Bob (por defecto)");
            // The fields are split on '|'. "vuela" has 5 letters, below the 20 minimum, so the
            // form comes back with the error label.
            lab.line("form Carol 1|Bob||vuela|");
            lab.awaitServer(0, "etiqueta: Cuentanos con mas detalle que paso (minimo 20 letras, llevas 5).");
            // The kind given by its label arrives as "type":"CHEAT" in the submission.
            lab.line("form Carol Trampas o hacks|Bob||Vuela por el mapa y atraviesa paredes|https://youtu.be/abc");
            lab.awaitServer(0, "-> Carol: Reporte enviado. El equipo lo revisara, gracias.");
            String submission = lab.awaitBackend(0, "POST /api/reports/submissions");
            assertTrue(submission.contains("\"reporter_username\":\"Carol\",\"target_username\":\"Bob\"")
                    && submission.contains("\"type\":\"CHEAT\",\"description\":\"Vuela por el mapa y atraviesa paredes\","
                    + "\"links\":[\"https://youtu.be/abc\"]"), submission);
            // A Bedrock report never asks for a draft link.
            assertEquals(0, Lab.matching(lab.backendOut, 0, "/api/reports/drafts").size());
        }
    }

    @Test
    void reportsAreOffWithoutTheSettingOrTheCredential() throws Exception {
        try (Lab lab = Lab.start(dir, "reports:\n  enabled: false\n")) {
            lab.line("join Alice");
            lab.line("cmd Alice report Bob");
            lab.awaitServer(0, "-> Alice: Los reportes estan desactivados en este servidor.");
            lab.line("normevik status");
            lab.awaitServer(0, "-> consola: Reportes de jugadores: desactivados.");

            // The disabled setting is removed, but the credential is swapped for another value.
            // Reports stay off, so a usable credential is needed as well as the setting.
            Path config = lab.serverDir.resolve("plugins/NormeVik/config.yml");
            Files.writeString(config, Files.readString(config).replace("reports:\n  enabled: false\n", "")
                    .replace(Lab.CREDENTIAL, "prueba"));
            int from = lab.serverOut.size();
            lab.line("normevik reload");
            lab.line("cmd Alice report Bob");
            lab.awaitServer(from, "-> Alice: Los reportes estan desactivados en este servidor.");
            assertEquals(0, Lab.matching(lab.backendOut, 0, "/api/reports/").size());
        }
    }
}
