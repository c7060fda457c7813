// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {
}
