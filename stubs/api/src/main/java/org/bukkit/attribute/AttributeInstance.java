// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.attribute;

import java.util.Collection;

/** One attribute of one entity: its base value, its modifiers and the value they give. */
public interface AttributeInstance {
    double getBaseValue();

    double getValue();

    Collection<AttributeModifier> getModifiers();
}
