// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
