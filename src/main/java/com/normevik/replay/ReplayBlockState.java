package com.normevik.replay;

/** Estado parcial del terreno o de la interacción directa observada por Bukkit/Paper. */
public record ReplayBlockState(int x, int y, int z, String material, String blockData,
        String biome) {
}
