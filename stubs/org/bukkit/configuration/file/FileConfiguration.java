// Stand-in for Bukkit's FileConfiguration, not the real one: a YAML file read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {

    private FileConfiguration(Map<?, ?> values) {
        super(values);
    }

    /** Reads the file; a missing or empty file gives an empty configuration. */
    public static FileConfiguration load(File file) {
        if (!file.exists()) return new FileConfiguration(Map.of());
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            Map<?, ?> values = new Yaml().load(in);
            return new FileConfiguration(values != null ? values : Map.of());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
