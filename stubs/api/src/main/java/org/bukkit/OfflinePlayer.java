// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
