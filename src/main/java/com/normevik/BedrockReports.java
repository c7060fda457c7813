package com.normevik;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

/**
 * Formulario de reports para jugadores Bedrock.
 */
interface BedrockReports {

    boolean handles(Player player);

    void open(Player player, String presetTarget);

    interface Backend {
        /** Opciones de la lista, en el mismo orden que muestra el formulario. */
        List<String> candidates(Player player);

        /**
         * Accepts only a form already checked, as the ReportFormRules.Valid type requires.
         */
        CompletableFuture<String> submit(Player player, ReportFormRules.Valid form);

        /** Segundos que quedan de cooldown; 0 si puede enviar. */
        long cooldownSeconds(Player player);
    }
}
