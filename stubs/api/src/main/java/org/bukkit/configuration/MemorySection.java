// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

/** A section held in memory: nested sections are MemorySections, other values are kept as loaded. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String fullPath;

    /** For the root, which is a FileConfiguration. */
    protected MemorySection() {
        this.root = null;
        this.fullPath = "";
    }

    protected MemorySection(FileConfiguration root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    private FileConfiguration root() {
        return root == null ? (FileConfiguration) this : root;
    }

    /** Clears this section (for loading). */
    protected void clear() {
        values.clear();
    }

    /** Puts a loaded value, turning maps into nested sections (for loading). */
    protected void putLoaded(String key, Object value) {
        if (value instanceof Map<?, ?> map) {
            MemorySection child = new MemorySection(root(), fullPath.isEmpty() ? key : fullPath + "." + key);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                child.putLoaded(String.valueOf(entry.getKey()), entry.getValue());
            }
            values.put(key, child);
        } else {
            values.put(key, value);
        }
    }

    /** The value the loaded file holds at path, relative to this section; null when absent. */
    private Object own(String path) {
        MemorySection section = this;
        // The separator is always a dot and an empty path finds nothing here, whereas the real
        // class takes its separator from the root's options and returns the section itself for an
        // empty path.
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.values.get(parts[i]) instanceof MemorySection next)) {
                return null;
            }
            section = next;
        }
        return section.values.get(parts[parts.length - 1]);
    }

    /** The loaded value, else the defaults' value at the same full path. */
    private Object withDefaults(String path) {
        Object value = own(path);
        if (value != null) {
            return value;
        }
        FileConfiguration defaults = root().getDefaults();
        if (defaults == null || defaults == root()) {
            return null;
        }
        return ((MemorySection) defaults).own(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection child) {
                for (String nested : child.getKeys(true)) {
                    keys.add(entry.getKey() + "." + nested);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean isSet(String path) {
        return own(path) != null;
    }

    @Override
    public Object get(String path) {
        return withDefaults(path);
    }

    @Override
    public Object get(String path, Object def) {
        Object value = own(path);
        return value == null ? def : value;
    }

    @Override
    public String getString(String path) {
        Object value = withDefaults(path);
        return value == null || value instanceof ConfigurationSection ? null : value.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object value = own(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return own(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return own(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return own(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        // A loaded value that is not a boolean gives false here even when the defaults hold true,
        // whereas the real class falls back to the defaults' boolean in that case.
        return withDefaults(path) instanceof Boolean value && value;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean value ? value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (withDefaults(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean
                        || item instanceof Character) {
                    result.add(item.toString());
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = own(path);
        if (value != null) {
            return value instanceof MemorySection section ? section : null;
        }
        // The defaults' own section object is returned here, whereas the real class creates a
        // matching section in this configuration.
        return withDefaults(path) instanceof MemorySection section ? section : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{path='" + fullPath + "', keys=" + values.keySet() + "}";
    }
}
