// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A chat message, usually fired off the main thread. Cancelled: nobody sees it. */
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private final String message;

    public AsyncPlayerChatEvent(boolean async, Player player, String message) {
        super(player, async);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
