// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.scheduler;

public interface BukkitTask {
    /** Stops the task from running again; a run already started finishes. */
    void cancel();

    boolean isCancelled();
}
