// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Main-thread tasks run on the server thread, 20 ticks a second; asynchronous ones on a pool.
 * Every method throws IllegalPluginAccessException when the plug-in is not enabled.
 */
public interface BukkitScheduler {
    /** Runs on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
