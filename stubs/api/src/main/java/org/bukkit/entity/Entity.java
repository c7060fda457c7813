// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public interface Entity {
    UUID getUniqueId();

    EntityType getType();

    /** A copy: changing it does not move the entity. */
    Location getLocation();

    World getWorld();

    Vector getVelocity();

    boolean isOnGround();

    Pose getPose();

    /** False once the entity is gone (for a player: once disconnected). */
    boolean isValid();

    int getFireTicks();

    /** Null when not riding. */
    Entity getVehicle();

    List<Entity> getPassengers();

    /** Null when none. */
    String getCustomName();

    /** Other entities within the box of these half-sizes around this one. */
    List<Entity> getNearbyEntities(double x, double y, double z);
}
