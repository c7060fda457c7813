// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.entity;

public enum Pose {
    STANDING,
    SNEAKING
}
