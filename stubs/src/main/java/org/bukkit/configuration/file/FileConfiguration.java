// Stand-in for Bukkit's FileConfiguration: the values of a plug-in's config.yml.
package org.bukkit.configuration.file;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private Map<String, Object> values;

    public FileConfiguration(String path) {
        try (Reader in = new FileReader(path)) {
            values = new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getInt(String path, int def) {
        // Looks up only a top-level key, unlike Bukkit, where dots in a path select nested
        // sections.
        Object value = values == null ? null : values.get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }
}
