/*
 * Builds a plug-in from the plugin.yml on its class loader and gives it the server, logger, data
 * folder, commands and a config read lazily from that folder.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Stand-in for the server API's plug-in base class. Resources come from the plug-in's class loader,
 * and its data folder is plugins/&lt;name&gt;/ of the server's folder.
 */
public abstract class JavaPlugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private ClassLoader loader;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Builds the plug-in that the loader's plugin.yml names, with its commands. */
    @SuppressWarnings("unchecked")
    public static JavaPlugin load(Server server, ClassLoader loader) throws Exception {
        YamlConfiguration yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.getString("main")).getDeclaredConstructor().newInstance();
        String name = yml.getString("name");
        plugin.server = server;
        plugin.loader = loader;
        plugin.description = new PluginDescriptionFile(yml.getString("version"));
        plugin.dataFolder = new File(server.getWorldContainer(), "plugins/" + name);
        plugin.logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                server.getLogger().log(record.getLevel(), "[" + name + "] " + record.getMessage());
            }
        };
        for (String command : ((Map<String, Object>) yml.get("commands")).keySet()) {
            plugin.commands.put(command, new PluginCommand(yml.getString("commands." + command + ".usage")));
        }
        return plugin;
    }

    public void onEnable() {
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public InputStream getResource(String filename) {
        return loader.getResourceAsStream(filename);
    }

    /** Copies a resource of the jar into the data folder; an existing file is kept unless replace. */
    public void saveResource(String resourcePath, boolean replace) {
        File file = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("No resource " + resourcePath + " in the jar");
            }
            // An existing file with replace false is left silently here, where the server API also
            // logs a warning.
            if (replace || !file.exists()) {
                file.getParentFile().mkdirs();
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Only the data folder's file is read, with no defaults from the jar's config.yml as the
        // server API sets.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }
}
