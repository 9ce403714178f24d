package org.bukkit;

import java.util.UUID;

/**
 * Stand-in for the server API's player by name, online or not.
 */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean isWhitelisted();

    void setWhitelisted(boolean value);
}
