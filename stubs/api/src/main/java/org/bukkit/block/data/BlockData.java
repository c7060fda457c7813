// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.block.data;

public interface BlockData {
    /** E.g. "minecraft:stone"; with hideUnspecified, states left at their default are omitted. */
    String getAsString(boolean hideUnspecified);
}
