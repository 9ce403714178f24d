package org.bukkit;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;

/**
 * Stand-in for the server API's static entry point; it answers from the running stand-in server.
 */
public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static World getWorld(String name) {
        return server.world.getName().equals(name) ? server.world : null;
    }

    public static BanList getBanList(BanList.Type type) {
        return server.bans;
    }

    public static Player getPlayer(String name) {
        // Exact names only, unlike Bukkit, which also matches prefixes.
        return server.online.get(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(server.online.values());
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.player(name);
    }

    public static Set<OfflinePlayer> getWhitelistedPlayers() {
        Set<OfflinePlayer> players = new LinkedHashSet<>();
        for (String name : server.whitelist) {
            players.add(server.player(name));
        }
        return players;
    }
}
