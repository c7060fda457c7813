// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event.player;

public enum PlayerAnimationType {
    ARM_SWING,
    OFF_ARM_SWING
}
