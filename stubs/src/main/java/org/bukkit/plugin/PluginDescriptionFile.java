package org.bukkit.plugin;

/**
 * Stand-in for the server API's view of plugin.yml.
 */
public class PluginDescriptionFile {
    private final String version;

    public PluginDescriptionFile(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
