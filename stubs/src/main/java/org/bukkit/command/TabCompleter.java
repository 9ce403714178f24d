package org.bukkit.command;

import java.util.List;

/**
 * Stand-in for the server API's tab completer.
 */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
