// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

/** A player died; getEntity().getKiller() is the player who killed them, if any. */
public class PlayerDeathEvent extends EntityDeathEvent {
    public PlayerDeathEvent(Player player, int droppedExp) {
        super(player, droppedExp);
    }

    @Override
    public Player getEntity() {
        return (Player) super.getEntity();
    }
}
