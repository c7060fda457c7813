// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.potion;

public final class PotionEffectType {
    private final String name;

    public PotionEffectType(String name) {
        this.name = name;
    }

    /** Upper-case name, e.g. SPEED. */
    public String getName() {
        return name;
    }
}
