/*
 * Handles the administrator command for a gated-join system, and every path except tab completion
 * first requires the noentrance.admin permission. The first argument decides the route: token
 * creation, a decision on a player named in the first argument (allow, ban or kick), config
 * reload, or one of three list views. Allow and ban act only on players held in the plugin's
 * pending map, which maps a UUID to a scheduled task; kick works on any name through the server's
 * name ban list and whitelist. In-game senders get list views as clickable chat components whose
 * buttons run this same command or /pardon, while the console gets plain text with commands to
 * type.
 */
package com.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class NoeCommand implements CommandExecutor, TabCompleter {

    /**
     * Owning plugin, used for token storage, the pending-player map, bans, config and logging.
     */
    private final NoEntrance plugin;
    private final LanguageManager lang;

    /**
     * Used only by tab completion, both to suggest names and to suppress action hints; onCommand
     * compares literal strings itself.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList("blacklist", "whitelist", "players", "token", "reload");
    private static final List<String> ACTIONS = Arrays.asList("allow", "ban", "kick");

    public NoeCommand(NoEntrance plugin, LanguageManager lang) {
        this.plugin = plugin;
        this.lang = lang;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A sender without the permission gets a message and true, so Bukkit prints no usage text.
        if (!sender.hasPermission("noentrance.admin")) {
            sender.sendMessage(lang.get("no-permission"));
            return true;
        }

        // Returning false with no arguments lets Bukkit show the usage registered for the command.
        if (args.length == 0) {
            return false;
        }

        // ==========================================
        // 1. Token 逻辑
        // ==========================================
        if (args[0].equalsIgnoreCase("token")) {
            // The token branch is tested before the action branch, so a second argument here is
            // always a code and never an action.
            if (args.length < 2) { sender.sendMessage(lang.get("prefix") + lang.get("token-usage")); return true; }
            String code = args[1];
            // The code must be "tk-" followed by exactly ten ASCII letters or digits, so
            // "tk-ab12CD34ef" passes and "tk-ab12" or "TK-ab12CD34ef" is refused; TokenCommand
            // checks the same pattern.
            if (!code.matches("^tk-[a-zA-Z0-9]{10}$")) { sender.sendMessage(lang.get("prefix") + lang.get("token-format-error")); return true; }
            int minutes = plugin.addToken(code);
            // addToken signals a duplicate code with -1; any other return is the lifetime in
            // minutes, which is put into %time%.
            if (minutes == -1) { sender.sendMessage(lang.get("prefix") + lang.get("token-already-exists").replace("%code%", code)); return true; }
            sender.sendMessage(lang.get("prefix") + lang.get("token-created").replace("%code%", code).replace("%time%", String.valueOf(minutes)));
            return true;
        }

        // ==========================================
        // 2. Allow / Ban / Kick 逻辑 (针对待验证或在线玩家)
        // ==========================================
        if (args.length >= 2) {
            // Lowercasing makes "ALLOW" and "allow" equal; a second word that is not allow, ban or
            // kick falls through to the subcommand handling below.
            String action = args[1].toLowerCase();

            // --- A. 处理 Allow 和 Ban (针对待验证玩家) ---
            if (action.equals("allow") || action.equals("ban")) {
                String targetName = args[0];
                // Looking up the offline player by name yields the UUID that must match the key
                // under which the player was put in the pending map.
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetName);
                UUID uuid = offlinePlayer.getUniqueId();

                // Removing and testing in one step means a repeated allow or ban for the same
                // player finds nothing and reports op-verify-fail.
                BukkitTask task = plugin.getPendingPlayers().remove(uuid);
                if (task == null) {
                    sender.sendMessage(lang.get("prefix") + lang.get("op-verify-fail"));
                    return true;
                }

                // Cancelling the removed task stops it from running later for a player who has
                // already been decided.
                task.cancel();

                if (action.equals("allow")) {
                    // 使用 Bukkit API 加入白名单
                    offlinePlayer.setWhitelisted(true);

                    sender.sendMessage(lang.get("prefix") + lang.get("op-verify-success").replace("%player%", targetName));
                } else {
                    // The ban itself is done by the plugin's banPlayer, with the kick-reason text
                    // as the reason.
                    plugin.banPlayer(targetName, lang.get("kick-reason"));
                    sender.sendMessage(lang.get("prefix") + lang.get("op-verify-deny").replace("%player%", targetName));
                }
                return true;
            }

            // --- B. 处理 Kick (针对已在白名单中的玩家) ---
            else if (action.equals("kick")) {
                // Unlike allow and ban, this branch does not consult the pending map, so it
                // applies to any name, including one that has never joined.
                String targetName = args[0];

                // ✅ 获取执行者名字
                // 如果是控制台执行，sender.getName() 返回 "CONSOLE"
                // 如果是游戏内执行，返回具体的 ID
                String adminName = sender.getName();

                // 1. 先尝试获取离线玩家实例
                OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);

                // 2. 封禁前先清除白名单
                target.setWhitelisted(false);

                // 3. 封禁玩家
                // ✅ 计算封禁过期时间 (读取配置文件中的分钟数)
                int banDuration = plugin.getConfig().getInt("ban-duration", 0);
                // addBan treats a null expiry as a permanent ban, which is the result when
                // ban-duration is missing, zero or negative.
                Date banExpires = null; // 默认 null 代表永久封禁

                if (banDuration > 0) {
                    // 计算公式：当前时间 + (分钟数 * 60秒 * 1000毫秒)
                    long millis = System.currentTimeMillis() + (long) banDuration * 60 * 1000;
                    banExpires = new Date(millis);
                }

                // ✅ 使用 addBan 执行封禁
                // 参数：目标、原因、过期时间、封禁来源(执行者名字)
                Bukkit.getBanList(BanList.Type.NAME).addBan(
                        targetName,
                        lang.get("kick-ban-reason"),
                        banExpires,
                        adminName
                );

                // 4. 踢出玩家 (如果在线)
                // Bukkit.getPlayer(String) 只能查找当前服务器内的在线玩家，不在线时返回 null
                Player onlineTarget = Bukkit.getPlayer(targetName);
                // getPlayer returns null when nobody with that name is online, in which case only
                // the ban and whitelist changes apply.
                if (onlineTarget != null && onlineTarget.isOnline()) {
                    onlineTarget.kickPlayer(lang.get("Tips-2"));
                }

                // The player's name is appended after the localized Tips-3 text instead of being
                // substituted into a placeholder.
                sender.sendMessage(lang.get("prefix") + lang.get("Tips-3") + targetName);

                // 5. 审计日志：记录操作人和被踢玩家
                plugin.getLogger().info(lang.get("prefix") + lang.get("kick-audit-log")
                        .replace("%admin%", adminName)
                        .replace("%player%", targetName)
                );

                return true;
            }
        }

        // ==========================================
        // 3. 列表与其他 (子指令处理)
        // ==========================================
        String subCommand = args[0].toLowerCase();
        // ban-duration and the token-rate-limit values are read from the config on each use, so a
        // reload changes them without any further step.
        if (subCommand.equals("reload")) {
            plugin.reloadConfig();
            plugin.getLanguageManager().loadLanguage();
            sender.sendMessage(lang.get("prefix") + lang.get("config-reloaded"));
            plugin.getLogger().info("NoEntrance configuration reloaded by " + sender.getName());
            return true;
        }
        // Only an in-game player can receive clickable components, so the same list is rendered in
        // two ways depending on the sender.
        if (sender instanceof Player player) {
            switch (subCommand) {
                case "blacklist" -> showBlacklistGUI(player);
                case "whitelist" -> showWhitelistGUI(player);
                case "players" -> showOnlineGUI(player);
                // Any unrecognised first word from a player ends here, whereas the console switch
                // below has no default and sends nothing.
                default ->
                        player.sendMessage("§cUsage: /noe <player> <allow|ban|kick> or /noe <blacklist|whitelist|players|token|reload>");
            }
        } else {
            switch (subCommand) {
                case "blacklist" -> showBlacklistConsole(sender);
                case "whitelist" -> showWhitelistConsole(sender);
                case "players" -> showOnlineConsole(sender);
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returning null hands completion to Bukkit's default, which lists online player names.
        if (!sender.hasPermission("noentrance.admin")) return null;
        // The first argument mixes matching subcommands with every online player whose name starts
        // with the typed text, ignoring case, because a pending player is also online; "re" offers
        // reload plus any player named "Rex...".
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            String prefix = args[0].toLowerCase();
            for (String sub : SUBCOMMANDS) {
                if (sub.startsWith(prefix)) completions.add(sub);
            }
            // 获取**所有**在线玩家 (因为 player 可能是 待验证玩家)
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(prefix)) completions.add(p.getName());
            }
            return completions;
        }
        if (args.length == 2) {
            String arg0 = args[0].toLowerCase();

            // 如果第一个参数是已知的子指令（如reload），就不再提示allow/ban/kick
            if (SUBCOMMANDS.contains(arg0)) {
                return null;
            }

            // 检查第一个参数是否是玩家名（这里简化处理，假设如果第一个参数存在且不是子指令，就是玩家名）
            String prefix = args[1].toLowerCase();
            List<String> completions = new ArrayList<>();
            for (String action : ACTIONS) {
                if (action.startsWith(prefix)) completions.add(action);
            }
            return completions;
        }
        return null;
    }

    // --- 辅助方法 ---
    private void showBlacklistGUI(Player player) {
        // Only the name ban list is shown, which is the list that the kick branch and banPlayer
        // write to.
        Set<BanEntry> bans = Bukkit.getBanList(BanList.Type.NAME).getBanEntries();
        player.sendMessage("§8=========================================");
        player.sendMessage(lang.get("list-header-black"));
        player.sendMessage(lang.get("list-count-black").replace("%count%", String.valueOf(bans.size())));
        int i = 1;
        for (BanEntry entry : bans) {
            String name = entry.getTarget();
            // The trailing spaces push the button away from the name on the same chat line;
            // numbering starts at 1 and follows the set's iteration order.
            TextComponent line = new TextComponent("§7" + i + ". §f" + name + "                          ");
            TextComponent btn = new TextComponent(lang.get("btn-remove"));
            // Clicking runs the server's /pardon with the listed name, so the button needs the
            // clicker to be allowed to use /pardon.
            btn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/pardon " + name));
            btn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(lang.get("btn-remove-hover"))));
            line.addExtra(btn);
            player.spigot().sendMessage(line);
            i++;
        }
        player.sendMessage("§8=========================================");
        sendNavBar(player);
        player.sendMessage("§8=========================================");
    }

    private void showWhitelistGUI(Player player) {
        Set<OfflinePlayer> whitelisted = Bukkit.getWhitelistedPlayers();
        player.sendMessage("§8=========================================");
        player.sendMessage(lang.get("list-header-white"));
        player.sendMessage(lang.get("list-count-white").replace("%count%", String.valueOf(whitelisted.size())));
        int i = 1;
        for (OfflinePlayer p : whitelisted) {
            String name = p.getName();
            // getName can be null for a whitelist entry whose name is not known, so a placeholder
            // is shown in its place.
            if (name == null) name = "Unknown";
            TextComponent line = new TextComponent("§7" + i + ". §f" + name + "                          ");
            TextComponent btn = new TextComponent(lang.get("btn-remove"));
            // Removal routes through this command's kick branch, so the player is taken off the
            // whitelist, banned by name and kicked if online.
            btn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe " + name + " kick"));
            btn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(lang.get("btn-remove-hover1"))));
            line.addExtra(btn);
            player.spigot().sendMessage(line);
            i++;
        }
        player.sendMessage("§8=========================================");
        sendNavBar(player);
        player.sendMessage("§8=========================================");
    }

    private void showOnlineGUI(Player player) {
        // The header count is read once before the loop that lists the online players.
        int count = Bukkit.getOnlinePlayers().size();
        player.sendMessage("§8=========================================");
        player.sendMessage(lang.get("list-header-online"));
        player.sendMessage(lang.get("list-count-online").replace("%count%", String.valueOf(count)));
        int i = 1;
        for (Player p : Bukkit.getOnlinePlayers()) {
            TextComponent line = new TextComponent("§7" + i + ". §f" + p.getName() + "                          ");
            TextComponent btn = new TextComponent(lang.get("btn-kick"));
            // The kick button uses the same kick branch as the whitelist remove button, so it also
            // bans by name.
            btn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe " + p.getName() + " kick"));
            btn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(lang.get("btn-kick-hover"))));
            line.addExtra(btn);
            player.spigot().sendMessage(line);
            i++;
        }
        player.sendMessage("§8=========================================");
        sendNavBar(player);
        player.sendMessage("§8=========================================");
    }

    /**
     * Builds one line of three clickable tabs joined by separators, and each tab reruns this
     * command with the matching list subcommand.
     */
    private void sendNavBar(Player player) {
        TextComponent nav = new TextComponent("");
        TextComponent bl = new TextComponent("§8[ §cBlacklist §8]");
        // The English label is the default; it is swapped for the localized -1 text only when the
        // language's nav-bar string contains the -2 text.
        if (lang.get("nav-bar").contains(lang.get("nav-bar-blacklist-2"))) {
            bl = new TextComponent(lang.get("nav-bar-blacklist-1"));
        }
        bl.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe blacklist"));
        bl.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(lang.get("nav-bar-blacklist-tips"))));

        TextComponent split = new TextComponent(" §7| ");

        TextComponent wl = new TextComponent("§8[ §aWhitelist §8]");
        if (lang.get("nav-bar").contains(lang.get("nav-bar-whitelist-2"))) {
            wl = new TextComponent(lang.get("nav-bar-whitelist-1"));
        }
        wl.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe whitelist"));
        wl.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(lang.get("nav-bar-whitelist-tips"))));

        TextComponent ol = new TextComponent("§8[ §bOnline §8]");
        if (lang.get("nav-bar").contains(lang.get("nav-bar-online-2"))) {
            ol = new TextComponent(lang.get("nav-bar-online-1"));
        }
        ol.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe players"));
        ol.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(lang.get("nav-bar-online-tips"))));


        nav.addExtra(bl);
        nav.addExtra(split);
        nav.addExtra(wl);
        nav.addExtra(split);
        nav.addExtra(ol);
        player.spigot().sendMessage(nav);
    }

    // 控制台显示逻辑
    private void showBlacklistConsole(CommandSender sender) {
        // Console counterpart of the blacklist view: the same set is listed, but each line carries
        // a /pardon command to type by hand.
        Set<BanEntry> bans = Bukkit.getBanList(BanList.Type.NAME).getBanEntries();
        sender.sendMessage("§f==================================================================================");
        sender.sendMessage(lang.get("terminal-blacklist"));
        sender.sendMessage(lang.get("terminal-blacklist-text1") + "[" + bans.size() + "]" + lang.get("terminal-blacklist-text2"));
        int i = 1;
        for (BanEntry entry : bans) {
            sender.sendMessage(i + "." + entry.getTarget() + lang.get("terminal-blacklist_or_whitelist-instruction") +
                    "/pardon " + entry.getTarget());
            i++;
        }
        sender.sendMessage("§f==================================================================================");
    }

    private void showWhitelistConsole(CommandSender sender) {
        Set<OfflinePlayer> whitelisted = Bukkit.getWhitelistedPlayers();
        sender.sendMessage("§f==================================================================================");
        sender.sendMessage(lang.get("terminal-whitelist"));
        sender.sendMessage(lang.get("terminal-whitelist-text1") + "[" + whitelisted.size() + "]" + lang.get("terminal-whitelist-text2"));
        int i = 1;
        for (OfflinePlayer p : whitelisted) {
            // The same null-name placeholder as the in-game whitelist view is used, and each line
            // suggests both a whitelist removal and a ban command.
            String name = p.getName() != null ? p.getName() : "Unknown";
            sender.sendMessage(i + "." + name + lang.get("terminal-blacklist_or_whitelist-instruction") +
                    "/whitelist remove " + name + lang.get("terminal-ban-instruction") + "/ban " + name);
            i++;
        }
        sender.sendMessage("§f==================================================================================");
    }

    private void showOnlineConsole(CommandSender sender) {
        sender.sendMessage("§f=====================================================================================");
        sender.sendMessage(lang.get("terminal-online"));
        sender.sendMessage(lang.get("terminal-online-text1") + "[" + Bukkit.getOnlinePlayers().size() + "]" + lang.get("terminal-online-text2"));
        int i = 1;
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Online players are listed with only a ban command to type, since the console has no
            // clickable kick button.
            sender.sendMessage(i + "." + p.getName() + lang.get("terminal-ban-instruction") + "/ban " + p.getName());
            i++;
        }
        sender.sendMessage("§f=====================================================================================");
    }
}
