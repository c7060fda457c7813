// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** The entity turns into others (e.g. a villager struck by lightning). */
public class EntityTransformEvent extends EntityEvent implements Cancellable {
    public enum TransformReason {
        LIGHTNING,
        DROWNED,
        UNKNOWN
    }

    private final List<Entity> transformed;
    private final TransformReason reason;

    public EntityTransformEvent(Entity original, List<Entity> transformed, TransformReason reason) {
        super(original);
        this.transformed = transformed;
        this.reason = reason;
    }

    public List<Entity> getTransformedEntities() {
        return transformed;
    }

    public TransformReason getTransformReason() {
        return reason;
    }
}
