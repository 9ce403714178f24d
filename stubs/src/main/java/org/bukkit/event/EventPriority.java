package org.bukkit.event;

/**
 * Stand-in for the server API's handler order: the lowest runs first.
 */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
