package org.bukkit.command;

/**
 * Stand-in for the server API's command.
 */
public abstract class Command {
}
