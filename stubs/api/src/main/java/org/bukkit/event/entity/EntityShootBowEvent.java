// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class EntityShootBowEvent extends EntityEvent implements Cancellable {
    private final ItemStack bow;
    private final float force;

    public EntityShootBowEvent(LivingEntity shooter, ItemStack bow, float force) {
        super(shooter);
        this.bow = bow;
        this.force = force;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }

    public ItemStack getBow() {
        return bow;
    }

    public float getForce() {
        return force;
    }
}
