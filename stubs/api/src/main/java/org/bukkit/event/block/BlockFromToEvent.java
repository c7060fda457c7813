// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event.block;


import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A fluid flows from the block to another. */
public class BlockFromToEvent extends BlockEvent implements Cancellable {
    private final Block to;

    public BlockFromToEvent(Block block, Block to) {
        super(block);
        this.to = to;
    }

    public Block getToBlock() {
        return to;
    }
}
