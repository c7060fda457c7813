/*
 * Reads the reports configuration keys with defaults, rejects out-of-range values with
 * IllegalArgumentException instead of clamping them, and builds a typed settings record. It
 * derives the draft and submission URIs from the enforcement api url: a path ending in
 * /sanctions/analyze keeps its prefix, and any other path gets a fixed default. Both derived URIs
 * always use https and the api url's host and port, dropping its query.
 */
package com.normevik;

import java.net.URI;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Resolved {@code reports:} configuration block. Parsed once; the clients and
 * the command only consume this typed snapshot.
 */
record ReportSettings(
        boolean enabled,
        URI url,
        URI submitUrl,
        boolean bedrockForm,
        String serverId,
        long cooldownMs,
        int maxEvidenceMessages,
        long evidenceMaxAgeMs,
        String exemptPermission
) {
    private static final String API_SUFFIX = "/sanctions/analyze";
    private static final String DEFAULT_PATH = "/api/reports/drafts";
    private static final String DEFAULT_SUBMIT_PATH = "/api/reports/submissions";

    /** Most evidence messages a report may carry. */
    static final int BACKEND_MAX_EVIDENCE = 20;

    static ReportSettings from(
            FileConfiguration config,
            String apiUrl,
            String exemptPermission,
            String serverId
    ) {
        // Reports stay enabled when the key is absent.
        boolean enabled = config.getBoolean("reports.enabled", true);
        int cooldownSeconds = config.getInt("reports.cooldown-seconds", 60);
        // 0 is allowed and turns the cooldown off, since ReportCooldown returns no wait and
        // records nothing when cooldownMs is 0.
        if (cooldownSeconds < 0 || cooldownSeconds > 3600) {
            throw new IllegalArgumentException("reports.cooldown-seconds debe estar entre 0 y 3600");
        }

        int maxMessages = config.getInt("reports.evidence.max-messages", 10);
        // The upper bound ties the per-player evidence count to what the backend accepts in one
        // report.
        if (maxMessages < 1 || maxMessages > BACKEND_MAX_EVIDENCE) {
            throw new IllegalArgumentException("reports.evidence.max-messages debe estar entre 1 y "
                    + BACKEND_MAX_EVIDENCE);
        }
        int maxAgeSeconds = config.getInt("reports.evidence.max-age-seconds", 600);
        if (maxAgeSeconds < 30 || maxAgeSeconds > 3600) {
            throw new IllegalArgumentException("reports.evidence.max-age-seconds debe estar entre 30 y 3600");
        }

        return new ReportSettings(
                enabled,
                url(config.getString("reports.url", ""), apiUrl),
                submitUrl(apiUrl),
                config.getBoolean("reports.bedrock-form", true),
                serverId,
                cooldownSeconds * 1000L,
                maxMessages,
                maxAgeSeconds * 1000L,
                exemptPermission == null ? "" : exemptPermission
        );
    }

    /**
     * {@code POST /reports/submissions} on the same host as {@code analyze}:
     * any prefix ahead of {@code /sanctions/analyze} is kept, otherwise the
     * path is {@code /api/reports/submissions}.
     */
    static URI submitUrl(String apiUrl) {
        URI api = URI.create(apiUrl);
        // getPath is null for opaque URIs, which then fall through to the default path.
        String path = api.getPath() == null ? "" : api.getPath();
        String base = path.endsWith(API_SUFFIX)
                ? path.substring(0, path.length() - API_SUFFIX.length())
                : null;
        String submitPath = base == null ? DEFAULT_SUBMIT_PATH : base + "/reports/submissions";
        // A port of -1 means the api url names none, so none is added and https uses its default.
        String port = api.getPort() == -1 ? "" : ":" + api.getPort();
        return URI.create("https://" + api.getHost() + port + submitPath);
    }

    static URI url(String configured, String apiUrl) {
        URI uri;
        if (configured == null || configured.isBlank()) {
            URI api = URI.create(apiUrl);
            String path = api.getPath() == null ? "" : api.getPath();
            String base = path.endsWith(API_SUFFIX)
                    ? path.substring(0, path.length() - API_SUFFIX.length())
                    : null;
            // Api-urls ending in /sanctions/analyze keep their prefix;
            // any other gets the default report path.
            String reportPath = base == null ? DEFAULT_PATH : base + "/reports/drafts";
            String port = api.getPort() == -1 ? "" : ":" + api.getPort();
            uri = URI.create("https://" + api.getHost() + port + reportPath);
        } else {
            // A configured URL is used as written after trimming, keeping its own host, port and
            // path.
            uri = URI.create(configured.trim());
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) {
            throw new IllegalArgumentException("reports.url debe ser https://host/ruta (sin usuario)");
        }
        return uri;
    }
}
