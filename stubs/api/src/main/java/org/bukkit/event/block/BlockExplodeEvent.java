// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** The block explodes and destroys others. */
public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;

    public BlockExplodeEvent(Block block, List<Block> blocks) {
        super(block);
        this.blocks = blocks;
    }

    /** The blocks destroyed. */
    public List<Block> blockList() {
        return blocks;
    }
}
