// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.profile;

public interface PlayerProfile {
    PlayerTextures getTextures();
}
