// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** The block catches fire. */
public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    private final Player player;

    public BlockIgniteEvent(Block block, Player player) {
        super(block);
        this.player = player;
    }

    /** Null when no player lit it. */
    public Player getPlayer() {
        return player;
    }
}
