/*
 * Holds non-whitelisted players until an admin decides on them or a timeout fires. On join such a
 * player gets the configured game mode and an optional teleport, then chat hints. The console and
 * eligible admins are notified, admins with clickable allow and ban buttons that run /noe. A
 * delayed task stored in pendingPlayers applies the timeout-action unless its entry is removed
 * first, by quitting or by other code through getPendingPlayers. Separately, one-time token codes
 * with expiry timestamps are kept, pruned by a repeating task and on every addToken.
 */
package com.example;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class NoEntrance extends JavaPlugin implements Listener {

    /**
     * An entry means the player is still awaiting a decision; removing it before the task fires
     * suppresses the timeout action because the task checks containsKey first.
     */
    private final Map<UUID, BukkitTask> pendingPlayers = new ConcurrentHashMap<>();
    /**
     * Token code mapped to its absolute expiry time in epoch milliseconds.
     */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /**
     * Player name mapped to the last join time in milliseconds, used to enforce notify-cooldown.
     */
    private final Map<String, Long> lastNotifyTime = new ConcurrentHashMap<>();
    private LanguageManager languageManager;
    /**
     * Null until onEnable assigns it, which is why cleanupExpiredTokens null-checks it.
     */
    private TokenCommand tokenCmd;

    public Map<UUID, BukkitTask> getPendingPlayers() {
        return pendingPlayers;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /**
     * Order matters: the config is written, reloaded and merged before LanguageManager reads
     * "language", and both commands are built after the language manager exists so they receive a
     * non-null one.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();
        reloadConfig();
        
        // Merge default config to ensure all keys exist
        mergeDefaultConfig();

        this.languageManager = new LanguageManager(this);

        getServer().getPluginManager().registerEvents(this, this);

        NoeCommand noeCmd = new NoeCommand(this, languageManager);
        PluginCommand noePluginCmd = getCommand("noe");
        // getCommand returns null when plugin.yml does not declare the command, so this logs a
        // warning instead of failing.
        if (noePluginCmd != null) {
            noePluginCmd.setExecutor(noeCmd);
            noePluginCmd.setTabCompleter(noeCmd);
        } else {
            getLogger().warning("Command 'noe' is not defined in plugin.yml!");
        }

        tokenCmd = new TokenCommand(this, languageManager);
        PluginCommand tokenPluginCmd = getCommand("token");
        if (tokenPluginCmd != null) {
            tokenPluginCmd.setExecutor(tokenCmd);
            tokenPluginCmd.setTabCompleter(tokenCmd);
        } else {
            getLogger().warning("Command 'token' is not defined in plugin.yml!");
        }
        
        // Start token cleanup task
        startTokenCleanupTask();

        getLogger().info("NoEntrance v" + getDescription().getVersion() + " Loaded. Language: " + getConfig().getString("language", "CN") + "。Change the plugin settings:/plugin/NoEntrance/config.yml");
    }

    /**
     * HIGHEST priority makes this listener run after lower-priority listeners for the same join
     * event.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        if (player.isWhitelisted()) {
            return;
        }

        // Security measures apply even when timeout is zero or negative; in that case the player
        // gets the mode and teleport but no messages, notices or timer.
        applySecurityMeasures(player);

        int timeout = getConfig().getInt("timeout", 10);
        if (timeout <= 0) {
            return;
        }

        String prefix = languageManager.get("prefix");
        player.sendMessage(prefix + languageManager.get("player-join-reminder"));
        player.sendMessage(prefix + languageManager.get("player-join-token-hint"));

        String name = player.getName();

        if (getConfig().getBoolean("notify-console", true)) {
            getLogger().info("=======================================================");
            getLogger().info(languageManager.get("console-log-request").replace("%player%", name));
            getLogger().info(languageManager.get("console-log-allow").replace("%player%", name));
            getLogger().info(languageManager.get("console-log-deny").replace("%player%", name));
            getLogger().info(languageManager.get("token-hint-console"));
            getLogger().info("=======================================================");
        }

        boolean shouldNotifyOps = getConfig().getBoolean("notify-ops", true);
        if (shouldNotifyOps) {
            // Example: with notify-cooldown 60, the same name rejoining 30 s later gives 30000 <
            // 60000, so admins are not notified. The timestamp is refreshed on every join while
            // notify-ops is on, including suppressed ones.
            int cooldown = getConfig().getInt("notify-cooldown", 0);
            if (cooldown > 0) {
                Long lastTime = lastNotifyTime.get(name);
                if (lastTime != null && System.currentTimeMillis() - lastTime < cooldown * 1000L) {
                    shouldNotifyOps = false;
                }
            }
            lastNotifyTime.put(name, System.currentTimeMillis());
        }

        if (shouldNotifyOps) {
            sendClickableMessageToOps(player.getName());
        }

        UUID uuid = player.getUniqueId();
        // Cancelling any earlier task for this UUID keeps a rejoin from leaving two timers
        // running.
        BukkitTask oldTask = pendingPlayers.get(uuid);
        if (oldTask != null) {
            oldTask.cancel();
        }

        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                // If the entry was removed meanwhile, the timeout does nothing.
                if (pendingPlayers.containsKey(uuid)) {
                    handleTimeout(player);
                    pendingPlayers.remove(uuid);
                }
            }
        }.runTaskLater(this, timeout * 20L);

        pendingPlayers.put(uuid, task);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Removing and cancelling means a player who leaves before the timeout is neither banned
        // nor whitelisted; a rejoin starts the process over.
        BukkitTask task = pendingPlayers.remove(uuid);
        if (task != null) {
            task.cancel();
        }
    }

    private void applySecurityMeasures(Player player) {
        // Uppercasing lets "survival" match the enum constant; an unknown name falls back to
        // ADVENTURE.
        String modeStr = getConfig().getString("security.game-mode", "ADVENTURE").toUpperCase();
        try {
            GameMode mode = GameMode.valueOf(modeStr);
            player.setGameMode(mode);
        } catch (IllegalArgumentException e) {
            getLogger().warning("Invalid game-mode in config: " + modeStr + ". Falling back to ADVENTURE.");
            player.setGameMode(GameMode.ADVENTURE);
        }

        if (getConfig().getBoolean("security.teleport-enabled", true)) {
            String worldName = getConfig().getString("security.location.world", "world");
            World world = Bukkit.getWorld(worldName);
            // If the named world is not loaded, the teleport is silently skipped. Missing
            // coordinate keys read as 0.0.
            if (world != null) {
                Location loc = new Location(world,
                        getConfig().getDouble("security.location.x"),
                        getConfig().getDouble("security.location.y"),
                        getConfig().getDouble("security.location.z"),
                        (float) getConfig().getDouble("security.location.yaw"),
                        (float) getConfig().getDouble("security.location.pitch")
                );
                player.teleport(loc);
            }
        }
    }

    private void sendClickableMessageToOps(String playerName) {
        // All components are built once and the same objects are sent to every recipient.
        TextComponent separator = new TextComponent("§8================================================");

        String verifyMsg = languageManager.get("verify-request").replace("%player%", playerName);
        TextComponent infoLine = new TextComponent(languageManager.get("prefix") + verifyMsg);

        TextComponent actionHint = new TextComponent(languageManager.get("action-hint"));

        TextComponent yesBtn = new TextComponent(languageManager.get("btn-allow"));
        // Clicking runs /noe as the clicking admin.
        yesBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe " + playerName + " allow"));
        yesBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(languageManager.get("btn-allow-hover"))));

        TextComponent space = new TextComponent("   §8|   ");

        TextComponent noBtn = new TextComponent(languageManager.get("btn-deny"));
        // Clicking runs /noe <name> ban as the clicking admin.
        noBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe " + playerName + " ban"));
        noBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(languageManager.get("btn-deny-hover"))));

        TextComponent buttonLine = new TextComponent("  ");
        buttonLine.addExtra(yesBtn);
        buttonLine.addExtra(space);
        buttonLine.addExtra(noBtn);

        // When enabled, only admins whose exact name appears in notify-whitelist.players receive
        // the notice; List.contains is case-sensitive.
        boolean useWhitelist = getConfig().getBoolean("notify-whitelist.enabled", false);
        List<String> whitelistPlayers = getConfig().getStringList("notify-whitelist.players");

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.isOp() || p.hasPermission("noentrance.admin")) {
                if (useWhitelist && !whitelistPlayers.contains(p.getName())) {
                    continue;
                }

                p.spigot().sendMessage(separator);
                p.spigot().sendMessage(infoLine);
                p.spigot().sendMessage(actionHint);
                p.spigot().sendMessage(buttonLine);
                p.spigot().sendMessage(separator);
            }
        }
    }

    private void handleTimeout(Player player) {
        // Any action other than BAN or WHITELIST does nothing here, so the player simply stays in
        // the restricted state after the pending entry is dropped.
        String action = getConfig().getString("timeout-action", "BAN").toUpperCase();
        String prefix = languageManager.get("prefix");

        if ("BAN".equals(action)) {
            banPlayer(player.getName(), prefix + languageManager.get("verify-timeout-ban"));
        } else if ("WHITELIST".equals(action)) {
            player.setWhitelisted(true);
            getLogger().info(prefix + languageManager.get("verify-timeout-white").replace("%player%", player.getName()));
        }
    }

    public void banPlayer(String playerName, String reason) {
        // A value of 0 or below leaves expires null, which makes the ban permanent. For example,
        // 30 gives now plus 1,800,000 ms; the long literals keep the product from overflowing int.
        int durationMinutes = getConfig().getInt("ban-duration", 0);
        Date expires = null;
        if (durationMinutes > 0) {
            expires = new Date(System.currentTimeMillis() + durationMinutes * 60L * 1000L);
        }

        Bukkit.getBanList(BanList.Type.NAME).addBan(playerName, reason, expires, "Console");

        Player onlinePlayer = Bukkit.getPlayer(playerName);
        if (onlinePlayer != null && onlinePlayer.isOnline()) {
            // runTask moves the kick onto the main server thread on the next tick.
            new BukkitRunnable() {
                @Override
                public void run() {
                    onlinePlayer.kickPlayer(reason);
                }
            }.runTask(this);
        }
    }

    private void startTokenCleanupTask() {
        int tokenExpiry = getConfig().getInt("token-expiry", 30);
        // Cleanup runs every half of the expiry time, but at least every minute. Example: an
        // expiry of 30 gives a 15-minute interval, which is 18000 ticks, and an expiry of 1 gives
        // 0, which is raised to 1. The config is read only once, at enable.
        long intervalMinutes = Math.max(1, tokenExpiry / 2);
        long intervalTicks = intervalMinutes * 60L * 20L;
        
        new BukkitRunnable() {
            @Override
            public void run() {
                cleanupExpiredTokens();
            }
        }.runTaskTimer(this, intervalTicks, intervalTicks);
    }

    /**
     * 添加令牌，返回令牌剩余有效期（分钟），如果令牌已存在返回-1
     */
    public int addToken(String code) {
        // Clean up expired tokens first
        cleanupExpiredTokens();
        
        // Only a still-valid code is rejected with -1; an expired code is overwritten with a fresh
        // expiry.
        Long existing = tokens.get(code);
        if (existing != null && existing > System.currentTimeMillis()) {
            return -1; // Token already exists and is valid
        }
        
        int expiryMinutes = getConfig().getInt("token-expiry", 30);
        // With token-expiry 30, the stored expiry is now plus 1,800,000 ms.
        long expiryTime = System.currentTimeMillis() + expiryMinutes * 60L * 1000L;
        tokens.put(code, expiryTime);
        
        return expiryMinutes;
    }

    public boolean verifyToken(String code) {
        Long expiryTime = tokens.get(code);
        if (expiryTime == null) return false;
        // A code is removed on any lookup that finds it, expired or valid, so no code can succeed
        // twice.
        if (System.currentTimeMillis() > expiryTime) {
            tokens.remove(code);
            return false;
        }
        tokens.remove(code); // Token is one-time use
        return true;
    }
    
    private void cleanupExpiredTokens() {
        long now = System.currentTimeMillis();
        // Runs both from the repeating task and at the start of addToken, and also lets tokenCmd
        // prune its own records.
        tokens.entrySet().removeIf(entry -> entry.getValue() <= now);
        if (tokenCmd != null) {
            tokenCmd.cleanupStaleRecords();
        }
    }

    /**
     * 通知管理员令牌验证成功
     */
    public void notifyAdminsTokenVerified(String playerName) {
        String msg = languageManager.get("prefix") + languageManager.get("token-verify-notify").replace("%player%", playerName);
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Uses the same op-or-permission test as the join notice but ignores notify-whitelist.
            if (p.isOp() || p.hasPermission("noentrance.admin")) {
                p.sendMessage(msg);
            }
        }
        // 同时也记录到控制台
        getLogger().info(msg);
    }

    /**
     * Adds default keys that are missing from the server's config.yml without touching existing
     * values; the steps match the language merge in LanguageManager.
     */
    private void mergeDefaultConfig() {
        try (java.io.InputStream defConfigStream = getResource("config.yml")) {
            if (defConfigStream == null) return;
            
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(new java.io.InputStreamReader(defConfigStream, java.nio.charset.StandardCharsets.UTF_8));
            FileConfiguration currentConfig = getConfig();
            
            boolean changed = false;
            for (String key : defConfig.getKeys(true)) {
                // Passing true ignores the jar defaults that getConfig attaches; without it, every
                // default key would count as present and nothing would be merged.
                if (!currentConfig.contains(key, true)) {
                    currentConfig.set(key, defConfig.get(key));
                    changed = true;
                }
            }
            
            if (changed) {
                try {
                    currentConfig.save(new java.io.File(getDataFolder(), "config.yml"));
                    getLogger().info("Config updated with new keys from this version.");
                } catch (Exception e) {
                    getLogger().warning("Failed to update config: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            getLogger().warning("Failed to read default config: " + e.getMessage());
        }
    }
}
