// Stand-in for the Minecraft server: its name from server.properties, a plug-in loaded from its plugin.yml,
// and a console that runs the plug-in's commands. Start: Server <plug-in jar>; "stop" disables it and exits.
package org.bukkit;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * A class that tests construct directly, unlike Bukkit, where Server is an interface implemented
 * by the server software.
 */
public class Server {
    private Properties properties = new Properties();

    public Server() throws IOException {
        if (new File("server.properties").exists()) {
            try (Reader in = new FileReader("server.properties")) {
                properties.load(in);
            }
        }
    }

    public String getServerName() {
        return properties.getProperty("server-name", "Stand-in Server");
    }

    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader, File pluginsFolder) throws Exception {
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, loader, new File(pluginsFolder, name), name, (Map<String, Map<String, String>>) description.get("commands"));
        return plugin;
    }

    public static void main(String[] args) throws Exception {
        URL jar = new File(args[0]).toURI().toURL();
        JavaPlugin plugin = new Server().loadPlugin(new URLClassLoader(new URL[] {jar}, Server.class.getClassLoader()), new File("plugins"));
        plugin.onEnable();
        CommandSender console = new CommandSender() {
            public void sendMessage(String message) {
                System.out.println(message);
            }

            public boolean hasPermission(String permission) {
                return true;
            }
        };
        Scanner in = new Scanner(System.in);
        String[] words;
        while (in.hasNextLine() && !(words = in.nextLine().trim().split(" +"))[0].equals("stop")) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command == null) {
                System.out.println("Unknown command");
            } else if (!command.execute(console, Arrays.copyOfRange(words, 1, words.length))) {
                System.out.println(command.getUsage());
            }
        }
        plugin.onDisable();
        System.exit(0);
    }
}
