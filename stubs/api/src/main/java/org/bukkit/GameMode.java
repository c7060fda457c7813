// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
