/*
 * Loads the chat messages for the language named by the "language" config value from a YAML file
 * in the plugin's data folder and returns them with color codes converted. On load, a missing file
 * is first copied out of the plugin jar. If the jar has no file for that language, the CN file is
 * used instead. Keys found in the jar's copy but not in the disk copy are then added and saved.
 * get reads from whatever config the last loadLanguage call left, so calling loadLanguage again
 * reloads the messages.
 */
package com.example;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class LanguageManager {
    private final JavaPlugin plugin;
    private YamlConfiguration langConfig;

    public LanguageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        loadLanguage();
    }

    public void loadLanguage() {
        // Lowercasing maps the config value onto the file name, so "EN" becomes lang-en.yml.
        String lang = plugin.getConfig().getString("language", "CN").toLowerCase();
        String fileName = "lang-" + lang + ".yml";
        File langFile = new File(plugin.getDataFolder(), "language/" + fileName);
        
        if (!langFile.exists()) {
            try {
                // Passing false means an existing file is never overwritten; saveResource throws
                // IllegalArgumentException when the jar has no such resource, which triggers the
                // CN fallback below.
                plugin.saveResource("language/" + fileName, false);
            } catch (IllegalArgumentException e) {
                // No bundled file for this language, so the default CN is used.
                fileName = "lang-cn.yml";
                langFile = new File(plugin.getDataFolder(), "language/" + fileName);
                if (!langFile.exists()) plugin.saveResource("language/" + fileName, false);
            }
        }
        
        langConfig = YamlConfiguration.loadConfiguration(langFile);
        
        // Auto-update language file
        try (java.io.InputStream defConfigStream = plugin.getResource("language/" + fileName)) {
            if (defConfigStream != null) {
                YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(new java.io.InputStreamReader(defConfigStream, java.nio.charset.StandardCharsets.UTF_8));
                boolean changed = false;
                // getKeys(true) walks every nested path. Only paths absent on disk are copied, so
                // a server owner's edited messages are kept.
                for (String key : defConfig.getKeys(true)) {
                    if (!langConfig.contains(key)) {
                        langConfig.set(key, defConfig.get(key));
                        changed = true;
                    }
                }
                if (changed) {
                    try {
                        langConfig.save(langFile);
                    } catch (Exception e) {
                        plugin.getLogger().warning("Failed to update language file: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to read default language file: " + e.getMessage());
        }
    }

    public String get(String key) {
        String msg = langConfig.getString(key);
        // A missing key yields a visible placeholder instead of null, so callers can concatenate
        // and call replace on the result without null checks.
        return msg == null ? "Missing key: " + key : msg.replace("&", "§");
    }
}
