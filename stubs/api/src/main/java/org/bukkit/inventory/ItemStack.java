// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.inventory;

import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/** An amount of one material. The stand-in keeps no enchantments and no damage. */
public class ItemStack {
    private final Material type;
    private final int amount;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    /** Null for air; otherwise a meta reporting no damage. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return (Damageable) () -> 0;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return Map.of();
    }

    /** Same item apart from the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && that.type == type && that.amount == amount;
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + amount;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + "}";
    }
}
