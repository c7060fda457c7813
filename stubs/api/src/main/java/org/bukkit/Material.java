// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit;

import java.util.Locale;

/** The few materials the stand-in worlds and items use. */
public enum Material {
    AIR(true, false),
    BEDROCK(false, true),
    STONE(false, true),
    GRASS_BLOCK(false, true);

    private final boolean air;
    private final boolean occluding;
    private final NamespacedKey key;

    Material(boolean air, boolean occluding) {
        this.air = air;
        this.occluding = occluding;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** minecraft:<lower-case name>, e.g. minecraft:grass_block. */
    public NamespacedKey getKey() {
        return key;
    }

    public boolean isAir() {
        return air;
    }

    /** True for full blocks that hide what is behind them. */
    public boolean isOccluding() {
        return occluding;
    }
}
