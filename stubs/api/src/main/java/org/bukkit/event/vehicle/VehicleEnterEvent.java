// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class VehicleEnterEvent extends Event implements Cancellable {
    private final Vehicle vehicle;
    private final Entity rider;

    public VehicleEnterEvent(Vehicle vehicle, Entity rider) {
        this.vehicle = vehicle;
        this.rider = rider;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public Entity getEntered() {
        return rider;
    }
}
