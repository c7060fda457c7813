// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** A block's material and data as they were at one moment. */
public interface BlockState {
    Material getType();

    BlockData getBlockData();
}
