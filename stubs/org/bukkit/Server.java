// Stand-in for the Bukkit server, not the real one (no registry here serves it): it loads the
// plug-ins whose plugin.yml is on the classpath, runs their commands from the console and stops them.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Loads every plug-in on the classpath, with plugins/<name>/ under folder as its data folder, and enables it. */
    public Server(File folder) throws Exception {
        Enumeration<URL> ymls = Server.class.getClassLoader().getResources("plugin.yml");
        while (ymls.hasMoreElements()) {
            PluginDescriptionFile description = new PluginDescriptionFile(ymls.nextElement());
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
            Map<String, PluginCommand> own = new HashMap<>();
            for (String name : description.getCommands().keySet()) own.put(name, new PluginCommand());
            plugin.init(this, description, new File(folder, "plugins/" + description.getName()), own);
            commands.putAll(own);
            plugins.add(plugin);
            pluginManager.addPlugin(description.getName(), plugin);
        }
        for (JavaPlugin plugin : plugins) plugin.setEnabled(true);
    }

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }

    /** Runs a console line "<command> <args>" as sender; a line ending in TAB gets the tab completions instead. */
    public void dispatch(CommandSender sender, String line) {
        boolean tab = line.endsWith("\t");
        String[] words = (tab ? line.substring(0, line.length() - 1) : line.trim()).split(" ", -1);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) sender.sendMessage("Unknown command: " + words[0]);
        else if (tab) sender.sendMessage(String.join(" ", command.getTabCompleter().onTabComplete(sender, command, words[0], args)));
        else command.getExecutor().onCommand(sender, command, words[0], args);
    }

    /** Disables the plug-ins in the reverse order of loading. */
    public void shutdown() {
        for (int i = plugins.size() - 1; i >= 0; i--) plugins.get(i).setEnabled(false);
    }

    /** The server folder is the argument, else the working directory; the console holds every permission. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server(new File(args.length > 0 ? args[0] : "."));
        CommandSender console = new CommandSender() {
            public void sendMessage(String message) { System.out.println(message.replaceAll("§.", "")); }
            public boolean hasPermission(String permission) { return true; }
        };
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) server.dispatch(console, line);
        }
        server.shutdown();
        System.exit(0);
    }
}
