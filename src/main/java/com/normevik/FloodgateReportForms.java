/*
 * Shows Bedrock players a Floodgate custom form for filing a report, then checks and submits it.
 * open starts from a blank draft. show rebuilds the form with fresh candidates, and any error goes
 * in the top label. The submit callback decodes the response with the same target list and moves
 * to the main thread. onSubmit checks cooldown, then validation, then the async backend submit.
 * Any failure reopens the form with the player's entries kept.
 */
package com.normevik;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.response.CustomFormResponse;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Report form for Bedrock players connected through Floodgate.
 */
final class FloodgateReportForms implements BedrockReports {

    /**
     * Always dropdown index 0, so picking it gives no listed target.
     */
    static final String NONE = "(Ninguno / no aplica)";
    /** Cap on listed players. */
    static final int MAX_LISTED_PLAYERS = 60;

    /** Player-entered state preserved across validation re-prompts. */
    record Draft(int kindIndex, String typedTarget, String description, String link, String listedTarget) {
        /**
         * Kind index 0 and empty text fields. A null or unmatched preset leaves the dropdown on
         * the "none" entry.
         */
        static Draft blank(String presetTarget) {
            return new Draft(0, "", "", "", presetTarget);
        }
    }

    private final Plugin plugin;
    private final BedrockReports.Backend backend;

    FloodgateReportForms(Plugin plugin, BedrockReports.Backend backend) {
        this.plugin = plugin;
        this.backend = backend;
    }

    @Override
    public boolean handles(Player player) {
        return FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId());
    }

    @Override
    public void open(Player player, String presetTarget) {
        show(player, Draft.blank(presetTarget), null);
    }

    private void show(Player player, Draft draft, String error) {
        // Candidates are fetched again on every prompt. The same list object is captured for
        // decoding, so a returned index points into the list the player actually saw.
        List<String> targets = targets(backend.candidates(player));
        CustomForm.Builder form = build(draft, targets, error, response -> runOnMainThread(() -> {
            onSubmit(player, values(response, targets));
        }));
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), form);
    }

    /** Dropdown choices: the "none" entry first, then candidates (capped). */
    static List<String> targets(List<String> online) {
        List<String> targets = new ArrayList<>();
        targets.add(NONE);
        // With 75 candidates this keeps the first 60, giving 61 entries including the "none"
        // entry.
        targets.addAll(online.size() > MAX_LISTED_PLAYERS ? online.subList(0, MAX_LISTED_PLAYERS) : online);
        return targets;
    }

    /** Build the form; {@code onSubmit} receives the raw response for {@link #values}. */
    static CustomForm.Builder build(
            Draft draft, List<String> targets, String error, Consumer<CustomFormResponse> onSubmit) {
        int listed = 0;
        if (draft.listedTarget() != null) {
            // Starts at 1 to skip the "none" entry. The first case-insensitive match wins, else
            // index 0 stays selected.
            for (int i = 1; i < targets.size(); i++) {
                if (targets.get(i).equalsIgnoreCase(draft.listedTarget())) {
                    listed = i;
                    break;
                }
            }
        }
        return CustomForm.builder()
                .title("Reportar")
                .label(error != null
                        ? "§c" + error
                        : "§7Cuentanos que paso. El equipo lo revisara.")
                .dropdown("Tipo de reporte", ReportKind.labels(), draft.kindIndex())
                .dropdown("Jugador reportado", targets, listed)
                .input("O escribe su nombre (si no esta en la lista)", "Nombre exacto", draft.typedTarget())
                .input("Que paso? (minimo 20 letras)", "Describe lo ocurrido", draft.description())
                .input("Enlace de video (opcional)", "https://youtu.be/...", draft.link())
                .validResultHandler(onSubmit);
    }

    /** Normalize the response tuple. */
    static ReportFormRules.Values values(CustomFormResponse response, List<String> targets) {
        // The reads follow the order in which build adds components, so reordering one requires
        // reordering the other.
        int kindIndex = response.asDropdown();
        int targetIndex = response.asDropdown();
        String typed = response.asInput();
        String description = response.asInput();
        String link = response.asInput();
        // Index 0 (none) or an out-of-range index gives null, so only a real player name passes
        // through.
        String listed = targetIndex > 0 && targetIndex < targets.size() ? targets.get(targetIndex) : null;
        return new ReportFormRules.Values(kindIndex, listed, typed, description, link);
    }

    private void onSubmit(Player player, ReportFormRules.Values values) {
        if (!player.isOnline()) {
            return;
        }
        // Null text becomes empty so the re-shown inputs start from a string. The selected name
        // preselects the dropdown on re-prompt.
        Draft draft = new Draft(
                values.kindIndex(),
                values.typedTarget() == null ? "" : values.typedTarget(),
                values.description() == null ? "" : values.description(),
                values.link() == null ? "" : values.link(),
                values.selectedTarget());
        // Cooldown is checked before validation, so a waiting player sees only the wait message.
        long waitSeconds = backend.cooldownSeconds(player);
        if (waitSeconds > 0) {
            show(player, draft, "Espera " + waitSeconds + " s antes de enviar otro reporte.");
            return;
        }
        ReportFormRules.Result result = ReportFormRules.validate(values, player.getName());
        // A null valid() means rejected; error() carries the message shown on the re-prompt.
        if (result.valid() == null) {
            show(player, draft, result.error());
            return;
        }
        // The future completes off the main thread, so the Bukkit calls are rescheduled. The
        // player may have left in between, hence the second online check.
        backend.submit(player, result.valid()).thenAccept(error -> runOnMainThread(() -> {
            if (!player.isOnline()) {
                return;
            }
            if (error != null) {
                show(player, draft, error);
            } else {
                player.sendMessage(ChatColor.GREEN + "Reporte enviado. El equipo lo revisara, gracias.");
            }
        }));
    }

    private void runOnMainThread(Runnable task) {
        try {
            plugin.getServer().getScheduler().runTask(plugin, task);
        } catch (IllegalPluginAccessException ignored) {
            // Plugin disabled; nothing to do.
        }
    }
}
