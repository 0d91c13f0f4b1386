// Stand-in for Bukkit's Command, not the real one.
package org.bukkit.command;

public class Command {
}
