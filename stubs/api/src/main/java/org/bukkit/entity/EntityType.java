// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum EntityType {
    PLAYER,
    ARROW,
    ITEM,
    MINECART;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
