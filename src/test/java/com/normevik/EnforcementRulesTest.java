/*
 * Unit tests of the checks applied before an action becomes a console command: the command
 * builder, template and prefix validation, the enforcement settings and their channel URL, the
 * bounded store of executed ids and the reconnect backoff. The builder here has templates for
 * TEMPBAN, KICK and TEMPMUTE but allows TEMPBAN, KICK and WARN, so TEMPMUTE and WARN each fail a
 * different check. Its limits put 30 days on TEMPBAN, and "." is the name prefix it is given.
 */
package com.normevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The checks every incoming action passes before a console command runs. */
class EnforcementRulesTest {
    private static final Map<String, String> TEMPLATES = Map.of(
            "TEMPBAN", "tempban {player} {duration} {reason}",
            "KICK", "kick {player} {reason}",
            "TEMPMUTE", "mute {player} {duration}");
    private final CommandBuilder builder = new CommandBuilder(TEMPLATES, Set.of("TEMPBAN", "KICK", "WARN"),
            new CommandBuilder.Limits(7, 30), List.of("."));

    /**
     * Every action expires a minute ahead, so expiry never decides these cases.
     */
    private static ServerAction action(String type, String username, String duration, String reason) {
        return new ServerAction("0b0d6f5e-8a7e-4f43-9a43-6f1f4a7c2b11", type,
                "3f2a7e7e-1111-4c5d-9e8f-000000000001", username, duration, reason, Instant.now().plusSeconds(60));
    }

    @Test
    void buildsTheTemplateWithCleanValues() {
        // 720h is exactly the 30-day TEMPBAN limit, so it passes. In the next case the -s token is
        // removed, the $ becomes a separator and .Bob passes with the configured "." prefix.
        assertEquals("tempban Alice 720h Uso de hacks",
                builder.build(action("TEMPBAN", "Alice", "720h", "Uso de hacks")));
        // Option-like tokens and characters outside plain text are dropped; an empty reason gets a fixed one.
        assertEquals("kick .Bob spam now a b", builder.build(action("KICK", ".Bob", null, "spam -s now a$b")));
        // An empty duration counts as none for KICK, and a reason left empty after cleaning gets
        // the fixed one.
        assertEquals("kick Bob NormeVik", builder.build(action("KICK", "Bob", "", "--force ;;")));
        // The 18-character start plus 82 x's makes 100 characters, the length the reason is cut
        // to; letters such as ñ and ú are kept.
        assertEquals("Reincidente ñandú " + "x".repeat(82),
                CommandBuilder.sanitizeReason("Reincidente ñandú " + "x".repeat(120)));
    }

    @Test
    void refusesWhatTheServerDoesNotAllow() {
        assertRejected("Accion no permitida en este servidor: TEMPMUTE", action("TEMPMUTE", "Alice", "1d", "r"));
        assertRejected("No hay plantilla de comando para WARN", action("WARN", "Alice", null, "r"));
        assertRejected("Nombre de jugador invalido", action("KICK", "*Bob", null, "r"));
        assertRejected("Nombre de jugador invalido", action("KICK", "Alice;op", null, "r"));
        // Seventeen characters including the prefix are refused.
        assertRejected("Nombre de jugador invalido", action("KICK", ".ABCDEFGHIJKLMNOP", null, "r"));
        assertRejected("La accion KICK no admite duracion", action("KICK", "Alice", "1d", "r"));
        // A leading zero is refused, and TEMPBAN requires a duration.
        assertRejected("Duracion invalida para TEMPBAN", action("TEMPBAN", "Alice", "05m", "r"));
        assertRejected("Duracion invalida para TEMPBAN", action("TEMPBAN", "Alice", null, "r"));
        assertRejected("La duracion supera el maximo local de 30d para TEMPBAN",
                action("TEMPBAN", "Alice", "31d", "r"));
    }

    private void assertRejected(String message, ServerAction action) {
        assertEquals(message, assertThrows(ActionRejectedException.class, () -> builder.build(action)).getMessage());
    }

    @Test
    void templatesAndPrefixesAreCheckedWhenLoaded() {
        CommandBuilder.validateTemplate("WARN", "essentials:warn {player} {reason}");
        // Refused: a leading slash, an unknown placeholder, a tab as separator and a blank
        // template; the namespaced command above is accepted.
        for (String template : List.of("/warn {player}", "warn {player} {motivo}", "warn\t{player}", " ")) {
            assertThrows(IllegalArgumentException.class, () -> CommandBuilder.validateTemplate("WARN", template),
                    template);
        }
        CommandBuilder.validatePrefix("*");
        // "*" passes as a prefix, while letters and four dots do not.
        assertThrows(IllegalArgumentException.class, () -> CommandBuilder.validatePrefix("abc"));
        assertThrows(IllegalArgumentException.class, () -> CommandBuilder.validatePrefix("...."));
    }

    private static EnforcementSettings settings(String yaml) throws Exception {
        FileConfiguration config = new YamlConfiguration();
        config.loadFromString("enforcement:\n" + yaml);
        return EnforcementSettings.from(config, "https://api.example/api/sanctions/analyze", null, "srv");
    }

    @Test
    void settingsRefuseWhatCouldRunTheWrongCommand() throws Exception {
        // ' kick' is trimmed and merged with KICK, and the trailing space of the template is
        // stripped. The limits default to 30 days each, and the exempt permission defaults to
        // empty.
        EnforcementSettings settings = settings("  allowed-actions: [' kick', KICK]\n"
                + "  commands:\n    KICK: 'kick {player} {reason} '\n");
        assertEquals(Set.of("KICK"), settings.allowedActions());
        assertEquals(Map.of("KICK", "kick {player} {reason}"), settings.commands());
        assertEquals(new CommandBuilder.Limits(30, 30), settings.limits());
        assertEquals("", settings.exemptPermission());
        // dry-run is accepted alongside enabled: false but refused without it.
        settings("  enabled: false\n  dry-run: true\n");
        for (String[] bad : new String[][]{
                {"  allowed-actions: [BAN]\n", "enforcement.allowed-actions: accion desconocida \"BAN\""},
                {"  commands:\n    ban: 'ban {player}'\n", "enforcement.commands: accion desconocida \"ban\""},
                {"  allowed-actions: [WARN]\n", "enforcement.allowed-actions incluye WARN pero falta enforcement.commands.WARN"},
                {"  max-ban-days: 400\n", "enforcement.max-mute-days y max-ban-days deben estar entre 1 y 365"},
                {"  max-actions-per-minute: 0\n", "enforcement.max-actions-per-minute debe estar entre 1 y 600"}}) {
            assertEquals(bad[1], assertThrows(IllegalArgumentException.class, () -> settings(bad[0])).getMessage());
        }
        assertTrue(assertThrows(IllegalArgumentException.class, () -> settings("  dry-run: true\n"))
                .getMessage().startsWith("enforcement.dry-run ya no existe"));
        assertThrows(IllegalArgumentException.class, () -> settings("  name-prefixes: [abc]\n"));
    }

    @Test
    void wsUrlIsDerivedFromTheApiAndMustBeSecure() {
        // A path ending in /sanctions/analyze keeps its prefix and port under ws/plugin; any other
        // path falls back to /api/ws/plugin.
        assertEquals("wss://api.example:8443/v1/ws/plugin",
                EnforcementSettings.wsUri("", "https://api.example:8443/v1/sanctions/analyze").toString());
        assertEquals("wss://api.example/api/ws/plugin",
                EnforcementSettings.wsUri(null, "https://api.example/other").toString());
        // With the extra true argument an http API gives a plain ws URL.
        assertEquals("ws://localhost:8080/api/ws/plugin",
                EnforcementSettings.wsUri("", "http://localhost:8080/api/sanctions/analyze", true).toString());
        // An explicit ws URL and one carrying user info are both refused.
        assertThrows(IllegalArgumentException.class,
                () -> EnforcementSettings.wsUri("ws://api.example/ws", "https://api.example/api/sanctions/analyze"));
        assertThrows(IllegalArgumentException.class,
                () -> EnforcementSettings.wsUri("wss://user@api.example/ws", "https://api.example/x"));
    }

    @Test
    void executedIdsSurviveARestartAndStayBounded(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("executed-actions.json");
        // Runnable::run makes the store's executor run its work on this thread, so the file is
        // written before the reload.
        ExecutedActions first = new ExecutedActions(file, 2, Runnable::run, Logger.getAnonymousLogger());
        first.record("a");
        first.record("b");
        first.record("c");
        ExecutedActions reloaded = new ExecutedActions(file, 2, Runnable::run, Logger.getAnonymousLogger());
        // With room for two ids, recording c evicted a, the oldest.
        assertFalse(reloaded.contains("a"));
        assertTrue(reloaded.contains("b") && reloaded.contains("c"));

        // A corrupt file yields an empty store instead of an error.
        Files.writeString(file, "{no es json");
        assertFalse(new ExecutedActions(file, 2, Runnable::run, Logger.getAnonymousLogger()).contains("b"));
    }

    @Test
    void backoffDoublesUpToItsCapWithJitterAndResets() {
        double[] random = {0.5};
        // With random 0.5 the delay is exact: 1000, 2000, 4000, then 8000 capped to 5000.
        Backoff backoff = new Backoff(1_000L, 5_000L, () -> random[0]);
        assertEquals(List.of(1_000L, 2_000L, 4_000L, 5_000L, 5_000L),
                List.of(backoff.next(), backoff.next(), backoff.next(), backoff.next(), backoff.next()));
        backoff.reset();
        random[0] = 0.0;
        // Jitter spans 0.8 to 1.2 of the base: 1000 × 0.8 = 800 after the reset, then 2000 × 1.2 =
        // 2400.
        assertEquals(800L, backoff.next());
        random[0] = 1.0;
        assertEquals(2_400L, backoff.next());
        // Jitter never pushes past the cap.
        backoff.next();
        // The base has doubled past the cap, and with random 1.0 the result still stays at 5000.
        assertEquals(5_000L, backoff.next());
    }
}
