/*
 * Unlike the server API, where Server is an interface, this class also serves as the plug-in
 * manager and scheduler, and its console takes scripted lines (join, quit, op, as, tab) that stand
 * for players joining, leaving and typing.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stand-in for the server that hosts the plug-in. It loads the jars in plugins/ of its folder by
 * their plugin.yml, keeps players, ops, the whitelist and name bans in memory, runs tasks at 20
 * ticks a second and takes console lines between ticks. It prints the log and what each player
 * sees or undergoes, marked with the player's name.
 */
public class Server implements PluginManager {
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    final World world = () -> "world";
    final BanList bans = new BanList();
    final Map<String, Player> online = new LinkedHashMap<>();
    final Set<String> whitelist = new LinkedHashSet<>();
    private final Set<String> ops = new HashSet<>();
    private final File folder;
    private final PrintStream out;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private final Logger logger = new Logger("Server", null) {
        @Override
        public void log(LogRecord record) {
            out.println("[" + record.getLevel() + "] " + plain(record.getMessage()));
        }
    };

    private final CommandSender console = new CommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        public boolean isOp() {
            return true;
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public void sendMessage(String message) {
            out.println(plain(message));
        }
    };

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.server = this;
    }

    /** Starts in the current folder with the jars in plugins/ and reads the console from standard input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        server.run(System.in);
    }

    public File getWorldContainer() {
        return folder;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return this;
    }

    /** Loads and enables the plug-in whose plugin.yml the loader holds. */
    public void load(ClassLoader loader) throws Exception {
        JavaPlugin plugin = JavaPlugin.load(this, loader);
        plugins.add(plugin);
        plugin.onEnable();
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null) {
                handlers.add(new Handler(handler.priority(), listener, method));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    private void fire(Object event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // A failing handler stops the event and the remaining handlers here, whereas
                    // the server API logs the error and goes on to the next handler.
                    throw new IllegalStateException("Event handler failed: " + handler.method(), e);
                }
            }
        }
    }

    /** Runs the task after delay ticks (at least one), then every period ticks when period is above 0. */
    public BukkitTask schedule(Runnable task, long delay, long period) {
        Task scheduled = new Task(task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** Runs the given number of ticks at once. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            for (Task task : List.copyOf(tasks)) {
                if (!task.cancelled && task.due <= currentTick) {
                    task.due += task.period;
                    task.cancelled = task.period <= 0;
                    task.run.run();
                }
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    /** Ticks 20 times a second and runs console lines between ticks, until stop or the end of input. */
    public void run(InputStream in) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader console = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = console.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                out.println("Console closed: " + e.getMessage());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            try {
                long wait = next - System.nanoTime();
                if (wait <= 0) {
                    tick(1);
                    next += 50_000_000L;
                    continue;
                }
                String line = lines.poll(wait, TimeUnit.NANOSECONDS);
                if ("stop".equals(line)) {
                    return;
                }
                if (line != null) {
                    console(line);
                }
            } catch (RuntimeException e) {
                e.printStackTrace(out);
            }
        }
    }

    /** Runs one console line, as listed in the README. */
    public void console(String line) {
        List<String> words = new ArrayList<>();
        Matcher matcher = WORD.matcher(line);
        while (matcher.find()) {
            words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        if (words.isEmpty()) {
            return;
        }
        switch (words.get(0)) {
            case "join" -> join(words.get(1));
            case "quit" -> quit(online(words.get(1)));
            case "op" -> ops.add(words.get(1));
            case "as" -> dispatch(online(words.get(1)), words.subList(2, words.size()), false);
            case "tab" -> dispatch(online(words.get(1)), words.subList(2, words.size()), true);
            default -> dispatch(console, words, false);
        }
    }

    private Player online(String name) {
        Player player = online.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void dispatch(CommandSender sender, List<String> words, boolean tab) {
        String label = words.get(0).replaceFirst("^/", "");
        String[] args = words.subList(1, words.size()).toArray(new String[0]);
        PluginCommand command = plugins.stream().map(plugin -> plugin.getCommand(label))
                .filter(found -> found != null).findFirst().orElse(null);
        if (command == null) {
            sender.sendMessage("Unknown command: " + label);
        } else if (tab) {
            sender.sendMessage("tab: " + command.tabComplete(sender, label, args));
        } else {
            command.execute(sender, label, args);
        }
    }

    /** A ban in force refuses the join with its reason. */
    private void join(String name) {
        // Only the name ban list is checked and no login event fires, whereas the server API fires
        // PlayerLoginEvent with a banned result that plug-ins can change.
        for (BanEntry ban : bans.getBanEntries()) {
            if (ban.target.equals(name)) {
                out.println("[" + name + "] join refused: " + plain(ban.reason) + (ban.expires == null ? "" : " (until " + ban.expires + ")"));
                return;
            }
        }
        Player player = new ServerPlayer(name);
        online.put(name, player);
        out.println(name + " joined the game");
        fire(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        if (!online.remove(player.getName(), player)) {
            return;
        }
        out.println(player.getName() + " left the game");
        fire(new PlayerQuitEvent(player));
    }

    /** The online player of that name, or one that stands for the name. */
    OfflinePlayer player(String name) {
        Player player = online.get(name);
        return player != null ? player : new ServerPlayer(name);
    }

    private static String plain(String text) {
        return text.replaceAll("§.", "");
    }

    /** A component's text, followed by the command of each button in it. */
    private static String text(BaseComponent component) {
        StringBuilder clicks = new StringBuilder();
        addClicks(clicks, component);
        return component.toPlainText() + clicks;
    }

    private static void addClicks(StringBuilder clicks, BaseComponent component) {
        if (component.getClickEvent() != null) {
            clicks.append(" [click: ").append(component.getClickEvent().getValue()).append("]");
        }
        if (component.getExtra() != null) {
            component.getExtra().forEach(extra -> addClicks(clicks, extra));
        }
    }

    private record Handler(EventPriority priority, Listener listener, Method method) {
    }

    private static final class Task implements BukkitTask {
        private final Runnable run;
        private final long period;
        private long due;
        private boolean cancelled;

        Task(Runnable run, long due, long period) {
            this.run = run;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /** A player by name with an offline-mode UUID; ops hold every permission, others none. */
    private final class ServerPlayer implements Player {
        private final String name;

        ServerPlayer(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        public boolean isOnline() {
            return online.get(name) == this;
        }

        public boolean isWhitelisted() {
            return whitelist.contains(name);
        }

        public void setWhitelisted(boolean value) {
            if (value) {
                whitelist.add(name);
            } else {
                whitelist.remove(name);
            }
        }

        public boolean isOp() {
            return ops.contains(name);
        }

        public boolean hasPermission(String permission) {
            // Every permission follows op status here, whereas the server API starts from the
            // default each permission declares, such as true for all players.
            return isOp();
        }

        public void sendMessage(String message) {
            show(message);
        }

        public Spigot spigot() {
            return component -> show(text(component));
        }

        public void setGameMode(GameMode mode) {
            show("game mode " + mode);
        }

        public void teleport(Location location) {
            show("teleported to " + location);
        }

        public void kickPlayer(String message) {
            // The kick is immediate here, whereas the server API first fires PlayerKickEvent,
            // which a plug-in can cancel.
            show("kicked: " + message);
            quit(this);
        }

        private void show(String text) {
            out.println("[" + name + "] " + plain(text));
        }
    }
}
