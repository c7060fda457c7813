// Stand-in server for running NormeVik here; not a real Minecraft server.
package com.normevik.standin.server;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

/**
 * A flat world: bedrock at y 0, stone up to y 62, grass_block at y 63, air above, up to height
 * 320. Every chunk is loaded; every biome is plains.
 */
public final class StandInWorld implements World {
    static final int MAX_HEIGHT = 320;

    private final String name;

    StandInWorld(String name) {
        this.name = name;
    }

    static Material materialAt(int y) {
        if (y == 0) {
            return Material.BEDROCK;
        }
        if (y >= 1 && y <= 62) {
            return Material.STONE;
        }
        return y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMaxHeight() {
        return MAX_HEIGHT;
    }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        // Always true in this stub, unlike Bukkit, where only chunks currently loaded in the world
        // give true.
        return true;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new FlatBlock(this, x, y, z);
    }

    @Override
    public Biome getBiome(int x, int y, int z) {
        // Every position gives plains in this stub, whereas Bukkit reports the biome actually
        // stored at that position.
        return Biome.PLAINS;
    }

    @Override
    public String toString() {
        return "StandInWorld{" + name + "}";
    }

    private record FlatBlock(StandInWorld world, int x, int y, int z) implements Block {
        @Override
        public Material getType() {
            return materialAt(y);
        }

        @Override
        public BlockData getBlockData() {
            Material type = getType();
            return hideUnspecified -> type.getKey().toString();
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z);
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public Block getRelative(BlockFace face) {
            return new FlatBlock(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
        }
    }
}
