// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/** A piston pushes blocks. */
public class BlockPistonExtendEvent extends BlockPistonEvent {
    public BlockPistonExtendEvent(Block block, List<Block> blocks, BlockFace direction) {
        super(block, blocks, direction);
    }
}
