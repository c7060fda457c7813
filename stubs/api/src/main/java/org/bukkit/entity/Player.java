// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.profile.PlayerProfile;

public interface Player extends LivingEntity, OfflinePlayer, CommandSender {
    /** Null when not known. */
    InetSocketAddress getAddress();

    /** The client's language setting, e.g. es_es. */
    String getLocale();

    boolean isSprinting();

    boolean isSneaking();

    GameMode getGameMode();

    int getFoodLevel();

    float getSaturation();

    /** 0 just after an attack, 1 when fully recharged. */
    float getAttackCooldown();

    PlayerInventory getInventory();

    PlayerProfile getPlayerProfile();

    Spigot spigot();

    /** Chat-component messages. The server overrides what it supports. */
    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported by this server");
        }
    }
}
