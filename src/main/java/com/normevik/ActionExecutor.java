package com.normevik;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/**
 * Ejecuta las órdenes del servidor (ServerAction) que llegan por el
 * EnforcementClient, con estas comprobaciones, en orden:
 *
 *   1. Deduplicar por ID de acción.
 *   2. Comprobar caducidad de la orden.
 *   3. Validar con CommandBuilder (acción, jugador, duración, motivo).
 *   4. Límite local de ejecuciones por minuto.
 *   5. Ejecutar en el hilo principal como comando de consola.
 *   6. Devolver el resultado real de la ejecución.
 */
final class ActionExecutor implements EnforcementClient.ActionHandler {

    private final Plugin plugin;
    private final Logger logger;
    private final EnforcementSettings settings;
    private final CommandBuilder builder;
    private final ExecutedActions executed;

    /** Marcas de tiempo (ms) de las últimas ejecuciones, para el límite por minuto. */
    private final Deque<Long> recentExecutions = new ArrayDeque<>();

    ActionExecutor(Plugin plugin, EnforcementSettings settings, CommandBuilder builder, ExecutedActions executed) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.settings = settings;
        this.builder = builder;
        this.executed = executed;
    }

    @Override
    public CompletableFuture<ActionResult> handle(ServerAction action) {
        // 1) Idempotencia: una orden con una id ya ejecutada no se vuelve a ejecutar.
        //    Contesta éxito sin volver a ejecutar.
        if (executed.contains(action.id())) {
            // A repeated id reports success without running again. Ids are recorded only after a
            // dispatch that returned true, so failed orders can still be retried.
            return CompletableFuture.completedFuture(ActionResult.success());
        }

        // 2) No ejecutar una orden caducada.
        if (!action.expiresAt().isAfter(Instant.now())) {
            // An order whose expiry equals the current instant already counts as expired.
            return CompletableFuture.completedFuture(ActionResult.failure("La orden ya vencio"));
        }

        // 3) Validación estricta. Se rechaza antes de tocar el servidor.
        String command;
        try {
            command = builder.build(action);
        } catch (ActionRejectedException e) {
            logger.warning("Orden " + action.id() + " rechazada: " + e.getMessage());
            return CompletableFuture.completedFuture(ActionResult.failure(e.getMessage()));
        }

        // 4) Freno local por si el backend se comportara mal.
        if (!withinRateLimit()) {
            // The limit is checked after validation, so rejected orders never use a slot. A slot
            // is still used if the later dispatch fails.
            logger.warning("Limite local de " + settings.maxActionsPerMinute()
                    + " acciones por minuto alcanzado; orden " + action.id() + " no ejecutada.");
            return CompletableFuture.completedFuture(
                    ActionResult.failure("Limite local de acciones por minuto alcanzado; reintenta mas tarde"));
        }

        // 5) Ejecutar en el HILO PRINCIPAL de Bukkit, y sólo entonces completar el
        //    futuro: el resultado reportado es el real, no "en cola".
        CompletableFuture<ActionResult> result = new CompletableFuture<>();
        try {
            Bukkit.getScheduler().runTask(plugin, () -> result.complete(runOnMainThread(action, command)));
        } catch (IllegalPluginAccessException e) {
            // El plugin se está deshabilitando mientras entraba una orden.
            result.complete(ActionResult.failure("El plugin se esta deshabilitando"));
        }
        return result;
    }

    /**
     * Ejecuta el comando en el hilo principal y devuelve el resultado real.
     * Todas las comprobaciones de estado del jugador se hacen AQUÍ, ya en el hilo
     * de Bukkit, para no consultar datos del servidor desde otro hilo.
     */
    private ActionResult runOnMainThread(ServerAction action, String command) {
        try {
            // Defensa: si el nombre está conectado, que coincida con el UUID de la orden.
            Player online = Bukkit.getPlayerExact(action.username());
            if (online != null) {
                // The UUID comparison ignores case, so the order may send it in upper or lower
                // case.
                if (!online.getUniqueId().toString().equalsIgnoreCase(action.playerUuid())) {
                    return ActionResult.failure("El UUID del jugador conectado no coincide con la orden");
                }
                // Los jugadores con el permiso de exención no se sancionan. Las
                // órdenes que empiezan por "UN" (desbaneo/desmute) sí se permiten;
                // sólo se bloquea la sanción nueva.
                boolean punishing = !action.action().startsWith("UN");
                // Any action name starting with "UN" counts as lifting a sanction. A blank exempt
                // permission turns the exemption check off.
                if (punishing && !settings.exemptPermission().isBlank()
                        && online.hasPermission(settings.exemptPermission())) {
                    return ActionResult.failure(
                            "El jugador esta exento de sanciones (" + settings.exemptPermission() + ")");
                }
            } else if (action.action().equals("KICK")) {
                // Only KICK needs the player online. Other actions run for offline names, and the
                // UUID and exemption checks are skipped for them.
                return ActionResult.failure("El jugador no esta conectado");
            }

            boolean dispatched = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            // Si el comando no se reconoce, dispatchCommand devuelve false:
            // se informa del fallo en vez de dar la orden por cumplida.
            if (!dispatched) {
                return ActionResult.failure("El servidor no reconocio el comando; revisa enforcement.commands."
                        + action.action());
            }
            // Registrar SÓLO los comandos que se han conseguido ejecutar, para no
            // bloquear reintentos de órdenes fallidas bajo la misma id.
            executed.record(action.id());
            logger.info("Ejecutado: /" + command + " (orden " + action.id() + ")");
            return ActionResult.success();
        } catch (RuntimeException e) {
            logger.warning("Error ejecutando la orden " + action.id() + ": " + e);
            // Any runtime error becomes a failure result, so the future is always completed.
            return ActionResult.failure("Error al ejecutar el comando: " + e.getClass().getSimpleName());
        }
    }

    /**
     * This is a sliding one-minute window, synchronized so concurrent calls share it. Timestamps
     * older than 60,000 ms are dropped; one exactly 60,000 ms old still counts. With a limit of
     * 30, the 31st order within a minute is refused until the oldest entry ages out. A limit of 0
     * refuses every order.
     */
    private synchronized boolean withinRateLimit() {
        long now = System.currentTimeMillis();
        while (!recentExecutions.isEmpty() && now - recentExecutions.peekFirst() > 60_000L) {
            recentExecutions.removeFirst();
        }
        if (recentExecutions.size() >= settings.maxActionsPerMinute()) {
            return false;
        }
        recentExecutions.addLast(now);
        return true;
    }
}
