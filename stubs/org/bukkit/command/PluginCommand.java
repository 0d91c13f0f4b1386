// Stand-in for Bukkit's PluginCommand, not the real one: a command that plugin.yml declares.
package org.bukkit.command;

public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public void setExecutor(CommandExecutor executor)         { this.executor = executor; }
    public void setTabCompleter(TabCompleter tabCompleter)    { this.tabCompleter = tabCompleter; }
    public CommandExecutor getExecutor()                      { return executor; }
    public TabCompleter getTabCompleter()                     { return tabCompleter; }
}
