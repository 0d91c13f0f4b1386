// Stand-in for Bukkit's JavaPlugin, not the real one: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    public void onEnable() {}
    public void onDisable() {}

    /** Called by the server once, after the plug-in is created. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder,
                           Map<String, PluginCommand> commands) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.commands = commands;
        this.logger = Logger.getLogger(description.getName());
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    /** Copies the config.yml that the plug-in ships into its data folder when none is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() { config = FileConfiguration.load(new File(dataFolder, "config.yml")); }

    public File getDataFolder()                     { return dataFolder; }
    public Logger getLogger()                       { return logger; }
    public Server getServer()                       { return server; }
    public PluginDescriptionFile getDescription()   { return description; }
    /** The command as plugin.yml declares it, or null. */
    public PluginCommand getCommand(String name)    { return commands.get(name); }
    public boolean isEnabled()                      { return enabled; }
}
