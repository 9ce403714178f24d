package org.bukkit;

/**
 * Stand-in for the server API's world; the stand-in server has one, "world".
 */
public interface World {
    String getName();
}
