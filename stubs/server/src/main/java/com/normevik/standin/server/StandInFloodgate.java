// Stand-in server for running NormeVik here; not a real Minecraft server.
package com.normevik.standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.floodgate.api.FloodgateApi;

/** Floodgate's part: which online players are Bedrock players, and the form each has open. */
final class StandInFloodgate implements FloodgateApi {
    private final StandInServer server;
    private final Output out;
    private final Map<UUID, CustomForm> openForms = new ConcurrentHashMap<>();

    StandInFloodgate(StandInServer server, Output out) {
        this.server = server;
        this.out = out;
    }

    @Override
    public boolean isFloodgatePlayer(UUID uuid) {
        StandInPlayer player = server.onlinePlayer(uuid);
        return player != null && player.isBedrock();
    }

    /** Opens the form (replacing any open one) and prints it. */
    @Override
    public boolean sendForm(UUID uuid, CustomForm.Builder builder) {
        StandInPlayer player = server.onlinePlayer(uuid);
        if (player == null || !player.isBedrock()) {
            return false;
        }
        // Nothing reaches a client here: unlike Floodgate, which forwards the form to the Bedrock
        // client, this stub keeps it as the player's open form and prints its title and
        // components, to be answered by a typed form line.
        CustomForm form = builder.build();
        openForms.put(uuid, form);
        List<String> lines = new ArrayList<>();
        lines.add("[servidor] Formulario para " + player.getName() + ": \"" + form.title() + "\"");
        int answers = 0;
        for (CustomForm.Component component : form.components()) {
            switch (component.type()) {
                case LABEL -> lines.add("[servidor]   etiqueta: " + component.text());
                case DROPDOWN -> {
                    answers++;
                    StringBuilder options = new StringBuilder();
                    for (int i = 0; i < component.options().size(); i++) {
                        options.append(i == 0 ? "" : ", ").append('[').append(i).append("] ")
                                .append(component.options().get(i))
                                .append(i == component.defaultOption() ? " (por defecto)" : "");
                    }
                    lines.add("[servidor]   desplegable \"" + component.text() + "\": " + options);
                }
                case INPUT -> {
                    answers++;
                    lines.add("[servidor]   texto \"" + component.text() + "\": ejemplo \""
                            + nullToEmpty(component.placeholder()) + "\", valor \""
                            + nullToEmpty(component.defaultText()) + "\"");
                }
            }
        }
        lines.add("[servidor]   responde con: form " + player.getName() + " <respuesta>|<respuesta>|... ("
                + answers + " respuestas en orden)");
        out.lines(lines);
        return true;
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    CustomForm openForm(UUID uuid) {
        return openForms.get(uuid);
    }

    /** Closes this form if it is still the one open. */
    boolean close(UUID uuid, CustomForm form) {
        return openForms.remove(uuid, form);
    }

    void forget(UUID uuid) {
        openForms.remove(uuid);
    }
}
