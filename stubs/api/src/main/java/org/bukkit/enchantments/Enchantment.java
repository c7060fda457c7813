// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public interface Enchantment {
    NamespacedKey getKey();
}
