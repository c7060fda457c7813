// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();

    Server getServer();

    Logger getLogger();

    /** plugins/<name>/ in the server folder. */
    File getDataFolder();

    FileConfiguration getConfig();

    PluginDescriptionFile getDescription();

    boolean isEnabled();
}
