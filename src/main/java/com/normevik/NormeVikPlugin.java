/*
 * Runs the plugin: it reads config.yml, builds the replay recorder, chat analysis, enforcement
 * channel, presence tracking and player reports, and tears them all down again. onEnable and the
 * reload subcommand both go through startFromConfig. That method first stops the replay recorder
 * and rebuilds it. It then validates the shared settings, stops the other modules with stopClient
 * and starts each module whose settings parsed and whose server-credential carries the cgs_
 * prefix. Modules talk to each other only through the buffers and clients created there. The
 * live-watch handler reads the replayRecorder field on every call, so it follows later reloads.
 */
package com.normevik;

import com.normevik.core.ChatContextBuffer;
import com.normevik.core.ModerationHttpClient;
import com.normevik.replay.ReplayEnvironmentSnapshot;
import com.normevik.replay.ReplayLiveSnapshot;
import com.normevik.replay.ReplayRecorder;
import com.normevik.replay.ReplaySettings;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point and executor for both /normevik and /report. Every module is rebuilt from
 * config.yml on enable and on reload. A field left null means that module is off, and status
 * reports it that way.
 */
public final class NormeVikPlugin extends JavaPlugin implements CommandExecutor {
    /**
     * Upper bound on the number of players the report evidence buffer keeps messages for, handed
     * to ReportEvidenceBuffer in startFromConfig.
     */
    private static final int REPORT_MAX_TRACKED_PLAYERS = 500;

    /**
     * Every field below is written only by the start and stop methods; status and onCommand read a
     * null field as that module being off.
     */
    private ModerationHttpClient sanctionsClient;
    private EnforcementClient enforcementClient;
    private PresenceClient presenceClient;
    private HttpPresenceTransport presenceTransport;
    private PresenceListener presenceListener;
    private ReportClient reportClient;
    private HttpReportTransport reportTransport;
    /**
     * Stays null unless the Bedrock form is active, in which case ReportClient gets this second
     * transport for form submissions.
     */
    private HttpReportTransport reportSubmitTransport;
    private boolean bedrockForms;
    private ReportCommand reportCommand;
    private ReplayRecorder replayRecorder;
    private ChatListener chatListener;

    @Override
    public void onEnable() {
        // Migra la instalación anterior (plugins/ChatGuardian) antes de guardar
        // la config por defecto para conservar versiones existentes del usuario.
        migrateLegacyDataFolder();
        // The migration must run first: saveDefaultConfig only writes when config.yml is absent,
        // and the migration only copies files missing from the data folder, so the reverse order
        // would skip a migrated config.yml.
        saveDefaultConfig();
        // getCommand returns null for a command not declared in plugin.yml, so each executor is
        // set only when its command exists.
        PluginCommand command = getCommand("normevik");
        if (command != null) {
            command.setExecutor(this);
        }
        PluginCommand report = getCommand("report");
        if (report != null) {
            report.setExecutor(this);
        }
        startFromConfig();
    }

    @Override
    public void onDisable() {
        // Replays stop before the clients; passing true makes stopClient emit quit events for
        // online players and give presence a longer drain.
        stopReplay();
        stopClient(true);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both commands share this executor, so the command name picks the branch; /report accepts
        // either of the two permission names.
        if (command.getName().equalsIgnoreCase("report")) {
            if (!sender.hasPermission("normevik.report")
                    && !sender.hasPermission("chatguardian.report")) {
                sender.sendMessage("No tienes permiso para usar /report.");
                return true;
            }
            // Preservar antes de la validación del reporte: el buffer retrospectivo
            // solo cubre unos segundos.
            if (replayRecorder != null && args.length > 0) {
                // args[0] is passed unvalidated and this runs even when reports are disabled, so a
                // snapshot is kept whatever ReportCommand later decides.
                replayRecorder.preserve(args[0]);
            }
            if (reportCommand == null) {
                sender.sendMessage("Los reportes estan desactivados en este servidor.");
                return true;
            }
            return reportCommand.onCommand(sender, command, label, args);
        }
        if (!sender.hasPermission("normevik.reload")
                && !sender.hasPermission("chatguardian.reload")) {
            sender.sendMessage("No tienes permiso para administrar NormeVik.");
            return true;
        }
        // The admin command takes exactly one argument, so "/normevik status extra" gets the usage
        // line.
        if (args.length != 1) {
            sender.sendMessage("Uso: /normevik <reload|status>");
            return true;
        }
        if (args[0].equalsIgnoreCase("status")) {
            sender.sendMessage("Servidor: " + ServerCompatibility.description(getServer()));
            sender.sendMessage(sanctionsClient == null
                    ? "NormeVik inactivo." : sanctionsClient.status());
            sender.sendMessage(enforcementClient == null
                    ? "Ejecucion de sanciones: desactivada."
                    : "Ejecucion de sanciones: " + enforcementClient.status());
            sender.sendMessage(presenceClient == null
                    ? "Perfiles de jugador: desactivados."
                    : "Perfiles de jugador: " + presenceClient.status());
            sender.sendMessage(reportClient == null
                    ? "Reportes de jugadores: desactivados."
                    : "Reportes de jugadores: activos"
                            + (bedrockForms ? " (formulario para Bedrock)." : "."));
            sender.sendMessage(replayRecorder == null
                    ? "Replays: desactivados." : "Replays: " + replayRecorder.status());
            return true;
        }
        if (!args[0].equalsIgnoreCase("reload")) {
            sender.sendMessage("Uso: /normevik <reload|status>");
            return true;
        }
        // False comes back only when api-url, its limits or the server id are invalid. Those
        // checks return before stopClient, so the running chat, enforcement, presence and report
        // modules stay as they were.
        boolean loaded = startFromConfig();
        sender.sendMessage(loaded
                ? "NormeVik recargado: "
                + (sanctionsClient == null ? "inactivo." : "activo.")
                : "Configuracion invalida; revisa la consola. Se conserva el estado anterior.");
        return true;
    }

    // El plugin pasó a llamarse NormeVik. Copiamos (sin borrar el original)
    // los archivos de plugins/ChatGuardian que falten en la carpeta actual.
    private void migrateLegacyDataFolder() {
        // Copies every file from the sibling ChatGuardian folder that is missing in the current
        // data folder; files already present are never overwritten.
        Path current = getDataFolder().toPath();
        File parent = getDataFolder().getParentFile();
        if (parent == null) {
            return;
        }
        Path legacy = parent.toPath().resolve("ChatGuardian");
        // The equality check keeps the walk from copying a folder onto itself when the data folder
        // is ChatGuardian.
        if (!Files.isDirectory(legacy) || legacy.equals(current)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(legacy)) {
            paths.forEach(source -> {
                // relativize followed by resolve maps each walked path to the same relative
                // location; for example, ChatGuardian/data/x.json becomes <data
                // folder>/data/x.json.
                Path target = current.resolve(legacy.relativize(source));
                try {
                    if (Files.isDirectory(source)) {
                        Files.createDirectories(target);
                    } else if (Files.notExists(target)) {
                        Files.createDirectories(target.getParent());
                        Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                } catch (IOException e) {
                    // The forEach lambda cannot throw checked exceptions, so IOException is
                    // wrapped; the outer catch unwraps both kinds and stops the walk at the first
                    // failure.
                    throw new UncheckedIOException(e);
                }
            });
        } catch (IOException | UncheckedIOException e) {
            getLogger().warning("No se pudo completar la migración desde plugins/ChatGuardian: "
                    + e.getMessage());
            // After a partial copy, the config rewrite below is skipped.
            return;
        }
        // Actualizar la URL en config.yml si la instalación migrada apuntaba a un
        // dominio antiguo. El reemplazo textual conserva el resto del archivo.
        Path config = current.resolve("config.yml");
        if (Files.isRegularFile(config)) {
            try {
                String contents = Files.readString(config);
                String updated = contents
                        .replace("https://legacy-chat-api.example",
                                "https://api.moderation.example")
                        .replace("https://legacy-api.example",
                                "https://api.moderation.example");
                // The file is rewritten only if a replacement actually changed it, so an
                // up-to-date config keeps its timestamp.
                if (!contents.equals(updated)) {
                    Files.writeString(config, updated);
                }
            } catch (IOException e) {
                getLogger().warning("No se pudo actualizar api-url en la configuración migrada: "
                        + e.getMessage());
            }
        }
    }

    private boolean startFromConfig() {
        // reloadConfig rereads config.yml from disk, so every call, including the first, sees
        // current file contents.
        reloadConfig();
        FileConfiguration config = getConfig();
        // A disabled plugin stops every module and still counts as a successful load.
        if (!config.getBoolean("enabled", true)) {
            stopReplay();
            stopClient(false);
            getLogger().info("NormeVik esta deshabilitado (enabled: false en config.yml).");
            return true;
        }
        // The recorder is rebuilt before the settings below are validated. If ReplaySettings.from
        // throws, replayRecorder stays null after stopReplay and replays stay off.
        stopReplay();
        ReplaySettings replaySettings = null;
        try {
            replaySettings = ReplaySettings.from(config);
            if (replaySettings.enabled()) {
                replayRecorder = new ReplayRecorder(this, replaySettings);
                replayRecorder.start();
                getLogger().info("Grabacion retroactiva de replays habilitada (ventana="
                        + replaySettings.retrospectiveSeconds() + "s, cada="
                        + replaySettings.sampleRateTicks() + " tick(s), max="
                        + replaySettings.maxBufferFrames() + " frames ("
                        + replaySettings.maxBufferFramesPerPlayer() + "/jugador), spool="
                        + replaySettings.maxLocalDiskBytes() + " bytes).");
            }
        } catch (IllegalArgumentException | IOException e) {
            // Un replay defectuoso no impide el resto del arranque: la grabación
            // queda desactivada y el diagnóstico se deja en consola.
            getLogger().warning("Configuracion de replays invalida (" + e.getMessage()
                    + "); la grabacion queda desactivada.");
        }
        String serverCredential = config.getString("server-credential", "");
        // Only the cgs_ prefix is checked here; scopes are checked by the backend, which the
        // warnings below mention.
        boolean hasServerCredential = serverCredential != null && serverCredential.startsWith("cgs_");
        String apiUrl = config.getString("api-url", "https://api.moderation.example/api/sanctions/analyze");
        long timeoutMs = config.getLong("timeout-ms", 5000L);
        int maxQueueSize = config.getInt("max-queue-size", 80);
        int maxRequestsPerMinute = config.getInt("max-requests-per-minute", 80);
        boolean chatEnabled = config.getBoolean("chat.enabled", true);
        List<String> excludedWorlds = config.getStringList("excluded-worlds");
        String excludedPermission = config.getString("excluded-permission", "");

        try {
            URI uri = URI.create(apiUrl);
            // && binds tighter than ||, so a non-HTTPS scheme fails only when LabTransportPolicy
            // also rejects the URI. Any missing host, embedded user info, non-positive timeout or
            // queue, or a rate outside 1..100 also fails. URI.create throws
            // IllegalArgumentException on malformed text, and that lands in the same catch.
            if (!"https".equalsIgnoreCase(uri.getScheme()) && !LabTransportPolicy.allows(uri)
                    || uri.getHost() == null || uri.getUserInfo() != null
                    || timeoutMs <= 0 || maxQueueSize <= 0
                    || maxRequestsPerMinute < 1 || maxRequestsPerMinute > 100) {
                throw new IllegalArgumentException(
                        "api-url debe ser HTTPS; timeout-ms y max-queue-size deben ser positivos; "
                                + "max-requests-per-minute debe estar entre 1 y 100");
            }
        } catch (IllegalArgumentException e) {
            getLogger().warning("Configuracion invalida: " + e.getMessage());
            return false;
        }
        // http es aceptado únicamente por la allowlist del replay-lab.
        if (LabTransportPolicy.allows(URI.create(apiUrl))) {
            getLogger().warning(
                    "HTTP sin TLS habilitado exclusivamente para el backend interno del replay-lab.");
        }
        // Identificador de instancia compartido por todos los módulos.
        String serverId;
        EnforcementSettings enforcement = null;
        try {
            // An invalid server id aborts the whole reload because every module below needs it.
            serverId = ServerId.from(config, getServer().getPort());
        } catch (IllegalArgumentException e) {
            getLogger().warning("Configuracion invalida: " + e.getMessage());
            return false;
        }
        try {
            // Unlike the server id, a bad enforcement, presence or report section only nulls that
            // module's settings; the rest still start.
            enforcement = EnforcementSettings.from(config, apiUrl, excludedPermission, serverId);
        } catch (IllegalArgumentException e) {
            getLogger().warning("Configuracion de enforcement invalida (" + e.getMessage()
                    + "); la ejecucion de sanciones queda desactivada.");
        }
        PresenceSettings presence = null;
        try {
            presence = PresenceSettings.from(config, apiUrl, excludedPermission, serverId);
        } catch (IllegalArgumentException e) {
            getLogger().warning("Configuracion de perfiles invalida (" + e.getMessage()
                    + "); el registro de conexiones queda desactivado.");
        }
        ReportSettings reports = null;
        try {
            reports = ReportSettings.from(config, apiUrl, excludedPermission, serverId);
        } catch (IllegalArgumentException e) {
            getLogger().warning("Configuracion de reportes invalida (" + e.getMessage()
                    + "); los reportes quedan desactivados.");
        }

        // Old modules stop only now, after all validation, so a failed reload never leaves the
        // server with nothing running.
        stopClient(false);
        // Chat analysis needs both the toggle and a cgs_ credential; otherwise sanctionsClient
        // stays null and the listener gets null.
        if (chatEnabled && hasServerCredential) {
            sanctionsClient = new ModerationHttpClient(message -> getLogger().warning(message), apiUrl,
                    serverCredential, Duration.ofMillis(timeoutMs),
                    maxQueueSize, maxRequestsPerMinute);
            sanctionsClient.start();
        } else if (chatEnabled) {
            getLogger().warning("Moderacion de chat requiere server-credential cgs_ con scope analysis:write; no se enviaran mensajes para analisis.");
        } else {
            getLogger().info("Analisis de chat desactivado (chat.enabled: false).");
        }
        ChatContextBuffer contextBuffer = null;
        if (chatEnabled && config.getBoolean("context.enabled", true)) {
            // Each value is clamped into a fixed range. For example, max-age-seconds 5 becomes 10
            // and then 10000 ms, and max-chars 5000 becomes 1000.
            contextBuffer = new ChatContextBuffer(
                    clamp(config.getInt("context.max-messages", 8), 1, 30),
                    clamp(config.getInt("context.max-age-seconds", 120), 10, 3600) * 1000L,
                    clamp(config.getInt("context.max-chars", 900), 100, 1000),
                    System::currentTimeMillis);
        }
        // Los reportes requieren credencial cgs_; sin ella quedan desactivados. El
        // buffer se crea aquí para que el ChatListener registre cada mensaje.
        ReportEvidenceBuffer evidenceBuffer = null;
        // The evidence buffer is created only with a credential. Reports start further down only
        // when it exists, so a missing credential disables reports.
        if (reports != null && reports.enabled()) {
            if (hasServerCredential) {
                evidenceBuffer = new ReportEvidenceBuffer(reports.maxEvidenceMessages(),
                        reports.evidenceMaxAgeMs(), REPORT_MAX_TRACKED_PLAYERS,
                        System::currentTimeMillis);
            } else {
                getLogger().warning("Reportes requieren server-credential cgs_ con scope reports:write; quedan desactivados.");
            }
        }
        // The listener is always registered, even with no sanctions client or buffers, so
        // stopClient always has one to unregister on the next reload.
        chatListener = new ChatListener(sanctionsClient, excludedWorlds, excludedPermission, contextBuffer,
                evidenceBuffer);
        getServer().getPluginManager().registerEvents(chatListener, this);
        getLogger().info("NormeVik habilitado (server-id=" + serverId + ", endpoint=" + apiUrl
                + ", análisis-chat=" + (sanctionsClient == null ? "inactivo" : "activo")
                + ", max " + maxRequestsPerMinute + " req/min"
                + (contextBuffer != null ? ", contexto de chat activo" : "") + ").");
        // El canal se habilita si hay enforcement O watch en vivo, para que
        // activar replays en vivo no exija también activar las sanciones.
        boolean liveReplays = replayRecorder != null && replaySettings != null && replaySettings.liveEnabled();
        // A null enforcement object opens no channel even when live replays are on.
        if (enforcement != null && (enforcement.enabled() || liveReplays) && hasServerCredential) {
            startEnforcement(enforcement, serverCredential, Duration.ofMillis(timeoutMs), liveReplays);
        } else if (enforcement != null && (enforcement.enabled() || liveReplays)) {
            getLogger().warning("Ejecucion de sanciones y replays en vivo requiere server-credential cgs_ con los scopes sanctions:receive y/o replays:write.");
        } else if (enforcement != null) {
            getLogger().info("Ejecucion de sanciones desactivada (enforcement.enabled: false).");
        }
        if (presence != null && presence.enabled()) {
            if (hasServerCredential) {
                startPresence(presence, serverCredential, Duration.ofMillis(timeoutMs));
            } else {
                getLogger().warning("Perfiles requieren server-credential cgs_ con scope presence:write; quedan desactivados.");
            }
        }
        // evidenceBuffer being non-null already implies reports.enabled() and a credential; the
        // extra checks keep the condition readable on its own.
        if (reports != null && reports.enabled() && evidenceBuffer != null) {
            startReports(reports, serverCredential, Duration.ofMillis(timeoutMs), evidenceBuffer);
        }
        return true;
    }

    private static int clamp(int value, int min, int max) {
        // Bounds value to [min, max]; for example, clamp(0, 1, 30) is 1 and clamp(45, 1, 30) is
        // 30.
        return Math.max(min, Math.min(max, value));
    }

    private void startReports(ReportSettings settings, String serverCredential, Duration timeout,
                              ReportEvidenceBuffer evidence) {
        // El formulario Bedrock solo se activa si Floodgate está habilitado;
        // comprobarlo por el gestor de plugins mantiene al plugin iniciando sin él.
        bedrockForms = settings.bedrockForm()
                && getServer().getPluginManager().isPluginEnabled("floodgate");
        // El transporte de submit solo se crea si el formulario Bedrock está activo.
        reportTransport = new HttpReportTransport(settings.url(), serverCredential, timeout);
        // Without forms, reportSubmitTransport stays null and is passed to ReportClient as null.
        if (bedrockForms) {
            reportSubmitTransport = new HttpReportTransport(settings.submitUrl(), serverCredential, timeout);
        }
        reportClient = new ReportClient(getLogger(), reportTransport, reportSubmitTransport, settings.serverId());
        reportCommand = new ReportCommand(this, reportClient, evidence,
                new ReportCooldown(settings.cooldownMs(), System::currentTimeMillis),
                settings.exemptPermission(),
                bedrockForms ? (backend -> new FloodgateReportForms(this, backend)) : null);
        getLogger().info("Reportes de jugadores habilitados (" + settings.url().getHost()
                + ", server-id=" + settings.serverId()
                + ", hasta " + settings.maxEvidenceMessages() + " mensajes de evidencia"
                + (bedrockForms ? ", formulario para jugadores de Bedrock" : "") + ").");
    }

    private void startEnforcement(EnforcementSettings settings, String serverCredential, Duration timeout,
                                  boolean liveReplays) {
        // The builder receives the configured command templates, allowed actions, limits and name
        // prefixes, and ActionExecutor uses it to turn incoming actions into commands.
        CommandBuilder builder = new CommandBuilder(settings.commands(), settings.allowedActions(),
                settings.limits(), settings.namePrefixes());
        ExecutedActions executed = new ExecutedActions(
                getDataFolder().toPath().resolve("executed-actions.json"), 500,
                this::runAsync, getLogger());
        ActionExecutor executor = new ActionExecutor(this, settings, builder, executed);
        // Con enforcement desactivado se abre igual el canal (para el watch en vivo)
        // pero se rechaza toda sanción entrante; con enforcement activo, ejecuta.
        EnforcementClient.ActionHandler actionHandler = settings.enabled()
                ? executor
                : action -> CompletableFuture.completedFuture(
                        ActionResult.failure("Ejecución de sanciones desactivada"));
        // Watch en vivo sobre el mismo canal: delega al recorder. Si los replays
        // en vivo están desactivados, no se expone el handler.
        EnforcementClient.LiveHandler liveHandler = liveReplays ? new EnforcementClient.LiveHandler() {
            @Override public boolean watch(String requestId, UUID playerUuid, int intervalTicks, int radiusBlocks,
                                           Consumer<ReplayLiveSnapshot> frames,
                                           Consumer<ReplayEnvironmentSnapshot> environment,
                                           Consumer<String> ended) {
                // The field is copied to a local on each call because a reload may replace or null
                // it; the check and the call then use the same recorder.
                ReplayRecorder recorder = replayRecorder;
                return recorder != null && recorder.startLiveWatch(
                        requestId, playerUuid, intervalTicks, radiusBlocks, frames, environment, ended);
            }

            @Override public void unwatch(String requestId) {
                ReplayRecorder recorder = replayRecorder;
                if (recorder != null) {
                    recorder.stopLiveWatch(requestId);
                }
            }

            @Override public void unwatchAll() {
                ReplayRecorder recorder = replayRecorder;
                if (recorder != null) {
                    recorder.stopAllLiveWatches();
                }
            }

            @Override public void preserve(UUID playerUuid,
                                           Consumer<Boolean> result) {
                ReplayRecorder recorder = replayRecorder;
                // With no recorder the callback still fires with false, so the caller is always
                // answered.
                if (recorder == null) {
                    result.accept(false);
                    return;
                }
                // preserveLive se ejecuta en el hilo principal.
                getServer().getScheduler().runTask(NormeVikPlugin.this,
                        () -> result.accept(recorder.preserveLive(playerUuid)));
            }
        } : null;
        enforcementClient = new EnforcementClient(getLogger(), settings.wsUri(), serverCredential,
                settings.serverId(), getDescription().getVersion(), timeout, actionHandler,
                liveHandler,
                new Backoff(1_000L, 60_000L, () -> ThreadLocalRandom.current().nextDouble()));
        enforcementClient.start();
        getLogger().info("Canal del plugin habilitado (" + settings.wsUri().getHost()
                + ", server-id=" + settings.serverId() + ", sanciones=" + settings.enabled()
                + ", replay-live=" + liveReplays + ").");
    }

    private void startPresence(PresenceSettings settings, String apiKey, Duration timeout) {
        presenceTransport = new HttpPresenceTransport(settings.url(), apiKey, timeout);
        // Thread::sleep is the sleeper between retries; the worker thread starts only with start()
        // on the next line.
        presenceClient = new PresenceClient(getLogger(), presenceTransport, Thread::sleep,
                new Backoff(1_000L, 60_000L, () -> ThreadLocalRandom.current().nextDouble()),
                settings.serverId(), settings.maxQueueSize());
        presenceClient.start();
        presenceListener = new PresenceListener(this, presenceClient, settings.sendIp(),
                settings.exemptPermission(), System::currentTimeMillis);
        // The listener is registered before syncOnline, so joins that happen during the sync still
        // go through the event path.
        getServer().getPluginManager().registerEvents(presenceListener, this);
        // Cubre el reload en caliente: jugadores ya conectados registran su entrada.
        presenceListener.syncOnline();
        getLogger().info("Registro de conexiones habilitado (" + settings.url().getHost()
                + ", server-id=" + settings.serverId()
                + (settings.sendIp() ? ", con IP" : ", sin IP") + ").");
    }

    private void runAsync(Runnable task) {
        try {
            // The scheduler throws IllegalPluginAccessException once the plugin is disabled; the
            // fallback then runs the task inline so work handed over during shutdown still
            // happens.
            getServer().getScheduler().runTaskAsynchronously(this, task);
        } catch (IllegalPluginAccessException e) {
            // Plugin deshabilitándose: la tarea se ejecuta en el hilo actual.
            task.run();
        }
    }

    private void stopReplay() {
        if (replayRecorder != null) {
            // Status is read before stop() so the log shows final figures; the field is then
            // nulled so status shows replays as off.
            getLogger().info("Replays detenidos (" + replayRecorder.status() + ").");
            replayRecorder.stop();
            replayRecorder = null;
        }
    }

    /**
     * shuttingDown chooses between a full server stop and a reload. Only a full stop emits quit
     * events, and it gets a longer presence drain.
     */
    private void stopClient(boolean shuttingDown) {
        if (chatListener != null) {
            // Unregistering first stops new chat events from reaching the client that is about to
            // shut down.
            HandlerList.unregisterAll(chatListener);
            chatListener = null;
        }
        reportCommand = null;
        reportClient = null;
        if (reportTransport != null) {
            reportTransport.close();
            reportTransport = null;
        }
        if (reportSubmitTransport != null) {
            reportSubmitTransport.close();
            reportSubmitTransport = null;
        }
        bedrockForms = false;
        if (presenceListener != null) {
            // The listener is unregistered before the client closes so no new events are queued
            // during the drain.
            HandlerList.unregisterAll(presenceListener);
            if (shuttingDown) {
                // Emite la salida de todos los jugadores cuando el servidor cierra.
                presenceListener.quitAll();
            }
            presenceListener.stop();
            presenceListener = null;
        }
        if (presenceClient != null) {
            // PresenceClient.close waits up to this many milliseconds for the queue and any
            // in-flight send to finish, then drops what is left. For example, at 500 ms on reload
            // a backlog still pending after half a second is counted as dropped.
            presenceClient.close(shuttingDown ? 2_000L : 500L);
            presenceClient = null;
        }
        if (presenceTransport != null) {
            // The transport closes only after the client has drained, so an in-flight send is not
            // cut off by this call.
            presenceTransport.close();
            presenceTransport = null;
        }
        if (sanctionsClient != null) {
            sanctionsClient.shutdown();
            sanctionsClient = null;
        }
        if (enforcementClient != null) {
            enforcementClient.shutdown();
            enforcementClient = null;
        }
    }
}
