package org.bukkit.event;

/**
 * Stand-in for the server API's marker for classes with event handlers.
 */
public interface Listener {
}
