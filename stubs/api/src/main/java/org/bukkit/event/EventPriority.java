// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR; MONITOR only observes the outcome. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
