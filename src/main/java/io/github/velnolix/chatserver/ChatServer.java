/*
 * Bukkit plugin entry point: on enable it writes the default config if absent, reads the chat
 * port, registers the chatserver command and starts a Server, which it shuts down on disable.
 */
package io.github.velnolix.chatserver;

import io.github.velnolix.chatserver.chat.server.Server;
import io.github.velnolix.chatserver.commandexecutor.ChatServerCommand;

import org.bukkit.plugin.java.JavaPlugin;

public class ChatServer extends JavaPlugin {
    private int port;
    public Server server;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Falls back to 4713 when the config has no port key.
        port = getConfig().getInt("port", 4713);
        getCommand("chatserver").setExecutor(new ChatServerCommand(this));
        server = new Server(this, port);
    }

    @Override
    public void onDisable() {
        server.shutdown();
    }


}
