package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts the stand-in server in a new folder, loads the plug-in by its plugin.yml from the
 * class path and drives it with console lines and ticks, reading what the server prints.
 */
class NoEntranceTest {
    /**
     * Switches the plug-in to English; tests append their own keys after it.
     */
    private static final String EN = "language: EN\n";

    @TempDir
    File dir;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    /** Starts with these config.yml lines, or with none written when null. */
    private String start(String config) throws Exception {
        if (config != null) {
            write("config.yml", config);
        }
        // Autoflush keeps the buffer current after each line; building the server also repoints
        // the static Bukkit entry at it.
        server = new Server(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        server.load(getClass().getClassLoader());
        return printed();
    }

    private void write(String name, String text) throws Exception {
        File file = new File(dir, "plugins/NoEntrance/" + name);
        // Creates the plug-in folder first, so a file can be written before the plug-in ever
        // starts.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private String read(String name) throws Exception {
        return Files.readString(new File(dir, "plugins/NoEntrance/" + name).toPath());
    }

    private String run(String... lines) {
        for (String line : lines) {
            // No tick passes between lines, so a task one line schedules has not run when the next
            // line starts.
            server.console(line);
        }
        return printed();
    }

    private String tick(int count) {
        server.tick(count);
        return printed();
    }

    private String printed() {
        String text = out.toString(StandardCharsets.UTF_8);
        out.reset();
        return text;
    }

    @Test
    void enableWritesFilesAndSpeaksChineseByDefault() throws Exception {
        assertTrue(start(null).contains("[NoEntrance] NoEntrance v1.0 Loaded. Language: CN"));
        assertTrue(read("config.yml").contains("timeout-action: BAN"));
        assertTrue(read("language/lang-cn.yml").contains("token-invalid"));
        // Without config.yml the language is CN, so the console's refusal to use a token comes in
        // Chinese.
        assertEquals("[NoEntrance] 只有玩家可以使用令牌。\n", run("token tk-Ab3dE6gh9K"));
    }

    @Test
    void missingKeysAreMergedAndValuesKept() throws Exception {
        // This partial language file keeps its own prefix while the missing keys are merged in, as
        // the P> reply shows.
        write("language/lang-en.yml", "prefix: \"P> \"\n");
        start(EN + "timeout: 3\n");
        assertTrue(read("config.yml").contains("timeout: 3"));
        assertTrue(read("config.yml").contains("max-failures: 10"));
        assertTrue(read("language/lang-en.yml").contains("token-invalid"));
        assertEquals("P> A token is tk- followed by 10 letters or digits.\n", run("noe token nope"));
    }

    @Test
    void joinHoldsPlayerAndNotifiesAdmins() throws Exception {
        start(EN);
        // Once op and allowed, Alice rejoins as whitelisted and prints only the join line.
        run("op Alice", "join Alice", "noe Alice allow", "quit Alice");
        assertEquals("Alice joined the game\n", run("join Alice"));
        String join = run("join Bob");
        assertTrue(join.contains("[Bob] game mode ADVENTURE\n[Bob] teleported to world 0.0 64.0 0.0 0.0 0.0\n"
                + "[Bob] [NoEntrance] You are not whitelisted."));
        assertTrue(join.contains("[INFO] [NoEntrance] Player Bob is not whitelisted"));
        assertTrue(join.contains("[Alice]   [Allow]   |   [Ban] [click: /noe Bob allow] [click: /noe Bob ban]"));
        assertTrue(run("as Alice /noe Bob allow").contains("[Alice] [NoEntrance] Bob has been whitelisted."));
        // 400 ticks is well past the 201st tick, on which the timeout tests see a kick.
        assertFalse(tick(400).contains("kicked"));
    }

    @Test
    void zeroTimeoutOnlyRestrictsAndUnknownModeFallsBack() throws Exception {
        start(EN + "timeout: 0\nsecurity:\n  game-mode: flying\n");
        String join = run("join Bob");
        assertTrue(join.contains("Invalid game-mode in config: FLYING"));
        assertTrue(join.contains("[Bob] game mode ADVENTURE"));
        // With timeout 0 no notice goes out and no kick follows, yet Bob is still held in
        // ADVENTURE.
        assertFalse(join.contains("not whitelisted"));
        assertFalse(tick(400).contains("kicked"));
    }

    @Test
    void cooldownSuppressesSecondNotice() throws Exception {
        start(EN + "notify-cooldown: 60\n");
        // Bob's second join comes with no tick in between, inside the cooldown, so Alice gets
        // nothing.
        run("op Alice", "join Alice", "noe Alice allow", "join Bob", "quit Bob");
        assertFalse(run("join Bob").contains("[Alice]"));
    }

    @Test
    void notifyWhitelistWithEmptyListReachesNobody() throws Exception {
        start(EN + "notify-whitelist:\n  enabled: true\n");
        run("op Alice", "join Alice", "noe Alice allow");
        assertFalse(run("join Bob").contains("[Alice]"));
    }

    @Test
    void timeoutBansForDurationAndKicksOnNextTick() throws Exception {
        start(EN + "ban-duration: 60\n");
        run("join Bob");
        // After 200 ticks Bob is still online; the single next tick prints exactly the kick and
        // the leave line.
        assertFalse(tick(200).contains("kicked"));
        assertEquals("[Bob] kicked: [NoEntrance] You were not verified in time.\nBob left the game\n", tick(1));
        assertTrue(run("join Bob").startsWith("[Bob] join refused: [NoEntrance] You were not verified in time. (until "));
    }

    @Test
    void timeoutBanWithoutDurationIsPermanent() throws Exception {
        start(EN);
        run("join Bob");
        tick(201);
        // Without ban-duration the ban has no end date, so the refusal stops at the reason.
        assertEquals("[Bob] join refused: [NoEntrance] You were not verified in time.\n", run("join Bob"));
    }

    @Test
    void timeoutWhitelistsAndQuittingInTimeGetsNeither() throws Exception {
        start(EN + "timeout-action: whitelist\n");
        // Carl leaves before the timeout, so only Bob is whitelisted by it and Carl is held again
        // on rejoining.
        run("join Bob", "join Carl", "quit Carl");
        assertTrue(tick(201).contains("[INFO] [NoEntrance] [NoEntrance] Bob was whitelisted after the timeout."));
        assertTrue(run("noe whitelist").contains("Whitelisted players [1]:\n1.Bob  remove:"));
        assertTrue(run("join Carl").contains("[Carl] game mode"));
    }

    @Test
    void tokenIsIssuedOnceAndRedeemedOnce() throws Exception {
        start(EN);
        run("op Alice", "join Alice", "noe Alice allow", "join Bob", "join Carl");
        // The form is tk- plus 10 letters or digits: Ab3dE6gh9K has 10, while the Ab3dE6gh9 below
        // has 9 and fails.
        assertEquals("[NoEntrance] Token tk-Ab3dE6gh9K created, valid for 30 minutes.\n", run("noe token tk-Ab3dE6gh9K"));
        assertEquals("[NoEntrance] Token tk-Ab3dE6gh9K already exists and is still valid.\n", run("noe token tk-Ab3dE6gh9K"));
        assertTrue(run("noe token tk-Ab3dE6gh9").contains("A token is tk- followed by 10 letters or digits."));
        // Bob and Carl are both held, but the token serves only the first to redeem it.
        String redeem = run("as Bob token tk-Ab3dE6gh9K");
        assertTrue(redeem.contains("[Bob] [NoEntrance] Token accepted. You have been whitelisted."));
        assertTrue(redeem.contains("[Alice] [NoEntrance] Bob was verified with a token."));
        assertEquals("[Carl] [NoEntrance] That token is not valid.\n", run("as Carl token tk-Ab3dE6gh9K"));
        assertEquals("[Bob] [NoEntrance] You are not waiting for verification.\n", run("as Bob token tk-Ab3dE6gh9K"));
        assertEquals("[Carl] [NoEntrance] A token is tk- followed by 10 letters or digits.\n", run("as Carl token abc"));
        assertTrue(run("noe whitelist").contains("2.Bob  remove:"));
    }

    @Test
    void expiredTokenIsRefused() throws Exception {
        // A negative expiry makes the token already expired when it is created.
        start(EN + "token-expiry: -2\n");
        run("noe token tk-Ab3dE6gh9K", "join Bob");
        assertEquals("[Bob] [NoEntrance] That token is not valid.\n", run("as Bob token tk-Ab3dE6gh9K"));
    }

    @Test
    void tooManyFailuresBan() throws Exception {
        start(EN + "token-rate-limit:\n  max-failures: 2\n");
        // With max-failures 2 the first invalid token only counts and the second bans.
        run("join Bob", "as Bob token tk-0000000000");
        assertTrue(run("as Bob token tk-0000000000").contains("banned due to too many token verification failures (2)"));
        // The ban notice came at once; the kick comes on the next tick.
        assertEquals("[Bob] kicked: [NoEntrance] Too many invalid tokens.\nBob left the game\n", tick(1));
    }

    @Test
    void rateLimitHoldsUntilCleanupDropsRecordsOfPlayersNoLongerPending() throws Exception {
        start(EN + "token-expiry: 2\n");
        run("join Bob");
        // Five failures stay below the default max-failures of 10 seen in config.yml, so Bob is
        // limited, not banned.
        for (int i = 0; i < 5; i++) {
            run("as Bob token tk-0000000000");
        }
        assertEquals("[Bob] [NoEntrance] Too many attempts. Try again in 10 seconds.\n", run("as Bob token tk-0000000000"));
        run("quit Bob");
        // 1200 ticks is one minute at 20 ticks a second, long enough for the cleanup to drop the
        // record of Bob, who has left.
        tick(1200);
        run("join Bob");
        assertEquals("[Bob] [NoEntrance] That token is not valid.\n", run("as Bob token tk-0000000000"));
    }

    @Test
    void adminDecidesOnlyPendingPlayers() throws Exception {
        start(EN);
        run("join Bob");
        assertEquals("[NoEntrance] Bob has been banned.\n", run("noe Bob ban"));
        assertEquals("[Bob] kicked: An admin refused your entry.\nBob left the game\n", tick(1));
        // The kicked Bob is no longer pending, so allow is refused.
        assertEquals("[NoEntrance] That player is not waiting for verification.\n", run("noe Bob allow"));
        assertTrue(run("join Bob").startsWith("[Bob] join refused"));
    }

    @Test
    void kickUnwhitelistsBansAndKicks() throws Exception {
        start(EN);
        run("join Bob", "noe Bob allow");
        // Removal, ban and kick all happen within this command, with no tick needed.
        String kick = run("noe Bob kick");
        assertTrue(kick.startsWith("[Bob] kicked: You were removed from the whitelist.\nBob left the game\n"
                + "[NoEntrance] Removed from the whitelist and banned: Bob\n"));
        assertTrue(kick.contains("[INFO] [NoEntrance] [NoEntrance] CONSOLE removed Bob from the whitelist and banned them."));
        assertTrue(run("noe whitelist").contains("[0]"));
        assertTrue(run("join Bob").startsWith("[Bob] join refused: You were removed from the whitelist and banned."));
    }

    @Test
    void reloadSwitchesLanguage() throws Exception {
        start(null);
        // Only config.yml changes; the reload reads it again and writes the EN language file.
        write("config.yml", EN);
        assertTrue(run("noe reload").startsWith("[NoEntrance] Configuration and language files reloaded.\n"));
        assertTrue(read("language/lang-en.yml").contains("token-invalid"));
        // A language with no bundled file falls back to the default CN.
        write("config.yml", "language: FR\n");
        assertTrue(run("noe reload").startsWith("[NoEntrance] 配置与语言文件已重新加载。\n"));
    }

    @Test
    void listsAreClickableForPlayersAndPlainForConsole() throws Exception {
        start(null);
        run("op Alice", "join Alice", "noe Alice allow", "join Bob", "noe Bob ban");
        tick(1);
        String black = run("as Alice noe blacklist");
        assertTrue(black.contains("[Alice] 1. Bob                          [移除] [click: /pardon Bob]"));
        assertTrue(black.contains("[Alice] [ 黑名单 ] | [ 白名单 ] | [ 在线 ] [click: /noe blacklist] [click: /noe whitelist] [click: /noe players]"));
        assertTrue(run("as Alice noe players").contains("[Alice] 1. Alice                          [踢出] [click: /noe Alice kick]"));
        assertTrue(run("as Alice noe whitelist").contains("[Alice] 1. Alice                          [移除] [click: /noe Alice kick]"));
        assertTrue(run("noe blacklist").contains("封禁玩家 [1]：\n1.Bob  移除：/pardon Bob\n"));
        assertTrue(run("noe players").contains("1.Alice  封禁：/ban Alice\n"));
    }

    @Test
    void tabCompletesSubcommandsNamesThenActions() throws Exception {
        start(EN);
        run("op Alice", "join Alice", "join Bob");
        // b matches both the blacklist subcommand and Bob, whose name starts with a capital B.
        assertEquals("[Alice] tab: [blacklist, Bob]\n", run("tab Alice noe b"));
        // The quoted empty word becomes an empty last argument, the state after a player types noe
        // Bob and a space.
        assertEquals("[Alice] tab: [allow, ban, kick]\n", run("tab Alice noe Bob \"\""));
        assertEquals("[Alice] tab: null\n", run("tab Alice noe reload \"\""));
    }

    @Test
    void noeNeedsPermissionAndArguments() throws Exception {
        start(EN);
        run("join Bob");
        assertEquals("[Bob] You do not have permission to use this command.\n", run("as Bob noe reload"));
        assertEquals("/noe <player> <allow|ban|kick> | /noe <blacklist|whitelist|players|token|reload>\n", run("noe"));
    }
}
