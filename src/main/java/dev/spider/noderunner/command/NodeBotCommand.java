/*
 * Handles /nodebot for holders of noderunner.admin. onCommand picks a target bot manager from the
 * plugin's registry, then branches on the lowercased subcommand. Start, stop, restart and install
 * run on a Bukkit async task, so the caller gets a reply at once while the work continues in the
 * background; status, reload and logs answer directly. onTabComplete suggests subcommands for the
 * first argument and lowercase bot names for the second. deleteDir supports install by clearing
 * node_modules before installDeps runs.
 */
package dev.spider.noderunner.command;

import dev.spider.noderunner.NodeRunnerPlugin;
import dev.spider.noderunner.node.NodeManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class NodeBotCommand implements CommandExecutor, TabCompleter {

    /**
     * §r at the end resets formatting, so each message's own colour code after the prefix starts
     * clean.
     */
    private static final String PREFIX = "§8[§aNodeRunner§8] §r";

    private final NodeRunnerPlugin plugin;

    public NodeBotCommand(NodeRunnerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true even on refusal stops Bukkit from also printing the command's usage text.
        if (!sender.hasPermission("noderunner.admin")) {
            sender.sendMessage(PREFIX + "§cYou don't have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // The subcommand is lowercased here, and getNodeManager(name) lowercases bot names too, so
        // both parts of "/nodebot START Alpha" match.
        String sub = args[0].toLowerCase();

        // If a bot name is given as second arg, resolve it; otherwise use first bot
        NodeManager target = null;
        boolean namedBot = false;
        // "logs" resolves its own target because its args[1] may be a line count rather than a
        // name. An unknown name is refused for start, stop, restart and install; status then
        // lists every bot.
        if (args.length >= 2 && !sub.equals("logs")) {
            // The lookup also runs for reload and unknown subcommands, but neither uses the
            // target, so for them a second argument has no effect.
            target = plugin.getNodeManager(args[1]);
            if (target != null) namedBot = true;
            else if (List.of("start", "stop", "restart", "install").contains(sub)) {
                sender.sendMessage(PREFIX + "§cUnknown bot: §f" + args[1]); return true;
            }
        }
        if (target == null && !sub.equals("logs")) {
            // This can still be null when no bots are configured. Each branch that needs a bot
            // checks for that; status with namedBot false never reads target.
            target = plugin.getNodeManager(); // first bot
        }

        switch (sub) {
            case "start" -> {
                if (target == null) { sender.sendMessage(PREFIX + "§cNo bots configured."); return true; }
                var t = target;
                sender.sendMessage(PREFIX + "§7Starting bot §f" + t.getBotName() + "§7...");
                // The confirmation is sent before the task runs, so it only acknowledges the
                // request, not that the bot started.
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, t::start);
            }
            case "stop" -> {
                if (target == null) { sender.sendMessage(PREFIX + "§cNo bots configured."); return true; }
                var t = target;
                sender.sendMessage(PREFIX + "§7Stopping bot §f" + t.getBotName() + "§7...");
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, t::stop);
            }
            case "restart" -> {
                if (target == null) { sender.sendMessage(PREFIX + "§cNo bots configured."); return true; }
                var t = target;
                sender.sendMessage(PREFIX + "§7Restarting bot §f" + t.getBotName() + "§7...");
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, t::restart);
            }
            case "status" -> {
                // A matched name shows just that bot. Anything else, including an unknown name,
                // shows every manager in configuration order.
                List<NodeManager> toShow = namedBot
                        ? Collections.singletonList(target)
                        : new ArrayList<>(plugin.getAllNodeManagers().values());
                sendStatus(sender, toShow);
            }
            case "install" -> {
                if (target == null) { sender.sendMessage(PREFIX + "§cNo bots configured."); return true; }
                // The lambda below needs an effectively final variable, and target is assigned
                // more than once above.
                var t = target;
                sender.sendMessage(PREFIX + "§7Running npm install for §f" + t.getBotName() + "§7...");
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                    // getBotDir is resolved against the plugin's data folder, the same place
                    // onEnable creates the bot directory.
                    File botDir = new File(plugin.getDataFolder(), t.getBotDir());
                    File nodeModules = new File(botDir, "node_modules");
                    if (nodeModules.exists()) {
                        sender.sendMessage(PREFIX + "§eDeleting node_modules and reinstalling...");
                        deleteDir(nodeModules);
                    }
                    // installDeps reports success as a boolean, which picks one of the two replies
                    // below.
                    boolean ok = t.installDeps();
                    if (ok) {
                        sender.sendMessage(PREFIX + "§anpm install completed for §f" + t.getBotName() + "§a.");
                    } else {
                        sender.sendMessage(PREFIX + "§cnpm install failed for §f" + t.getBotName() + "§c. Check logs.");
                    }
                });
            }
            case "reload" -> {
                // Capture existing bot names before reload
                List<String> oldBots = new ArrayList<>(plugin.getAllNodeManagers().keySet());
                // Only the PluginConfig is replaced. The manager map keeps the bots built at
                // startup.
                plugin.reloadNodeConfig();
                // Compare bot names after reload
                List<String> newBots = plugin.getNodeConfig().getBots().stream()
                        .map(b -> b.name.toLowerCase())
                        .toList();
                sender.sendMessage(PREFIX + "§aConfig reloaded.");
                if (!new HashSet<>(oldBots).equals(new HashSet<>(newBots))) {
                    sender.sendMessage(PREFIX + "§e⚠ Bot list has changed. Restart the plugin to apply bot additions/removals.");
                }
                sender.sendMessage(PREFIX + "§7Note: Webhook URL and env var changes take effect immediately.");
            }
            case "logs" -> {
                // Detect if args[1] is a bot name or a line count number
                NodeManager logTarget = null;
                // Used when no count is given or when a count after a bot name cannot be parsed.
                int lines = 20;
                if (args.length >= 2) {
                    // The name is tried first, so a bot named "50" would be read as a bot rather
                    // than as a count.
                    NodeManager namedMgr = plugin.getNodeManager(args[1]);
                    if (namedMgr != null) {
                        // args[1] is the bot name; args[2] is line count if provided
                        logTarget = namedMgr;
                        if (args.length >= 3) {
                            // A bad count after a valid name is ignored without a message and
                            // leaves 20. A bad lone argument is refused below.
                            try { lines = Integer.parseInt(args[2]); } catch (NumberFormatException ignored) {}
                        }
                    } else {
                        // args[1] is probably the line count
                        try { lines = Integer.parseInt(args[1]); } catch (NumberFormatException e) {
                            // Reached only when args[1] is neither a known bot nor an integer.
                            sender.sendMessage(PREFIX + "§cUnknown bot: §f" + args[1]); return true;
                        }
                    }
                }
                if (logTarget == null) logTarget = plugin.getNodeManager();
                if (logTarget == null) { sender.sendMessage(PREFIX + "§cNo bots configured."); return true; }
                // The count is clamped to 1..100. For example, "logs 500" gives 100, and "logs 0"
                // or "logs -3" gives 1.
                lines = Math.min(lines, 100);
                lines = Math.max(lines, 1);
                List<String> logLines = logTarget.getLogManager().getRecentLines(lines);
                sender.sendMessage("§8§m                                        ");
                // The header uses the number of lines actually returned, which can be lower than
                // requested when fewer lines are buffered.
                sender.sendMessage(PREFIX + "§aLast §f" + logLines.size() + "§a lines for §f" + logTarget.getBotName());
                sender.sendMessage("§8§m                                        ");
                for (String line : logLines) {
                    String color = "§7";
                    String lower = line.toLowerCase();
                    // Tags are matched case-insensitively and checked in this order, so a line
                    // holding both [error] and [warn] is coloured red.
                    if (lower.contains("[error]") || lower.contains("[stderr]")) color = "§c";
                    else if (lower.contains("[warn]")) color = "§e";
                    else if (lower.contains("[botmgr]")) color = "§a";
                    sender.sendMessage("  " + color + line);
                }
                sender.sendMessage("§8§m                                        ");
            }
            default -> sendHelp(sender);
        }
        return true;
    }

    private void sendStatus(CommandSender sender, List<NodeManager> managers) {
        sender.sendMessage("§8§m                                        ");
        sender.sendMessage(PREFIX + "§aBots Status");
        sender.sendMessage("§8§m                                        ");
        for (var mgr : managers) {
            var state = mgr.getState();
            // Any state not listed, such as a failure state, falls to the default and is shown in
            // red.
            String color = switch (state) {
                case RUNNING    -> "§a";
                case STARTING,
                     INSTALLING -> "§e";
                case STOPPED    -> "§7";
                default         -> "§c";
            };
            // The PID part is left out unless getPid is positive.
            sender.sendMessage("  §f" + mgr.getBotName()
                    + "  " + color + state.name()
                    + "  §7Uptime: §f" + mgr.getUptimeString()
                    + (mgr.getPid() > 0 ? "  §7PID: §f" + mgr.getPid() : "")
                    + "  §7Restarts: §f" + mgr.getTotalRestarts());
        }
        if (plugin.getDashboardServer() != null) {
            // The link always names localhost with the configured port, so it is only correct for
            // someone on the same machine.
            sender.sendMessage("  §7Dashboard: §bhttp://localhost:" + plugin.getNodeConfig().getDashboardPort());
        }
        sender.sendMessage("§8§m                                        ");
    }

    private void sendHelp(CommandSender sender) {
        // With zero or one manager the shorter help is shown, without the name arguments.
        boolean multi = plugin.getAllNodeManagers().size() > 1;
        sender.sendMessage("§8§m                                        ");
        sender.sendMessage(PREFIX + "§aCommands");
        sender.sendMessage("§8§m                                        ");
        if (multi) {
            sender.sendMessage("  §a/nodebot start §8[§7name§8]   §7Start a bot (default: first)");
            sender.sendMessage("  §a/nodebot stop §8[§7name§8]    §7Stop a bot");
            sender.sendMessage("  §a/nodebot restart §8[§7name§8] §7Restart a bot");
            sender.sendMessage("  §a/nodebot status §8[§7name§8]  §7Show status (all or one)");
            sender.sendMessage("  §a/nodebot install §8[§7name§8] §7Re-run npm install");
            sender.sendMessage("  §a/nodebot logs §8[§7name§8] §8[§7lines§8] §7View recent log lines");
        } else {
            sender.sendMessage("  §a/nodebot start    §7Start the bot");
            sender.sendMessage("  §a/nodebot stop     §7Stop the bot");
            sender.sendMessage("  §a/nodebot restart  §7Restart the bot");
            sender.sendMessage("  §a/nodebot status   §7Show status");
            sender.sendMessage("  §a/nodebot install  §7Re-run npm install");
            sender.sendMessage("  §a/nodebot logs §8[§7lines§8] §7View recent log lines");
        }
        sender.sendMessage("  §a/nodebot reload   §7Reload config.yml");
        sender.sendMessage("§8§m                                        ");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without the permission nothing is suggested, matching the refusal in onCommand.
        if (!sender.hasPermission("noderunner.admin")) return Collections.emptyList();

        List<String> botNames = new ArrayList<>(plugin.getAllNodeManagers().keySet());

        if (args.length == 1) {
            String p = args[0].toLowerCase();
            List<String> subs = Arrays.asList("start", "stop", "restart", "status", "install", "reload", "logs");
            List<String> result = new ArrayList<>();
            for (String s : subs) if (s.startsWith(p)) result.add(s);
            return result;
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // Reload takes no bot name, so it gets no second-argument suggestions. For logs only
            // names are offered, not line counts.
            if (List.of("start", "stop", "restart", "status", "install", "logs").contains(sub)) {
                String p = args[1].toLowerCase();
                List<String> result = new ArrayList<>();
                // botNames holds the lowercased map keys, so comparing them against the lowercased
                // input matches prefixes regardless of case.
                for (String n : botNames) if (n.startsWith(p)) result.add(n);
                return result;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Deletes depth-first so each directory is already empty when it is removed. Individual delete
     * failures are ignored, and listFiles returning null skips the contents. A link, such as npm's
     * for a file: dependency, is removed without touching what it points to.
     */
    private void deleteDir(File dir) {
        if (!dir.exists()) return;
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) {
            if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) deleteDir(f);
            else f.delete();
        }
        dir.delete();
    }
}
