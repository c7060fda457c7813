// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class EntityDeathEvent extends EntityEvent {
    private final int droppedExp;

    public EntityDeathEvent(LivingEntity entity, int droppedExp) {
        super(entity);
        this.droppedExp = droppedExp;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }

    public int getDroppedExp() {
        return droppedExp;
    }
}
