// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND,
    HEAD,
    CHEST,
    LEGS,
    FEET
}
