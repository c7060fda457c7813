// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event.block;


import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** Fire destroys the block. */
public class BlockBurnEvent extends BlockEvent implements Cancellable {
    public BlockBurnEvent(Block block) {
        super(block);
    }
}
