// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.projectiles;

/** Whatever can shoot a projectile. */
public interface ProjectileSource {
}
