// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;

public interface World {
    String getName();

    /** One above the highest block position. */
    int getMaxHeight();

    boolean isChunkLoaded(int chunkX, int chunkZ);

    Block getBlockAt(int x, int y, int z);

    Biome getBiome(int x, int y, int z);
}
