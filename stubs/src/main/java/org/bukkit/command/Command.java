// Stand-in for Bukkit's Command: the type a command's executor is handed.
package org.bukkit.command;

public class Command {
}
