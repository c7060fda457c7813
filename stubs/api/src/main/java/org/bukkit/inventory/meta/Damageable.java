// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();
}
