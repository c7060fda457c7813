// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    BlockData getBlockData();

    Location getLocation();

    World getWorld();

    /** The neighbouring block one step towards face. */
    Block getRelative(BlockFace face);
}
