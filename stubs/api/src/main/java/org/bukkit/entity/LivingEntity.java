// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();

    double getAbsorptionAmount();

    int getRemainingAir();

    /** The player who last damaged this entity; null when none. */
    Player getKiller();

    Collection<PotionEffect> getActivePotionEffects();

    /** Null when the entity lacks the attribute. */
    AttributeInstance getAttribute(Attribute attribute);
}
