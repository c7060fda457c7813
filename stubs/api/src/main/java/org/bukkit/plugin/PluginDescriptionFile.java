// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** What plugin.yml says: name, main, version, commands, permissions with their defaults, softdepend. */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands;
    private final List<Permission> permissions;
    private final List<String> softDepend;

    /** Reads plugin.yml; IllegalArgumentException when it is not valid or lacks name or main. */
    public PluginDescriptionFile(InputStream stream) {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (YAMLException e) {
            // Bukkit throws the checked InvalidDescriptionException here instead.
            throw new IllegalArgumentException("plugin.yml is not valid YAML: " + e.getMessage(), e);
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("plugin.yml is empty or not a map");
        }
        this.name = required(map, "name");
        this.main = required(map, "main");
        // A missing version gives an empty string here, while Bukkit rejects the file.
        this.version = map.get("version") == null ? "" : String.valueOf(map.get("version"));
        Map<String, Map<String, Object>> parsedCommands = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                Map<String, Object> settings = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> values) {
                    values.forEach((key, value) -> settings.put(String.valueOf(key), value));
                }
                parsedCommands.put(String.valueOf(entry.getKey()), Collections.unmodifiableMap(settings));
            }
        }
        this.commands = Collections.unmodifiableMap(parsedCommands);
        List<Permission> parsedPermissions = new ArrayList<>();
        if (map.get("permissions") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                // Permissions without a default always get OP here; Bukkit first uses the file's
                // default-permission key.
                PermissionDefault value = PermissionDefault.OP;
                if (entry.getValue() instanceof Map<?, ?> settings && settings.get("default") != null) {
                    PermissionDefault parsed = PermissionDefault.getByName(String.valueOf(settings.get("default")));
                    if (parsed == null) {
                        throw new IllegalArgumentException("plugin.yml: permission " + entry.getKey()
                                + " has an unknown default: " + settings.get("default"));
                    }
                    value = parsed;
                }
                parsedPermissions.add(new Permission(String.valueOf(entry.getKey()), value));
            }
        }
        this.permissions = List.copyOf(parsedPermissions);
        this.softDepend = stringList(map.get("softdepend"));
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null || String.valueOf(value).isBlank()) {
            throw new IllegalArgumentException("plugin.yml lacks " + key);
        }
        // Only trims the name; Bukkit also checks its characters and turns spaces into
        // underscores.
        return String.valueOf(value).trim();
    }

    private static List<String> stringList(Object value) {
        if (value instanceof List<?> list) {
            return list.stream().filter(item -> item != null).map(String::valueOf).toList();
        }
        // A single value becomes a one-item list; Bukkit rejects a softdepend that is not a list.
        return value == null ? List.of() : List.of(String.valueOf(value));
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    /** Command name to its settings (aliases, usage, description, ...), in file order. */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }
}
