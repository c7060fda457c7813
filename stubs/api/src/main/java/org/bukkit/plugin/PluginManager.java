// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener. Throws IllegalPluginAccessException if plugin is disabled. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Registers one handler for eventClass and its subclasses. Throws IllegalPluginAccessException if plugin is disabled. */
    void registerEvent(Class<? extends Event> eventClass, Listener listener, EventPriority priority,
                       EventExecutor executor, Plugin plugin, boolean ignoreCancelled);

    /** Passes the event to every matching handler, in priority order. */
    void callEvent(Event event);

    boolean isPluginEnabled(String name);
}
