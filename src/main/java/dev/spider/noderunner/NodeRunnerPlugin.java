package dev.spider.noderunner;

import dev.spider.noderunner.command.NodeBotCommand;
import dev.spider.noderunner.config.PluginConfig;
import dev.spider.noderunner.discord.WebhookManager;
import dev.spider.noderunner.node.NodeDownloader;
import dev.spider.noderunner.node.NodeManager;
import dev.spider.noderunner.web.DashboardServer;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit entry point. It keeps one NodeManager per configured bot and a shared downloader,
 * dashboard and webhook manager, all created in onEnable.
 */
public class NodeRunnerPlugin extends JavaPlugin {

    private static NodeRunnerPlugin instance;

    private PluginConfig nodeConfig;
    /**
     * Insertion order is the config order, and the no-argument getNodeManager() depends on it to
     * return the first bot. Keys are lowercased names.
     */
    private final LinkedHashMap<String, NodeManager> botManagers = new LinkedHashMap<>();
    private WebhookManager webhookManager;
    private DashboardServer dashboardServer;
    /** Shared Node.js downloader, passed to every bot manager. */
    private NodeDownloader sharedDownloader;

    @Override
    public void onEnable() {
        instance = this;

        // ---- Config ----
        saveDefaultConfig();
        nodeConfig = new PluginConfig(getConfig());

        // ---- Directories ----
        new File(getDataFolder(), "bot").mkdirs();
        new File(getDataFolder(), "logs").mkdirs();
        new File(getDataFolder(), "nodejs").mkdirs();

        // ---- Shared Node.js downloader ----
        sharedDownloader = new NodeDownloader(this);

        // ---- Bot managers (one per configured bot) ----
        for (PluginConfig.BotEntry entry : nodeConfig.getBots()) {
            NodeManager mgr = new NodeManager(this, entry.name, entry.entryFile, entry.env, sharedDownloader);
            // Lowercasing the key makes lookups case-insensitive. Two entries whose names differ
            // only by case end up in one slot. The later manager replaces the earlier one, which
            // then is never started or shut down.
            botManagers.put(entry.name.toLowerCase(), mgr);
        }

        // ---- Discord webhook manager (always, even if no webhooks configured) ----
        webhookManager = new WebhookManager(this);

        // ---- Command ----
        NodeBotCommand cmd = new NodeBotCommand(this);
        // getCommand returns null when "nodebot" is not declared in plugin.yml, so enabling would
        // then fail here.
        getCommand("nodebot").setExecutor(cmd);
        getCommand("nodebot").setTabCompleter(cmd);

        // ---- Dashboard ----
        if (nodeConfig.isDashboardEnabled()) {
            dashboardServer = new DashboardServer(this);
            dashboardServer.start();
        }

        // ---- Start all bots in background ----
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            int delay = nodeConfig.getStartupDelaySeconds();
            if (delay > 0) {
                getLogger().info("[NodeRunner] Waiting " + delay + "s before starting bots...");
                // Multiplying by 1000L keeps the product a long (3 -> 3000 ms). An interrupt cuts
                // the wait short, and the bots still start.
                try { Thread.sleep(delay * 1000L); } catch (InterruptedException ignored) {}
            }
            // Bots start one after another on this single thread, so a slow start delays the ones
            // after it.
            for (NodeManager mgr : botManagers.values()) {
                mgr.start();
            }
        });

        getLogger().info("NodeRunner v" + getDescription().getVersion() + " enabled! ("
                + botManagers.size() + " bot(s) configured)");
    }

    @Override
    public void onDisable() {
        for (NodeManager mgr : botManagers.values()) {
            mgr.shutdown();
        }
        // The dashboard is only created when it is enabled in config.
        if (dashboardServer != null) dashboardServer.stop();
        if (webhookManager  != null) webhookManager.shutdown();
        getLogger().info("NodeRunner disabled.");
    }

    /** Reloads config.yml into a fresh PluginConfig. */
    public void reloadNodeConfig() {
        reloadConfig();
        // Only nodeConfig is replaced. Existing managers keep the name, entry file and env they
        // were constructed with.
        nodeConfig = new PluginConfig(getConfig());
        // Note: botManagers is only built at startup — a full plugin restart is required
        // to add/remove bots via /nodebot reload.
    }

    // --- Getters ---

    public static NodeRunnerPlugin getInstance()             { return instance; }
    public PluginConfig getNodeConfig()                      { return nodeConfig; }
    public WebhookManager getWebhookManager()                { return webhookManager; }
    public DashboardServer getDashboardServer()              { return dashboardServer; }
    public NodeDownloader getSharedDownloader()              { return sharedDownloader; }

    /** Returns the first NodeManager, or null if no bots are configured. */
    public NodeManager getNodeManager() {
        if (botManagers.isEmpty()) return null;
        return botManagers.values().iterator().next();
    }

    /** Returns the NodeManager for the given bot name (case-insensitive). */
    public NodeManager getNodeManager(String name) {
        // name must be non-null.
        return botManagers.get(name.toLowerCase());
    }

    /** Returns all bot managers in configuration order. */
    public Map<String, NodeManager> getAllNodeManagers() {
        // Read-only view of the live map, not a snapshot.
        return Collections.unmodifiableMap(botManagers);
    }
}
