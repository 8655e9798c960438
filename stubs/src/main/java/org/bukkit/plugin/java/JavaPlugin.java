// Stand-in for Bukkit's JavaPlugin: a plug-in's data folder, config.yml, commands, server and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private ClassLoader loader;
    private File config;
    private Logger logger;
    private Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();

    public void init(Server server, ClassLoader loader, File dataFolder, String name, Map<String, Map<String, String>> commands) {
        this.server = server;
        this.loader = loader;
        this.config = new File(dataFolder, "config.yml");
        this.logger = Logger.getLogger(name);
        commands.forEach((command, entry) -> this.commands.put(command, new PluginCommand(command, entry.get("usage"))));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public void saveDefaultConfig() {
        if (config.exists()) return;
        config.getParentFile().mkdirs();
        try (InputStream in = loader.getResourceAsStream("config.yml")) {
            Files.copy(in, config.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Rereads config.yml on each call and throws if the file is missing, unlike Bukkit, which
     * caches the configuration until reloadConfig and falls back to the jar's defaults.
     */
    public FileConfiguration getConfig() {
        return new FileConfiguration(config.getPath());
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }
}
