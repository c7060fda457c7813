// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;

/** The player is now in another world. */
public class PlayerChangedWorldEvent extends PlayerEvent {
    private final World from;

    public PlayerChangedWorldEvent(Player player, World from) {
        super(player);
        this.from = from;
    }

    /** The world left. */
    public World getFrom() {
        return from;
    }
}
