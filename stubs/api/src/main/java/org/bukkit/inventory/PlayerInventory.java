// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.inventory;

public interface PlayerInventory {
    /** Never null: an empty hand holds air. */
    ItemStack getItemInMainHand();

    /** Never null: an empty hand holds air. */
    ItemStack getItemInOffHand();

    int getHeldItemSlot();

    /** Null when empty. */
    ItemStack getHelmet();

    ItemStack getChestplate();

    ItemStack getLeggings();

    ItemStack getBoots();

    /** Every slot; empty slots are null. */
    ItemStack[] getContents();
}
