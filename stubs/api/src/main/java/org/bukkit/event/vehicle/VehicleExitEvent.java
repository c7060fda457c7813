// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event.vehicle;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class VehicleExitEvent extends Event implements Cancellable {
    private final Vehicle vehicle;
    private final LivingEntity rider;

    public VehicleExitEvent(Vehicle vehicle, LivingEntity rider) {
        this.vehicle = vehicle;
        this.rider = rider;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public LivingEntity getExited() {
        return rider;
    }
}
