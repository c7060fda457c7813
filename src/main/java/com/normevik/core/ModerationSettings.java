/*
 * Reads settings from normevik.properties in the given directory, creating the directory and
 * writing a file of defaults when none exists, then checks every value and builds an immutable
 * record. parse checks the endpoint URI, range-checks each integer, requires literal true or false
 * for booleans and turns the excluded server list into a set. Any invalid value throws
 * IllegalArgumentException with a Spanish message naming the key. Keys missing from an existing
 * file fall back to built-in defaults.
 */
package com.normevik.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/** Loads the proxy settings and validates their values. */
public record ModerationSettings(boolean enabled, String apiUrl, String credential,
                                 String excludedPermission, Set<String> excludedServers,
                                 boolean contextEnabled, int contextMaxMessages,
                                 long contextMaxAgeMs, int contextMaxChars,
                                 int maxRequestsPerMinute, int maxQueueSize,
                                 Duration timeout) {
    /**
     * Built-in values used both to seed a new file and as per-key fallbacks in value.
     */
    private static final Properties DEFAULTS = defaults();

    public static ModerationSettings load(Path directory) throws IOException {
        Files.createDirectories(directory);
        Path file = directory.resolve("normevik.properties");
        Properties properties = new Properties();
        // An existing file is read as it is and is not rewritten, even when keys are missing.
        if (Files.exists(file)) {
            try (InputStream input = Files.newInputStream(file)) { properties.load(input); }
        } else {
            // A missing file is filled with the defaults and written out, so the settings returned
            // this time are exactly the defaults.
            properties.putAll(DEFAULTS);
            try (OutputStream output = Files.newOutputStream(file)) {
                properties.store(output, "NormeVik proxy configuration");
            }
        }
        return parse(properties);
    }

    public static ModerationSettings parse(Properties properties) {
        String apiUrl = value(properties, "api-url");
        URI uri;
        try { uri = URI.create(apiUrl); }
        catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("api-url no es una URI valida", exception);
        }
        if (uri.getHost() == null || uri.getUserInfo() != null
                || (!"https".equalsIgnoreCase(uri.getScheme()) && !isLoopbackHttp(uri))) {
            throw new IllegalArgumentException(
                    "api-url debe usar HTTPS (HTTP solo se permite en localhost)");
        }

        // Each range is inclusive, so timeout-seconds 0 or 121 throws; the fallback applies only
        // when the key is absent.
        int timeoutSeconds = integer(properties, "timeout-seconds", 5, 1, 120);
        int maxRequests = integer(properties, "max-requests-per-minute", 80, 1, 100);
        int maxQueue = integer(properties, "max-queue-size", 500, 1, 100_000);
        int maxMessages = integer(properties, "context.max-messages", 12, 1, 30);
        int maxAgeSeconds = integer(properties, "context.max-age-seconds", 60, 10, 3600);
        int maxChars = integer(properties, "context.max-chars", 900, 100, 1000);
        // Splits on commas, strips and drops blanks, so " lobby, ,hub " yields {lobby, hub} and an
        // empty value yields an empty set.
        Set<String> excluded = Arrays.stream(value(properties, "excluded-servers").split(","))
                .map(String::strip).filter(server -> !server.isEmpty())
                .collect(Collectors.toUnmodifiableSet());
        return new ModerationSettings(bool(properties, "enabled", true), apiUrl,
                value(properties, "server-credential"), value(properties, "excluded-permission"),
                excluded, bool(properties, "context.enabled", true), maxMessages,
                maxAgeSeconds * 1000L, maxChars, maxRequests, maxQueue,
                Duration.ofSeconds(timeoutSeconds));
    }

    private static Properties defaults() {
        Properties properties = new Properties();
        properties.setProperty("enabled", "true");
        properties.setProperty("api-url", "https://api.moderation-service.example/api/sanctions/analyze");
        properties.setProperty("server-credential", "");
        properties.setProperty("excluded-permission", "sanctions.exempt");
        properties.setProperty("excluded-servers", "");
        properties.setProperty("context.enabled", "true");
        properties.setProperty("context.max-messages", "12");
        properties.setProperty("context.max-age-seconds", "60");
        properties.setProperty("context.max-chars", "900");
        properties.setProperty("max-requests-per-minute", "80");
        properties.setProperty("max-queue-size", "500");
        properties.setProperty("timeout-seconds", "5");
        return properties;
    }

    private static String value(Properties properties, String key) {
        // Falls back to DEFAULTS per key, so every key read through here needs a default entry.
        return properties.getProperty(key, DEFAULTS.getProperty(key)).strip();
    }

    private static boolean bool(Properties properties, String key, boolean fallback) {
        String value = properties.getProperty(key, Boolean.toString(fallback)).strip();
        // Only true or false in any letter case are accepted; yes or 1 throw instead of quietly
        // meaning false.
        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException(key + " debe ser true o false");
        }
        return Boolean.parseBoolean(value);
    }

    private static int integer(Properties properties, String key, int fallback,
                                 int min, int max) {
        int value;
        // Surrounding whitespace is stripped before parsing, so " 12 " reads as 12.
        try { value = Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)).strip()); }
        catch (NumberFormatException exception) {
            throw new IllegalArgumentException(key + " debe ser un numero entero", exception);
        }
        if (value < min || value > max) throw new IllegalArgumentException(key + " debe estar entre " + min + " y " + max);
        return value;
    }

    private static boolean isLoopbackHttp(URI uri) {
        if (!"http".equalsIgnoreCase(uri.getScheme())) return false;
        String host = uri.getHost();
        // Compares against these fixed host strings only; any other host returns false.
        return "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)
                || "::1".equals(host);
    }
}
