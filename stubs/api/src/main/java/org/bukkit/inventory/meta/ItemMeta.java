// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.inventory.meta;

/** Extra data of an item; its kinds extend this. */
public interface ItemMeta {
}
