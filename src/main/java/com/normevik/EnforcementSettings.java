/*
 * Reads the enforcement section of a Bukkit configuration into an immutable record and rejects any
 * value out of range by throwing. from refuses a true dry-run key while enforcement is enabled,
 * resolves the WebSocket URI through wsUri, normalises the allowed actions and checks them against
 * CommandBuilder.KNOWN_ACTIONS, validates each command template and requires one for every allowed
 * action, then checks the numeric limits and the name prefixes. The collections in the result are
 * unmodifiable copies.
 */
package com.normevik;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Immutable configuration for the enforcement layer, validated on load.
 * Any invalid value throws IllegalArgumentException instead of
 * running with something weaker than what was asked for.
 */
record EnforcementSettings(boolean enabled,
                           String serverId,
                           URI wsUri,
                           Set<String> allowedActions,
                           Map<String, String> commands,
                           CommandBuilder.Limits limits,
                           int maxActionsPerMinute,
                           List<String> namePrefixes,
                           String exemptPermission) {

    /**
     * Path suffix of api-url that is replaced by /ws/plugin when the WebSocket path is derived.
     */
    private static final String API_SUFFIX = "/sanctions/analyze";
    private static final String DEFAULT_WS_PATH = "/api/ws/plugin";

    static EnforcementSettings from(FileConfiguration config, String apiUrl,
                                    String exemptPermission, String serverId) {
        // Defaults to true; the dry-run check below applies only while enforcement is enabled.
        boolean enabled = config.getBoolean("enforcement.enabled", true);

        if (enabled && config.isSet("enforcement.dry-run")
                && config.getBoolean("enforcement.dry-run")) {
            throw new IllegalArgumentException("enforcement.dry-run ya no existe y el servidor lo tiene en true: borra esa linea de config.yml para ejecutar las sanciones de verdad");
        }

        // The NORMEVIK variable wins, and CHATGUARDIAN is the fallback. Any value other than
        // "true", in any case, counts as false.
        boolean allowLocalLabWs = Boolean.parseBoolean(System.getenv().getOrDefault(
                "NORMEVIK_LAB_ALLOW_INSECURE_HTTP",
                System.getenv().getOrDefault("CHATGUARDIAN_LAB_ALLOW_INSECURE_HTTP", "false")));
        // An empty ws-url makes wsUri derive the address from apiUrl.
        URI wsUri = wsUri(config.getString("enforcement.ws-url", ""), apiUrl, allowLocalLabWs);

        Set<String> allowed = new LinkedHashSet<>();
        for (String raw : config.getStringList("enforcement.allowed-actions")) {
            // Trimmed and upper-cased before the lookup; repeated entries collapse in the set,
            // which keeps first-seen order.
            String name = raw.trim().toUpperCase();
            if (!CommandBuilder.KNOWN_ACTIONS.contains(name)) {
                throw new IllegalArgumentException("enforcement.allowed-actions: accion desconocida \"" + raw + "\"");
            }
            allowed.add(name);
        }

        // Unknown keys under enforcement.commands are rejected; every template
        // present is validated, and each allowed action needs one.
        ConfigurationSection section = config.getConfigurationSection("enforcement.commands");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // Keys are compared here in upper case.
                if (!CommandBuilder.KNOWN_ACTIONS.contains(key.toUpperCase())) {
                    throw new IllegalArgumentException("enforcement.commands: accion desconocida \"" + key + "\"");
                }
            }
        }
        Map<String, String> commands = new LinkedHashMap<>();
        // Iterates in sorted order and reads each template under the exact spelling used in
        // KNOWN_ACTIONS.
        for (String action : CommandBuilder.KNOWN_ACTIONS.stream().sorted().toList()) {
            String template = config.getString("enforcement.commands." + action);
            if (template != null) {
                // The template is validated as written, then stored trimmed.
                CommandBuilder.validateTemplate(action, template);
                commands.put(action, template.trim());
            }
        }
        // Runs after all templates are loaded, so a known action that is allowed but has no
        // template still fails.
        for (String action : allowed) {
            if (!commands.containsKey(action)) {
                throw new IllegalArgumentException(
                        "enforcement.allowed-actions incluye " + action
                                + " pero falta enforcement.commands." + action);
            }
        }

        int maxMuteDays = config.getInt("enforcement.max-mute-days", 30);
        int maxBanDays = config.getInt("enforcement.max-ban-days", 30);
        // Both limits default to 30 and must lie between 1 and 365, so a value of 400 is rejected.
        if (maxMuteDays < 1 || maxMuteDays > 365 || maxBanDays < 1 || maxBanDays > 365) {
            throw new IllegalArgumentException("enforcement.max-mute-days y max-ban-days deben estar entre 1 y 365");
        }

        // Defaults to 20 and must lie between 1 and 600.
        int maxActions = config.getInt("enforcement.max-actions-per-minute", 20);
        if (maxActions < 1 || maxActions > 600) {
            throw new IllegalArgumentException("enforcement.max-actions-per-minute debe estar entre 1 y 600");
        }

        List<String> prefixes = config.getStringList("enforcement.name-prefixes");
        // Every prefix must pass CommandBuilder.validatePrefix before the settings are built.
        prefixes.forEach(CommandBuilder::validatePrefix);

        return new EnforcementSettings(enabled, serverId, wsUri, Set.copyOf(allowed), Map.copyOf(commands),
                new CommandBuilder.Limits(maxMuteDays, maxBanDays),
                maxActions, List.copyOf(prefixes),
                exemptPermission == null ? "" : exemptPermission);
    }

    /**
     * Resolves the WebSocket URI: explicit ws-url if provided; if not, from
     * api-url: when its path ends in /sanctions/analyze that suffix is replaced
     * by /ws/plugin, otherwise the path is /api/ws/plugin. The scheme is wss
     * (ws only when the lab flag is set and api-url is http).
     */
    static URI wsUri(String override, String apiUrl) {
        // With the lab flag off, only wss URIs pass the check.
        return wsUri(override, apiUrl, false);
    }

    static URI wsUri(String override, String apiUrl, boolean allowLocalLabWs) {
        URI uri;
        // An explicit override is only trimmed, yet it still goes through the scheme, host and
        // user-info check below.
        if (override != null && !override.isBlank()) {
            uri = URI.create(override.trim());
        } else {
            URI api = URI.create(apiUrl);
            String path = api.getPath() == null ? "" : api.getPath();
            String base = path.endsWith(API_SUFFIX)
                    ? path.substring(0, path.length() - API_SUFFIX.length()) : null;
            String wsPath = base == null ? DEFAULT_WS_PATH : base + "/ws/plugin";
            // An explicit port on api-url, such as 8443, is kept as :8443; the query and the
            // fragment are not carried over.
            String port = api.getPort() == -1 ? "" : ":" + api.getPort();
            // ws is produced only for an http api-url with the lab flag set; an https api-url
            // always gives wss.
            String scheme = allowLocalLabWs && "http".equalsIgnoreCase(api.getScheme()) ? "ws" : "wss";
            uri = URI.create(scheme + "://" + api.getHost() + port + wsPath);
        }
        String scheme = uri.getScheme();
        boolean secure = "wss".equalsIgnoreCase(scheme);
        boolean replayLab = allowLocalLabWs && "ws".equalsIgnoreCase(scheme);
        // Rejects any scheme other than wss (or ws under the lab flag), a URI without a host and
        // one carrying user info.
        if ((!secure && !replayLab) || uri.getHost() == null || uri.getUserInfo() != null) {
            throw new IllegalArgumentException("enforcement.ws-url debe ser wss://host/ruta (ws solo en replay-lab)");
        }
        return uri;
    }
}
