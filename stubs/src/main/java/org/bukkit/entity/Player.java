package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for the server API's online player.
 */
public interface Player extends CommandSender, OfflinePlayer {
    void setGameMode(GameMode mode);

    void teleport(Location location);

    void kickPlayer(String message);

    Spigot spigot();

    /** Chat components for the player. */
    interface Spigot {
        void sendMessage(BaseComponent component);
    }
}
