// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    /** Null when nothing shot it. */
    ProjectileSource getShooter();
}
