/*
 * Lets a player who is waiting for verification submit a token through a command, and refuses
 * anyone not found in the plugin's pending map. Each attempt first passes a per-UUID
 * sliding-window rate limit, then the code format check, and only then the plugin's verifyToken.
 * On success the player's pending task is cancelled and removed, the player is whitelisted and
 * admins are notified; on failure a per-UUID counter grows until the configured maximum bans the
 * player and drops them from the pending map. Both per-player maps are cleared on success or ban,
 * and cleanupStaleRecords removes entries for UUIDs that are no longer pending.
 */
package com.example;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TokenCommand implements CommandExecutor, TabCompleter {

    private final NoEntrance plugin;
    private final LanguageManager lang;

    // 请求频率限制：记录每个玩家的请求时间戳（仅内存，重启后清空）
    private final Map<UUID, List<Long>> tokenAttempts = new ConcurrentHashMap<>();
    // 失败计数器：记录每个玩家的失败次数
    private final Map<UUID, Integer> tokenFailures = new ConcurrentHashMap<>();

    public TokenCommand(NoEntrance plugin, LanguageManager lang) {
        this.plugin = plugin;
        this.lang = lang;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(lang.get("prefix") + lang.get("token-console-only"));
            return true;
        }

        if (args.length < 1) {
            player.sendMessage(lang.get("prefix") + lang.get("token-usage-self"));
            return true;
        }

        UUID uuid = player.getUniqueId();

        // ── 检查是否处于待验证状态 ──
        if (!plugin.getPendingPlayers().containsKey(uuid)) {
            player.sendMessage(lang.get("prefix") + lang.get("token-not-pending"));
            return true;
        }

        // ── 【请求频率限制】──
        // 限流在 Token 校验之前进行
        int maxAttempts = plugin.getConfig().getInt("token-rate-limit.max-attempts", 5);
        int windowSeconds = plugin.getConfig().getInt("token-rate-limit.window-seconds", 10);

        long now = System.currentTimeMillis();
        long windowMs = windowSeconds * 1000L;

        List<Long> attempts = tokenAttempts.computeIfAbsent(uuid, k -> new ArrayList<>());

        // 【清理过期记录】并检查限流状态
        attempts.removeIf(t -> (now - t) > windowMs);

        if (attempts.size() >= maxAttempts) {
            // 触发限流，计算还需要等待的时间
            long oldestInWindow = attempts.isEmpty() ? now : attempts.get(0);
            // The wait runs until the oldest attempt leaves the window: with a 10 s window and the
            // oldest attempt 3.2 s ago, 6800 ms remain and ceil gives 7 seconds.
            int waitSeconds = (int) Math.ceil((oldestInWindow + windowMs - now) / 1000.0);
            player.sendMessage(lang.get("prefix") + lang.get("token-rate-limited").replace("%seconds%", String.valueOf(waitSeconds)));
            return true;
        }

        // 记录本次请求（无论最后是否成功）
        attempts.add(now);

        String code = args[0];

        // ── 【Token格式校验】──
        if (!code.matches("^tk-[a-zA-Z0-9]{10}$")) {
            player.sendMessage(lang.get("prefix") + lang.get("token-format-error"));
            return true;
        }

        boolean valid = plugin.verifyToken(code);

        if (valid) {
            // ✅ 验证成功
            plugin.getPendingPlayers().get(uuid).cancel();
            plugin.getPendingPlayers().remove(uuid);
            player.setWhitelisted(true);
            player.sendMessage(lang.get("prefix") + lang.get("token-verify-success"));
            plugin.notifyAdminsTokenVerified(player.getName());

            // 成功后清除该玩家的所有记录
            tokenFailures.remove(uuid);
            tokenAttempts.remove(uuid);

        } else {
            // ❌ Token 无效
            player.sendMessage(lang.get("prefix") + lang.get("token-invalid"));

            // 计数失败次数
            int failures = tokenFailures.merge(uuid, 1, Integer::sum);
            // A max-failures value of zero or less turns the automatic ban off; the default is 10.
            int maxFailures = plugin.getConfig().getInt("token-rate-limit.max-failures", 10);

            if (maxFailures > 0 && failures >= maxFailures) {
                // The ban reason is built from the prefix and the too-many-failures text and
                // passed to the plugin's banPlayer.
                plugin.banPlayer(player.getName(), lang.get("prefix") + lang.get("token-too-many-failures"));
                plugin.getPendingPlayers().get(uuid).cancel();
                plugin.getPendingPlayers().remove(uuid);

                // 封禁后清除该玩家记录
                tokenFailures.remove(uuid);
                tokenAttempts.remove(uuid);

                plugin.getLogger().warning("Player " + player.getName() + " banned due to too many token verification failures (" + failures + ")");
            }
        }
        return true;
    }

    // 清理过期记录
    public void cleanupStaleRecords() {
        // 清理待验证列表中已不存在的玩家
        tokenAttempts.keySet().removeIf(uuid -> !plugin.getPendingPlayers().containsKey(uuid));
        // Called by the owner from outside this class; entries whose UUID has left the pending
        // map, through expiry or an admin decision, would otherwise stay in memory.
        tokenFailures.keySet().removeIf(uuid -> !plugin.getPendingPlayers().containsKey(uuid));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returning null leaves completion of the token argument to Bukkit's default behaviour.
        return null;
    }
}
