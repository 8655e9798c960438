/*
 * Handles the chatserver command for senders holding chatserver.admin, taking one argument, start
 * or stop in any case, that starts or shuts down the plugin's Server.
 */
package io.github.velnolix.chatserver.commandexecutor;

import io.github.velnolix.chatserver.ChatServer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class ChatServerCommand implements CommandExecutor {

    private ChatServer plugin;

    public ChatServerCommand(ChatServer plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false makes Bukkit show the command's usage text, which also happens when the
        // permission is missing or the argument is unknown.
        if (args.length != 1) return false;

        if (!sender.hasPermission("chatserver.admin")) return false;
        if (args[0].equalsIgnoreCase("start")) {
            // start does nothing if the server is already running, yet this confirmation is still
            // sent.
            plugin.server.start();
            sender.sendMessage("[ChatServer] started");
            return true;
        } else if (args[0].equalsIgnoreCase("stop")) {
            plugin.server.shutdown();
            sender.sendMessage("[ChatServer] stopped");
            return true;
        }

        return false;
    }
}
