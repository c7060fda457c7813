// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** The root section of a configuration loaded from text, with an optional defaults configuration. */
public abstract class FileConfiguration extends MemorySection {
    private FileConfiguration defaults;

    protected FileConfiguration() {
        super();
    }

    public FileConfiguration getDefaults() {
        return defaults;
    }

    /** Where reads without an explicit default look when the loaded file lacks a path. */
    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    /** Replaces the contents with the file's. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            text.append(buffer, 0, read);
        }
        loadFromString(text.toString());
    }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
