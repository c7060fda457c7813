// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    int getPort();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    /** Online player with exactly this name, ignoring case; null when none. */
    Player getPlayerExact(String name);

    /** Loaded world with this name; null when none. */
    World getWorld(String name);

    /** Loaded entity with this id; null when none. */
    Entity getEntity(UUID id);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    CommandSender getConsoleSender();
}
