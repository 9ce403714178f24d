package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the server API's task; delays and periods are in ticks, 20 a second.
 */
public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTask(JavaPlugin plugin) {
        return plugin.getServer().schedule(this, 0, 0);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, long delay) {
        return plugin.getServer().schedule(this, delay, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        return plugin.getServer().schedule(this, delay, period);
    }
}
