// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    /** Where the skin image is served; null when the profile has no skin. */
    URL getSkin();
}
