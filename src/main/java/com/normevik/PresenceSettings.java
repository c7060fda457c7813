/*
 * Builds the presence stream settings from the profiles.* config keys and resolves the endpoint
 * URL. from reads the flags and rejects queue sizes outside 10..5000. It also passes an empty
 * exemption permission when profiles.skip-exempt is false. url uses an explicit override or
 * derives a sibling path from the API URL, and then requires https, a host and no user info.
 */
package com.normevik;

import java.net.URI;

import org.bukkit.configuration.file.FileConfiguration;

/** Config del stream de presencia. */
record PresenceSettings(
        boolean enabled,
        URI url,
        String serverId,
        boolean sendIp,
        String exemptPermission,
        int maxQueueSize) {

    private static final String API_SUFFIX = "/sanctions/analyze";
    private static final String DEFAULT_PATH = "/api/players/presence";

    static PresenceSettings from(FileConfiguration config, String apiUrl,
                                 String exemptPermission, String serverId) {
        boolean enabled = config.getBoolean("profiles.enabled", true);
        int maxQueueSize = config.getInt("profiles.max-queue-size", 200);
        // Both bounds are inclusive: 10 and 5000 pass, 9 or 5001 throw and stop loading.
        if (maxQueueSize < 10 || maxQueueSize > 5000) {
            throw new IllegalArgumentException(
                    "profiles.max-queue-size debe estar entre 10 y 5000");
        }
        // With skip-exempt off the permission becomes "", which PresenceListener reads as "no
        // exemptions".
        boolean skipExempt = config.getBoolean("profiles.skip-exempt", true);
        return new PresenceSettings(
                enabled,
                url(config.getString("profiles.url", ""), apiUrl),
                serverId,
                config.getBoolean("profiles.send-ip", true),
                skipExempt ? exemptPermission : "",
                maxQueueSize
        );
    }

    /** Sin override la URL se deriva de apiUrl (mismo host, ruta de presencia hermana). */
    static URI url(String override, String apiUrl) {
        URI uri;
        if (override != null && !override.isBlank()) {
            uri = URI.create(override.trim());
        } else {
            URI api = URI.create(apiUrl);
            String path = api.getPath() == null ? "" : api.getPath();
            String base = path.endsWith(API_SUFFIX)
                    ? path.substring(0, path.length() - API_SUFFIX.length())
                    : null;
            String presencePath = base == null ? DEFAULT_PATH : base + "/players/presence";
            String port = api.getPort() == -1 ? "" : ":" + api.getPort();
            // The derived URL is always https, keeps the port only when one is set explicitly, and
            // drops any query or fragment of apiUrl.
            uri = URI.create("https://" + api.getHost() + port + presencePath);
        }
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null
                || uri.getUserInfo() != null) {
            throw new IllegalArgumentException(
                    "profiles.url debe ser https://host/ruta (sin usuario)");
        }
        return uri;
    }
}
