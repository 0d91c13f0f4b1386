// Stand-in for Bukkit's PluginDescriptionFile, not the real one: a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final Map<String, Object> yml;

    public PluginDescriptionFile(URL pluginYml) throws IOException {
        try (InputStream in = pluginYml.openStream()) {
            yml = new Yaml().load(in);
        }
    }

    /**
     * A missing key gives the text "null" here, while Bukkit rejects a plugin.yml without name,
     * main or version.
     */
    public String getName()    { return String.valueOf(yml.get("name")); }
    public String getMain()    { return String.valueOf(yml.get("main")); }
    public String getVersion() { return String.valueOf(yml.get("version")); }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getCommands() {
        return (Map<String, Object>) yml.getOrDefault("commands", Map.of());
    }
}
