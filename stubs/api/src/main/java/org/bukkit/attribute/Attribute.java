// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.attribute;

/** Entity attributes, one constant per attribute the plug-in samples. */
public enum Attribute {
    GENERIC_ARMOR,
    GENERIC_ARMOR_TOUGHNESS,
    GENERIC_ATTACK_DAMAGE,
    GENERIC_ATTACK_KNOCKBACK,
    GENERIC_ATTACK_SPEED,
    GENERIC_ENTITY_INTERACTION_RANGE,
    GENERIC_KNOCKBACK_RESISTANCE,
    GENERIC_MOVEMENT_SPEED,
    GENERIC_SCALE,
    GENERIC_STEP_HEIGHT
}
