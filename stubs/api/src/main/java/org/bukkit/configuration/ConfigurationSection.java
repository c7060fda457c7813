// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A section of a configuration, read by dotted paths ("a.b.c").
 *
 * <p>Reads without a default fall back to the defaults configuration when the loaded file lacks
 * the path. Reads with an explicit default return that default when the loaded file itself lacks
 * the path or holds a value of another kind.
 */
public interface ConfigurationSection {
    /** This section's own keys in file order; with deep, nested paths too. */
    Set<String> getKeys(boolean deep);

    /** True when the loaded file itself has a value at path. */
    boolean isSet(String path);

    Object get(String path);

    Object get(String path, Object def);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    /** A new mutable list, scalars turned into strings; empty when missing. */
    List<String> getStringList(String path);

    /** Null when there is no section at path. */
    ConfigurationSection getConfigurationSection(String path);
}
