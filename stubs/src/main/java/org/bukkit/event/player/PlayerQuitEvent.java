package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Stand-in for the server API's event fired when a player leaves.
 */
public class PlayerQuitEvent {
    private final Player player;

    public PlayerQuitEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
