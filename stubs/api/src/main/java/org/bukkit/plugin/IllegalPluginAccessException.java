// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.plugin;

/** A disabled plug-in tried to register a listener or schedule a task. */
public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
