// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** The entity takes damage from another entity. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
