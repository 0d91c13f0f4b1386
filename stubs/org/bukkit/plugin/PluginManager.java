// Stand-in for Bukkit's plug-in manager, not the real one: it finds the plug-ins the server loaded.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public class PluginManager {

    private final Map<String, Plugin> plugins = new HashMap<>();

    /** A loaded plug-in by its plugin.yml name, or null. */
    public Plugin getPlugin(String name) { return plugins.get(name); }

    public void addPlugin(String name, Plugin plugin) { plugins.put(name, plugin); }
}
