/*
 * Serves /report for chat players and doubles as the backend the Bedrock form calls into.
 * onCommand checks the cooldown, validates and resolves an optional target, then either opens the
 * Bedrock form or builds a ReportRequest with the target's recent chat lines and submits it
 * asynchronously through client. The reply is moved onto the server thread, where respond sends
 * the form link. The form path uses candidates, cooldownSeconds and submit. Both paths share the
 * cooldown, the evidence buffer, the exempt permission and the problemWith/resolve checks, but the
 * chat path marks the cooldown before sending, while submit marks it only after the backend
 * accepts.
 */
package com.normevik;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/**
 * Handles {@code /report [jugador]}: rate limits, asks the backend for a draft,
 * and hands the player the {@code https} link to the form where the report
 * is written.
 */
final class ReportCommand implements CommandExecutor, BedrockReports.Backend {
    /** Most names offered to the picker. */
    private static final int MAX_CANDIDATES = 200;

    private final Plugin plugin;
    private final ReportClient client;
    private final ReportEvidenceBuffer evidence;
    private final ReportCooldown cooldown;
    private final String exemptPermission;
    private final BedrockReports bedrock;

    ReportCommand(Plugin plugin, ReportClient client, ReportEvidenceBuffer evidence,
                  ReportCooldown cooldown, String exemptPermission,
                  Function<BedrockReports.Backend, BedrockReports> bedrockFactory) {
        this.plugin = plugin;
        this.client = client;
        this.evidence = evidence;
        this.cooldown = cooldown;
        // A null permission becomes the empty string, which every check reads through isBlank as
        // "nobody is exempt".
        this.exemptPermission = exemptPermission == null ? "" : exemptPermission;
        // The factory receives this object as its Backend, so the form calls back into candidates,
        // cooldownSeconds and submit; with a null factory bedrock stays null and onCommand always
        // takes the chat-link path.
        this.bedrock = bedrockFactory == null ? null : bedrockFactory.apply(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Senders that are not players get a plain message; returning true keeps Bukkit from
        // printing the command usage.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Solo los jugadores pueden usar /report.");
            return true;
        }

        long wait = cooldown.remainingMs(player.getUniqueId());
        if (wait > 0) {
            // Rounds the wait up to whole seconds: 1 ms left shows "1 s", 1500 ms shows "2 s", and
            // 60000 ms shows "60 s".
            error(player, "Espera " + ((wait + 999) / 1000) + " s antes de enviar otro reporte.");
            return true;
        }

        // Both fields null means a report without a target, which also means no chat evidence is
        // attached below.
        Target target = new Target(null, null);
        if (args.length > 0) {
            // Only the first argument is read; any further arguments are ignored.
            Optional<String> name = ReportNames.valid(args[0]);
            if (name.isEmpty()) {
                error(player, "Nombre de jugador no valido. Uso: /" + label + " [jugador]");
                return true;
            }
            // Self-reports and exempt targets are rejected before resolving, so neither path can
            // send them to the backend.
            String problem = problemWith(player, name.get());
            if (problem != null) {
                error(player, problem);
                return true;
            }
            // An online target gets the server's own spelling of the name and a uuid; an offline
            // one keeps the typed name and a null uuid.
            target = resolve(name.get());
        }

        // Bedrock players get the native form (no chat link, no browser).
        if (bedrock != null && bedrock.handles(player)) {
            // This returns before cooldown.mark, so for Bedrock players the window starts only in
            // submit, after the backend accepts.
            bedrock.open(player, target.name());
            return true;
        }

        String targetName = target.name();
        String targetUuid = target.uuid();

        // The evidence lookup goes through ReportEvidenceBuffer.key, so casing and leading '.' or
        // '*' in the typed name do not matter.
        List<ReportEvidenceBuffer.Line> recent = targetName == null
                ? List.of()
                : evidence.recent(targetName);

        // Mark before the HTTP round-trip so a double-click cannot fire twice.
        cooldown.mark(player.getUniqueId());
        player.sendMessage(ChatColor.GRAY + "Preparando tu reporte...");

        ReportRequest request = new ReportRequest(
                player.getUniqueId().toString(),
                player.getName(),
                targetName,
                targetUuid,
                describe(player.getLocation()),
                recent
        );
        // thenAccept runs on whichever thread completes the HTTP future, so respond is rescheduled
        // onto the server thread before it touches the player.
        client.submit(request).thenAccept(outcome ->
                runOnMainThread(() -> respond(player, outcome)));
        return true;
    }

    /** Target name and, when that player is online now, uuid. */
    private record Target(String name, String uuid) {
    }

    /** Uses the online player's exact name and uuid when that player is online. */
    private Target resolve(String name) {
        // Only an exact full-name match counts as online; any other name is treated as offline.
        Player online = plugin.getServer().getPlayerExact(name);
        return online == null
                ? new Target(name, null)
                : new Target(online.getName(), online.getUniqueId().toString());
    }

    /** Why the reporter may not report this name, or null when allowed. */
    private String problemWith(Player reporter, String name) {
        // Both names are compared through the buffer key, so "*Steve" reporting "steve" counts as
        // a self-report.
        if (ReportEvidenceBuffer.key(name).equals(ReportEvidenceBuffer.key(reporter.getName()))) {
            return "No puedes reportarte a ti mismo.";
        }
        Player online = plugin.getServer().getPlayerExact(name);
        // The exempt check needs an online player to read the permission, so an offline player's
        // name is never rejected here.
        if (online != null && !exemptPermission.isBlank() && online.hasPermission(exemptPermission)) {
            return "No puedes reportar a ese jugador.";
        }
        return null;
    }

    /** Online players the reporter may pick: not themselves nor exempt players, sorted and capped. */
    @Override
    public List<String> candidates(Player reporter) {
        // Players are excluded by uuid rather than by name, and sorting happens before the limit,
        // so with more than 200 eligible players the alphabetically first 200 are offered.
        return plugin.getServer().getOnlinePlayers().stream()
                .filter(player -> !player.getUniqueId().equals(reporter.getUniqueId()))
                .filter(player -> exemptPermission.isBlank() || !player.hasPermission(exemptPermission))
                .map(OfflinePlayer::getName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .limit(MAX_CANDIDATES)
                .toList();
    }

    @Override
    public long cooldownSeconds(Player reporter) {
        // Uses the same round-up as onCommand; returns 0 when the player may report now.
        return (cooldown.remainingMs(reporter.getUniqueId()) + 999) / 1000;
    }

    /** Sends the complete report; null error from the future means it was accepted. */
    @Override
    public CompletableFuture<String> submit(Player reporter, ReportFormRules.Valid report) {
        // Form validation only rejects self-reports, so the exempt check and the resolution to an
        // online uuid are repeated here with the target as it stands at submit time.
        Target target = new Target(null, null);
        if (report.target() != null) {
            String problem = problemWith(reporter, report.target());
            if (problem != null) {
                // A non-null string in the future means rejection, and the caller shows it;
                // nothing is sent to the backend in this case.
                return CompletableFuture.completedFuture(problem);
            }
            target = resolve(report.target());
        }
        List<ReportEvidenceBuffer.Line> recent = target.name() == null
                ? List.of()
                : evidence.recent(target.name());
        ReportRequest request = new ReportRequest(
                reporter.getUniqueId().toString(),
                reporter.getName(),
                target.name(),
                target.uuid(),
                describe(reporter.getLocation()),
                recent
        );
        // The cooldown starts only when the backend accepts, so a failed submission lets the
        // player correct the form and retry at once.
        return client.submitNow(request, report.submission()).thenApply(outcome -> {
            if (!outcome.ok()) {
                return outcome.error();
            }
            cooldown.mark(reporter.getUniqueId());
            return null;
        });
    }

    private void respond(Player player, ReportClient.Outcome outcome) {
        // The player may have left during the HTTP round-trip; nothing is sent to an offline
        // player.
        if (!player.isOnline()) {
            return;
        }
        if (!outcome.ok()) {
            error(player, outcome.error());
            return;
        }
        String url = outcome.url();
        TextComponent message = new TextComponent("Tu reporte esta casi listo. ");
        message.setColor(ChatColor.GREEN);
        TextComponent link = new TextComponent("[Abrir el formulario]");
        link.setColor(ChatColor.AQUA);
        link.setUnderlined(true);
        link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
        link.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder("Abre " + url).create()));
        // Both components go out as one chat line: green text followed by the underlined link,
        // which opens the URL on click and shows it on hover.
        player.spigot().sendMessage(new BaseComponent[]{message, link});
        player.sendMessage(ChatColor.GRAY
                + "Alli eliges el tipo, lo describes y puedes subir capturas o enlaces de video.");
        // Copy fallback for players who cannot or do not want to click.
        TextComponent copyHint = new TextComponent("Si no se abre, copia el enlace: ");
        copyHint.setColor(ChatColor.GRAY);
        TextComponent copyLink = new TextComponent(url);
        copyLink.setColor(ChatColor.WHITE);
        // The second line puts the raw URL on the chat line and copies it to the clipboard on
        // click, for clients where OPEN_URL does not work.
        copyLink.setClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, url));
        player.spigot().sendMessage(new BaseComponent[]{copyHint, copyLink});
        player.sendMessage(ChatColor.DARK_GRAY + "El enlace es personal y vence pronto: no lo compartas.");
    }

    private void runOnMainThread(Runnable task) {
        try {
            // runTask schedules the task for a later tick on the main thread and throws
            // IllegalPluginAccessException once the plugin is disabled.
            plugin.getServer().getScheduler().runTask(plugin, task);
        } catch (IllegalPluginAccessException disabled) {
            // Reply arrived while the plugin is disabled; nothing to do.
        }
    }

    private static void error(Player player, String message) {
        player.sendMessage(ChatColor.RED + message);
    }

    private static String describe(Location location) {
        // A location whose world is null is described as "?"; otherwise the output reads, for
        // example, "world (10, 64, -5)" using block coordinates.
        String world = location.getWorld() == null ? "?" : location.getWorld().getName();
        return world + " (" + location.getBlockX() + ", " + location.getBlockY() + ", "
                + location.getBlockZ() + ")";
    }
}
