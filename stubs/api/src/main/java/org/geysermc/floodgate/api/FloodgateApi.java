// Stand-in of the Floodgate API, written from NormeVik's calls; not the real API.
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.geysermc.cumulus.form.CustomForm;

/** Bedrock players that joined through the Floodgate proxy, and forms sent to them. */
public interface FloodgateApi {
    /** The running instance; null when Floodgate is not present. */
    static FloodgateApi getInstance() {
        return FloodgateInstance.current;
    }

    /** Set by the stand-in server on start (null without Floodgate). */
    static void setInstance(FloodgateApi api) {
        FloodgateInstance.current = api;
    }

    boolean isFloodgatePlayer(UUID uuid);

    /** Shows the form to the player; false when the player is not a Bedrock player online. */
    boolean sendForm(UUID uuid, CustomForm.Builder form);
}
