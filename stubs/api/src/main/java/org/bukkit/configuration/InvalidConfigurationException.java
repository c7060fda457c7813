// Stand-in of the host server API, written from NormeVik's calls; not the real API.
package org.bukkit.configuration;

/** The text is not a valid configuration. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
