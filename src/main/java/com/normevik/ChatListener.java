package com.normevik;

import com.normevik.core.ChatContextBuffer;
import com.normevik.core.ChatModerationPipeline;
import com.normevik.core.ModerationHttpClient;
import com.normevik.core.QueuedChatMessage;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Captura los mensajes de chat enviados al servidor, los pasa por el
 * {@link ChatModerationPipeline} y encola los aceptados en el
 * {@link ModerationHttpClient} y en el buffer de evidencias de reports.
 * <p>
 * Prioridad MONITOR e ignoreCancelled: sólo se ven mensajes que ya no fueron
 * cancelados por otros plugins, y el chat no se bloquea de ninguna forma.
 */
final class ChatListener implements Listener {

    private final ModerationHttpClient sanctionsClient;
    private final List<String> excludedWorlds;
    private final String excludedPermission;
    private final ChatModerationPipeline moderationPipeline;
    private final ReportEvidenceBuffer reportEvidence;

    ChatListener(
        ModerationHttpClient sanctionsClient,
        List<String> excludedWorlds,
        String excludedPermission,
        ChatContextBuffer contextBuffer,
        ReportEvidenceBuffer reportEvidence
    ) {
        this.sanctionsClient = sanctionsClient;
        this.excludedWorlds = excludedWorlds;
        this.excludedPermission = excludedPermission;
        // Each listener builds its own pipeline over the given context buffer.
        this.moderationPipeline = new ChatModerationPipeline(contextBuffer);
        this.reportEvidence = reportEvidence;
    }

    /**
     * This runs after all other priorities and never cancels or changes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        final Player player = event.getPlayer();

        // A null or blank permission means no player is skipped by permission.
        if (excludedPermission != null && !excludedPermission.isBlank() && player.hasPermission(excludedPermission)) {
            return;
        }

        final String world = player.getWorld().getName();
        // World names must match exactly, case included.
        if (excludedWorlds != null && excludedWorlds.contains(world)) {
            return;
        }

        final QueuedChatMessage queuedMessage = moderationPipeline.accept(
            player.getUniqueId().toString(),
            player.getName(),
            event.getMessage(),
            "Mundo: " + world,
            world
        ).orElse(null);
        // An empty pipeline result drops the message: it is neither recorded as evidence nor
        // queued.
        if (queuedMessage == null) {
            return;
        }

        // Evidence and sending are optional; a null buffer or client disables that step.
        if (reportEvidence != null) {
            reportEvidence.add(player.getName(), queuedMessage.message());
        }

        if (sanctionsClient != null) {
            sanctionsClient.enqueue(queuedMessage);
        }
    }
}
