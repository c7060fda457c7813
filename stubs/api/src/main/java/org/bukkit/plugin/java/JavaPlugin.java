// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Base class of a plug-in's main class.
 *
 * <p>Stand-in loader contract: the server creates the main class with its no-argument
 * constructor, calls {@link #initStandIn} once, then {@link #setEnabled}(true) to enable it and
 * {@link #setEnabled}(false) to disable it.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private volatile FileConfiguration config;
    private volatile boolean enabled;

    protected JavaPlugin() {
    }

    /**
     * Stand-in loader hook, called once before enabling. The logger is named after the plug-in,
     * does not pass records to parent handlers and publishes to logHandler.
     */
    public final void initStandIn(Server server, PluginDescriptionFile description, File dataFolder,
                                  Handler logHandler) {
        if (this.server != null) {
            throw new IllegalStateException("Plug-in already initialised");
        }
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = new Logger(description.getName(), null) {
        };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(logHandler);
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), this);
            Object aliases = entry.getValue().get("aliases");
            if (aliases instanceof List<?> list) {
                command.setAliases(list.stream().map(String::valueOf).toList());
            } else if (aliases != null) {
                command.setAliases(List.of(String.valueOf(aliases)));
            }
            Object usage = entry.getValue().get("usage");
            command.setUsage(usage == null ? "" : String.valueOf(usage));
            commands.put(entry.getKey().toLowerCase(Locale.ROOT), command);
        }
    }

    /**
     * Stand-in loader hook. true: marks the plug-in enabled, then runs onEnable. false: marks it
     * disabled first (so it can no longer schedule or register), then runs onDisable. Exceptions
     * from onEnable/onDisable reach the caller.
     */
    public final void setEnabled(boolean enable) {
        if (enable == enabled) {
            return;
        }
        enabled = enable;
        if (enable) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    /** Loads config.yml on first use. */
    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Reads plugins/<name>/config.yml (empty when missing or invalid, which is logged); its
     * defaults are the config.yml inside the plug-in's jar.
     */
    public void reloadConfig() {
        YamlConfiguration loaded = new YamlConfiguration();
        if (configFile.isFile()) {
            try {
                loaded.load(configFile);
            } catch (IOException | InvalidConfigurationException e) {
                logger.log(Level.SEVERE, "Cannot load " + configFile + ": " + e.getMessage());
            }
        }
        try (InputStream stream = getResource("config.yml")) {
            if (stream != null) {
                YamlConfiguration defaults = new YamlConfiguration();
                try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                    defaults.load(reader);
                }
                loaded.setDefaults(defaults);
            }
        } catch (IOException | InvalidConfigurationException e) {
            logger.log(Level.SEVERE, "Cannot load the default config.yml: " + e.getMessage());
        }
        config = loaded;
    }

    /** Copies the jar's config.yml to the data folder when the data folder has none. */
    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }
        try (InputStream stream = getResource("config.yml")) {
            if (stream == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(stream, configFile.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + configFile + ": " + e.getMessage());
        }
    }

    /** A file inside the plug-in's jar, from its class loader; null when absent. */
    public InputStream getResource(String filename) {
        URL url = getClass().getClassLoader().getResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** The command plugin.yml declares under this name; null otherwise. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return description == null ? getClass().getName() : description.getName() + " v" + description.getVersion();
    }
}
