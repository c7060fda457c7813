/*
 * Unit tests for the rules behind /report: name validation, Bedrock form validation, the
 * per-player cooldown, and how ReportClient turns backend answers into a link or a player message.
 * ReportClient is given lambda transports that complete at once with a chosen status and body, or
 * fail or throw, so no network is used. The helpers draft and submission build a fresh client per
 * call. Drafts go through submit and the three-argument constructor, while submissions go through
 * submitNow and the four-argument constructor, and each has its own table of statuses.
 */
package com.normevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** The checks a /report and the Bedrock form rest on, and how the backend's answers reach the player. */
class ReportRulesTest {

    @Test
    void namesAllowUpToThreePrefixCharactersWithinSixteen() {
        // Surrounding spaces are trimmed before the check, so "  Bob_1 " becomes "Bob_1".
        assertEquals(Optional.of("Bob_1"), ReportNames.valid("  Bob_1 "));
        assertEquals(Optional.of(".Steve"), ReportNames.valid(".Steve"));
        // One dot plus 16 letters is 17 characters, over the 16 total even though the prefix is
        // allowed.
        assertTrue(ReportNames.valid(".ABCDEFGHIJKLMNOP").isEmpty());
        // Four dots is one more than the three prefix characters allowed.
        assertTrue(ReportNames.valid("....Steve").isEmpty());
        assertTrue(ReportNames.valid("Bob Ross").isEmpty());
        // The accented letter is refused, so only the plain ASCII letters, digits and underscore
        // seen here pass.
        assertTrue(ReportNames.valid("Bób").isEmpty());
        // A null name yields an empty Optional rather than an exception.
        assertTrue(ReportNames.valid(null).isEmpty());
    }

    @Test
    void formChecksTargetDescriptionAndLink() {
        String description = "Vuela por el mapa y atraviesa paredes";
        // A typed name wins over the picker, and it is checked even when the picker holds a valid one.
        ReportFormRules.Result typed = ReportFormRules.validate(
                new ReportFormRules.Values(1, "Bob", "Carl", description, ""), "Alice");
        // Kind index 1 with picker "Bob" and typed "Carl" gives target Carl.
        assertEquals("Carl", typed.valid().target());
        assertEquals(ReportKind.CHEAT, typed.valid().kind());
        assertTrue(ReportFormRules.validate(
                new ReportFormRules.Values(1, "Bob", "no valido!", description, ""), "Alice")
                .error().startsWith("El nombre del jugador no es valido"));
        // Self-reports are caught by evidence key: case and Bedrock prefixes do not hide them.
        assertEquals("No puedes reportarte a ti mismo.", ReportFormRules.validate(
                new ReportFormRules.Values(0, null, ".alice", description, ""), "Alice").error());
        // CHAT and CHEAT need a player; BUG does not, and an out-of-range kind is OTHER.
        assertEquals("Elige en la lista o escribe al jugador que reportas.", ReportFormRules.validate(
                new ReportFormRules.Values(0, null, " ", description, ""), "Alice").error());
        // Kind index 2 (BUG) with no player is valid, so the error is null.
        assertNull(ReportFormRules.validate(
                new ReportFormRules.Values(2, null, "", description, ""), "Alice").error());
        assertEquals(ReportKind.OTHER, ReportFormRules.validate(
                new ReportFormRules.Values(9, null, "", description, ""), "Alice").valid().kind());
        // Padding cannot reach the minimum: whitespace runs count as one space.
        assertEquals("Cuentanos con mas detalle que paso (minimo 20 letras, llevas 7).",
                ReportFormRules.validate(new ReportFormRules.Values(2, null, "", "  muy    mal   ", ""),
                        "Alice").error());
        // A 1501-character description is over the length limit.
        assertTrue(ReportFormRules.validate(new ReportFormRules.Values(2, null, "", "x".repeat(1501), ""),
                "Alice").error().startsWith("La descripcion es demasiado larga"));
        // The link is trimmed, and the scheme check ignores case while keeping the text as typed.
        assertEquals(List.of("HTTPS://youtu.be/x"), ReportFormRules.validate(
                new ReportFormRules.Values(2, null, "", description, " HTTPS://youtu.be/x "), "Alice")
                .valid().links());
        for (String link : List.of("http://youtu.be/x", "https://youtu.be/a b", "https://x/" + "a".repeat(400))) {
            assertTrue(ReportFormRules.validate(new ReportFormRules.Values(2, null, "", description, link),
                    "Alice").error().startsWith("El enlace debe empezar por https://"), link);
        }
    }

    @Test
    void cooldownRoundsUpAndZeroTurnsItOff() {
        // An injected clock (now::get) lets the test move time by hand. Marking at 1,000,000 and
        // reading at 1,015,000 leaves 60,000 - 15,000 = 45,000 ms.
        AtomicLong now = new AtomicLong(1_000_000L);
        UUID alice = UUID.randomUUID();
        ReportCooldown cooldown = new ReportCooldown(60_000L, now::get);
        assertEquals(0, cooldown.remainingMs(alice));
        cooldown.mark(alice);
        now.addAndGet(15_000L);
        assertEquals(45_000L, cooldown.remainingMs(alice));
        now.addAndGet(45_000L);
        // At exactly 60,000 ms after the mark, the remaining time is 0 and the player may report
        // again.
        assertEquals(0, cooldown.remainingMs(alice));

        // A zero cooldown never blocks, even right after mark.
        ReportCooldown off = new ReportCooldown(0, now::get);
        off.mark(alice);
        assertEquals(0, off.remainingMs(alice));
    }

    @Test
    void draftAnswersBecomeLinksOrPlayerMessages() {
        ReportRequest request = new ReportRequest(UUID.randomUUID().toString(), "Alice", "Bob", null, "world (0, 64, 0)",
                List.of());
        // A 201 whose url is a valid https link is returned as the link.
        assertEquals("https://example.test/reports/1",
                draft(201, "{\"url\":\"https://example.test/reports/1\"}", request).url());
        // Only a clean https link without user info is handed to the player.
        for (String body : List.of("{\"url\":\"http://example.test/r\"}", "{\"url\":\"https://u@example.test/r\"}",
                "{\"url\":\"https://example.test/a b\"}", "{}", "no json")) {
            // A 200 whose body has no acceptable url, or no JSON at all, gives the generic error.
            assertEquals(ReportClient.GENERIC_ERROR, draft(200, body, request).error(), body);
        }
        // For drafts, a 400's message (here given as an array) is shown to the player.
        assertEquals("Motivo del backend", draft(400, "{\"message\":[\"Motivo del backend\"]}", request).error());
        assertEquals(ReportClient.GENERIC_ERROR, draft(409, "{\"message\":\"No se muestra\"}", request).error());
        assertEquals(ReportClient.GENERIC_ERROR, draft(401, "", request).error());
        // A 429 and a 503 map to fixed texts whatever the body.
        assertEquals("Has pedido demasiados reportes seguidos. Espera un rato y vuelve a intentarlo.",
                draft(429, "", request).error());
        assertEquals("Los reportes no estan disponibles en este momento.", draft(503, "", request).error());

        ReportClient failing = new ReportClient(Logger.getAnonymousLogger(),
                json -> CompletableFuture.failedFuture(new java.io.IOException("caido")), "srv");
        // A failed future completes as the generic error instead of making join throw.
        assertEquals(ReportClient.GENERIC_ERROR, failing.submit(request).join().error());
        // Even a transport that throws before returning a future ends in the generic error.
        ReportClient throwing = new ReportClient(Logger.getAnonymousLogger(), json -> {
            throw new IllegalStateException("sin red");
        }, "srv");
        assertEquals(ReportClient.GENERIC_ERROR, throwing.submit(request).join().error());
    }

    @Test
    void submissionAnswersFollowTheirOwnTable() {
        ReportRequest request = new ReportRequest(UUID.randomUUID().toString(), "Alice", "Bob", null, "world (0, 64, 0)",
                List.of());
        assertTrue(submission(201, "").ok());
        assertEquals("Ya lo reportaste", submission(409, "{\"message\":\"Ya lo reportaste\"}").error());
        assertEquals("Espera un poco", submission(429, "{\"message\":\"Espera un poco\"}").error());
        // A 429 body carrying the throttler's own exception text is replaced by a fixed message,
        // while a plain message is shown as is.
        assertEquals("Has enviado demasiados reportes seguidos. Espera un rato y vuelve a intentarlo.",
                submission(429, "{\"message\":\"ThrottlerException: Too Many Requests\"}").error());
        assertEquals(ReportClient.GENERIC_ERROR, submission(404, "").error());
        // Without a submit transport (no Bedrock form) a submission always fails.
        assertFalse(new ReportClient(Logger.getAnonymousLogger(), json -> null, "srv")
                .submitNow(request, new ReportSubmission(ReportKind.BUG, "x", List.of())).join().ok());
    }

    /**
     * Three-argument client: the one transport serves drafts via submit.
     */
    private static ReportClient.Outcome draft(int status, String body, ReportRequest request) {
        return new ReportClient(Logger.getAnonymousLogger(),
                json -> CompletableFuture.completedFuture(new ReportClient.Transport.Response(status, body)), "srv")
                .submit(request).join();
    }

    /**
     * The same transport is passed twice so submitNow has a submit transport. A null target is
     * accepted here because BUG needs no player.
     */
    private static ReportClient.Outcome submission(int status, String body) {
        ReportClient.Transport transport =
                json -> CompletableFuture.completedFuture(new ReportClient.Transport.Response(status, body));
        return new ReportClient(Logger.getAnonymousLogger(), transport, transport, "srv")
                .submitNow(new ReportRequest(UUID.randomUUID().toString(), "Alice", null, null, "w", List.of()),
                        new ReportSubmission(ReportKind.BUG, "descripcion suficiente", List.of()))
                .join();
    }
}
