// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event.block;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A player places the block. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final BlockState replacedState;
    private final Player player;

    public BlockPlaceEvent(Block block, BlockState replacedState, Player player) {
        super(block);
        this.replacedState = replacedState;
        this.player = player;
    }

    /** What was there before. */
    public BlockState getBlockReplacedState() {
        return replacedState;
    }

    public Player getPlayer() {
        return player;
    }
}
