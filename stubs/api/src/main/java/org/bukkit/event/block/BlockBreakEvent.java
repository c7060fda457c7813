// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A player breaks the block. */
public class BlockBreakEvent extends BlockEvent implements Cancellable {
    private final Player player;

    public BlockBreakEvent(Block block, Player player) {
        super(block);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
