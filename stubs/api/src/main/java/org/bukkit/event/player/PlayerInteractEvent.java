// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A click in the air or on a block. */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final EquipmentSlot hand;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock,
                               EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
    }

    public Action getAction() {
        return action;
    }

    /** Null when the hand is empty. */
    public ItemStack getItem() {
        return item;
    }

    /** Null for clicks in the air. */
    public Block getClickedBlock() {
        return clickedBlock;
    }

    /** Null for interactions without a hand. */
    public EquipmentSlot getHand() {
        return hand;
    }
}
