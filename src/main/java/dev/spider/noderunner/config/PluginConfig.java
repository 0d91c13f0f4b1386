/*
 * Reads every plugin setting from the Bukkit configuration it was given, on each call, with a
 * hard-coded default for each key; nothing is cached, so a getter always reflects the current
 * state of that configuration object. Getters are grouped by key prefix: general Node settings,
 * restart policy, environment variables, dashboard, Discord webhook and integrations. getBots
 * builds the list of bots to run from the "bots" list. It falls back to a single bot named
 * "default" that uses entry-file when that list is absent or yields no map entries.
 */
package dev.spider.noderunner.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

public class PluginConfig {

    /**
     * Read on every getter call; this class keeps no copies of any value.
     */
    private final FileConfiguration cfg;

    public PluginConfig(FileConfiguration cfg) {
        this.cfg = cfg;
    }

    /* ── General ── */

    public String getEntryFile() {
        return cfg.getString("entry-file", "bot/index.js");
    }

    public String getNodeExecutable() {
        // An empty default means no custom binary; NodeDownloader treats a blank value as unset
        // and resolves or downloads Node itself.
        return cfg.getString("node-executable", "");
    }

    public String getNodeVersion() {
        // An empty default leaves the version unpinned; NodeDownloader trims it and, when it is
        // empty, picks the first LTS release from the dist index instead of a major version.
        return cfg.getString("node-version", "");
    }

    public String getNodeDistUrl() {
        // index.json and the release archives are fetched from here; it ends with a slash.
        return cfg.getString("node-dist-url", "https://nodejs.org/dist/");
    }

    public boolean isAutoInstallDeps() {
        return cfg.getBoolean("auto-install-deps", true);
    }

    public int getStartupDelaySeconds() {
        return cfg.getInt("startup-delay-seconds", 0);
    }

    /* ── Restart ── */

    public boolean isAutoRestart() {
        return cfg.getBoolean("auto-restart", true);
    }

    public int getRestartDelaySeconds() {
        return cfg.getInt("restart-delay-seconds", 5);
    }

    public int getMaxRestarts() {
        return cfg.getInt("max-restarts", 5);
    }

    public int getCrashWindowSeconds() {
        return cfg.getInt("crash-window-seconds", 60);
    }

    /* ── Env ── */

    public Map<String, String> getEnvVars() {
        // Returns a new map on each call, empty when "env" is missing or is not a section; only
        // the direct children of "env" become variables, because getKeys(false) is not recursive.
        Map<String, String> env = new HashMap<>();
        if (cfg.isConfigurationSection("env")) {
            for (String key : cfg.getConfigurationSection("env").getKeys(false)) {
                env.put(key, cfg.getString("env." + key, ""));
            }
        }
        return env;
    }

    /* ── Dashboard ── */

    public boolean isDashboardEnabled() {
        return cfg.getBoolean("dashboard.enabled", true);
    }

    public int getDashboardPort() {
        return cfg.getInt("dashboard.port", 8080);
    }

    public String getDashboardBindAddress() {
        return cfg.getString("dashboard.bind-address", "127.0.0.1");
    }

    public String getDashboardPassword() {
        return cfg.getString("dashboard.password", "changeme");
    }

    public int getDashboardLogHistory() {
        return cfg.getInt("dashboard.log-history", 200);
    }

    /* ── Discord Webhook ── */

    public boolean isWebhookEnabled() {
        return cfg.getBoolean("discord.webhook.enabled", false);
    }

    public String getWebhookUrl() {
        return cfg.getString("discord.webhook.url", "");
    }

    public boolean isWebhookEventEnabled(String event) {
        // Events absent from the config count as enabled, so only an explicit false turns one off.
        return cfg.getBoolean("discord.webhook.events." + event, true);
    }

    /* ── Integrations ── */

    public boolean isTunnelMCIntegrationEnabled() {
        return cfg.getBoolean("integrations.tunnelmc-suggestion", true);
    }

    /* ── Multi-Bot ── */

    public static class BotEntry {
        public final String name;
        public final String entryFile;
        public final Map<String, String> env;

        public BotEntry(String name, String entryFile) {
            // Gives the bot an empty, mutable environment map.
            this(name, entryFile, new HashMap<>());
        }

        public BotEntry(String name, String entryFile, Map<String, String> env) {
            this.name = name;
            this.entryFile = entryFile;
            this.env = env;
        }
    }

    @SuppressWarnings("unchecked")
    public List<BotEntry> getBots() {
        List<BotEntry> bots = new ArrayList<>();
        if (cfg.isList("bots")) {
            List<?> raw = cfg.getList("bots");
            if (raw != null) {
                for (Object obj : raw) {
                    // List items that are not maps, such as a bare string, are skipped without a
                    // warning.
                    if (!(obj instanceof Map)) continue;
                    Map<String, Object> map = (Map<String, Object>) obj;
                    // A missing name or entry-file takes the default, and duplicate names are not
                    // rejected, so two entries without a name both become "bot"; a key present
                    // with a null value yields the string "null".
                    String name = String.valueOf(map.getOrDefault("name", "bot"));
                    String entry = String.valueOf(map.getOrDefault("entry-file", "bot/index.js"));
                    Map<String, String> botEnv = new HashMap<>();
                    Object envObj = map.get("env");
                    if (envObj instanceof Map) {
                        Map<String, Object> envMap = (Map<String, Object>) envObj;
                        for (Map.Entry<String, Object> e : envMap.entrySet()) {
                            // Values are stringified, so a YAML number 3000 becomes "3000".
                            botEnv.put(e.getKey(), String.valueOf(e.getValue()));
                        }
                    }
                    bots.add(new BotEntry(name, entry, botEnv));
                }
                // Returns only when at least one map entry was parsed; a list of nothing but
                // non-map items falls through to the single default bot.
                if (!bots.isEmpty()) return bots;
            }
        }
        // Fallback: single bot from entry-file
        bots.add(new BotEntry("default", getEntryFile()));
        return bots;
    }
}
