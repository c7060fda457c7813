package com.normevik;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Construye el comando de Minecraft a partir de una orden recibida del backend
 * (ServerAction), validando TODOS sus campos antes de usarlos. Una orden nunca
 * se usa tal cual.
 *
 * Principio: nunca se ejecuta un comando de un texto con formato libre. La
 * acción sale de una lista blanca, jugador y duración se validan con expresiones
 * regulares estrictas, y el motivo se limpia y se recorta.
 */
final class CommandBuilder {

    /** Acciones que el agent sabe ejecutar. */
    static final Set<String> KNOWN_ACTIONS =
            Set.of("WARN", "TEMPMUTE", "TEMPBAN", "KICK", "UNMUTE", "UNBAN");

    /**
     * The amount is 1 to 9999 with no leading zero, followed by one unit. "30d" passes; "0s",
     * "05m" and "10000s" fail.
     */
    private static final Pattern DURATION = Pattern.compile("^[1-9]\\d{0,3}[smhd]$");
    /**
     * Plain names are 1 to 16 ASCII letters, digits or underscores.
     */
    private static final Pattern NAME = Pattern.compile("^[A-Za-z0-9_]{1,16}$");
    /**
     * This matches only the three known markers; validateTemplate rejects any other.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(player|duration|reason)}");

    /** Longitud máxima del nombre de jugador, con y sin prefijo de plataforma. */
    private static final int MAX_NAME_LENGTH = 16;
    /** Longitud máxima del motivo. */
    private static final int MAX_REASON_LENGTH = 100;
    /** Último recurso si el motivo queda vacío: todo comando lleva motivo visible. */
    private static final String DEFAULT_REASON = "NormeVik";

    /** Caracteres de formato libre que se eliminan del motivo; todo lo demás se conserva. */
    private static final String REASON_DISCARD = "[^\\p{L}\\p{N} .,:()'_-]";

    /** Duración máxima local, en días, de muteos y baneos temporales. */
    record Limits(int maxMuteDays, int maxBanDays) {}

    private final Map<String, String> templates;
    private final Set<String> allowedActions;
    private final Limits limits;
    private final List<String> namePrefixes;

    CommandBuilder(
            Map<String, String> templates,
            Set<String> allowedActions,
            Limits limits,
            List<String> namePrefixes) {
        // The copies keep later changes to the passed collections out of this builder. Map.copyOf
        // and List.copyOf reject null entries.
        this.templates = Map.copyOf(templates);
        this.allowedActions = Set.copyOf(allowedActions);
        this.limits = limits;
        this.namePrefixes = List.copyOf(namePrefixes);
    }

    /**
     * Valida una plantilla de comando de enforcement.commands. Una plantilla
     * válida empieza por el nombre del comando (no por '/'), no lleva caracteres
     * de control y sólo usa los marcadores permitidos.
     */
    static void validateTemplate(String action, String template) {
        if (template == null || template.isBlank()) {
            throw new IllegalArgumentException(
                    "enforcement.commands." + action + " esta vacio");
        }
        // Empieza por el nombre del comando (letras, dígitos, ':', '_', '-') y va
        // seguido, si lleva argumentos, de un espacio.
        if (!template.matches("^[A-Za-z0-9:_-]+( .*)?$")) {
            throw new IllegalArgumentException("enforcement.commands." + action
                    + " debe empezar por el nombre del comando, sin '/' (ej: \"warn {player} {reason}\")");
        }
        // Tab, newline and DEL are rejected as well.
        if (template.chars().anyMatch(c -> c < 32 || c == 127)) {
            throw new IllegalArgumentException(
                    "enforcement.commands." + action + " contiene caracteres de control");
        }
        // Los marcadores deben ser exactamente los conocidos: cualquier otro
        // ({dur}, {motivo}...) se quedaría sin sustituir y llegaría literal a la
        // consola, así que se rechaza al validar en vez de sorprender en vivo.
        Matcher braces = Pattern.compile("\\{([^}]*)}").matcher(template);
        while (braces.find()) {
            if (!Set.of("player", "duration", "reason").contains(braces.group(1))) {
                throw new IllegalArgumentException("enforcement.commands." + action
                        + " usa un marcador desconocido: {" + braces.group(1) + "}");
            }
        }
    }

    /** Valida un prefijo de enforcement.name-prefixes: 1-3 símbolos del conjunto permitido. */
    static void validatePrefix(String prefix) {
        if (prefix == null || !prefix.matches("^[.*+!#~=%^&_]{1,3}$")) {
            throw new IllegalArgumentException(
                    "enforcement.name-prefixes: prefijo invalido \"" + prefix
                            + "\" (usa 1 a 3 de: . * + ! # ~ = % ^ & _)");
        }
    }

    /** Construye el comando final para la consola. Lanza ActionRejectedException si la orden no es válida. */
    String build(ServerAction action) {
        String type = action.action();

        // 1) Lista blanca cerrada de acciones.
        if (!allowedActions.contains(type)) {
            // The whitelist is checked before the template lookup. An action missing from it is
            // reported as not allowed even if it has a template.
            throw new ActionRejectedException("Accion no permitida en este servidor: " + type);
        }
        String template = templates.get(type);
        if (template == null) {
            throw new ActionRejectedException("No hay plantilla de comando para " + type);
        }

        // 2) El jugador entra en el comando: sólo nombres seguros.
        String player = validateName(action.username());
        // 3) Duración estricta y, para las acciones temporales, dentro del máximo local.
        String duration = validateDuration(type, action.duration());
        // 4) Motivo limpio y recortado; si queda vacío, uno genérico (ver sanitizeReason).
        String reason = sanitizeReason(action.reason());

        // Map.of refuses null values. Duration is "" for untimed actions, so a {duration} marker
        // in their template becomes empty.
        Map<String, String> values = Map.of(
                "player", player,
                "duration", duration,
                "reason", reason
        );
        // Los valores se escapan con quoteReplacement para que '$' o '\' no se
        // interpreten como referencias de grupo al sustituir.
        return PLACEHOLDER.matcher(template)
                .replaceAll(m -> Matcher.quoteReplacement(values.get(m.group(1))));
    }

    String validateName(String username) {
        // Nombre estándar o con uno de los prefijos de plataforma configurados.
        if (username == null || username.length() > MAX_NAME_LENGTH) {
            // The length limit includes the prefix. With "." as the prefix, a name keeps at most
            // 15 characters after it.
            throw new ActionRejectedException("Nombre de jugador invalido");
        }
        if (NAME.matcher(username).matches()) {
            return username;
        }
        // Prefixes are tried in configured order; the first one that leaves a valid plain name
        // accepts it.
        for (String prefix : namePrefixes) {
            if (username.startsWith(prefix) && NAME.matcher(username.substring(prefix.length())).matches()) {
                return username;
            }
        }
        throw new ActionRejectedException("Nombre de jugador invalido");
    }

    private String validateDuration(String type, String duration) {
        boolean timed = type.equals("TEMPMUTE") || type.equals("TEMPBAN");
        if (!timed) {
            // Untimed actions accept only a null or empty duration.
            if (duration != null && !duration.isEmpty()) {
                throw new ActionRejectedException("La accion " + type + " no admite duracion");
            }
            return "";
        }
        if (duration == null || !DURATION.matcher(duration).matches()) {
            throw new ActionRejectedException("Duracion invalida para " + type);
        }
        int maxDays = type.equals("TEMPMUTE") ? limits.maxMuteDays() : limits.maxBanDays();
        // The comparison uses long seconds. With maxBanDays 30 the limit is 2,592,000: "720h"
        // equals it and passes, while "31d" is 2,678,400 and fails.
        if (toSeconds(duration) > maxDays * 86_400L) {
            throw new ActionRejectedException(
                    "La duracion supera el maximo local de " + maxDays + "d para " + type);
        }
        return duration;
    }

    /** "30d" -> segundos. El formato ya viene validado (<num><s|m|h|d>). */
    private static long toSeconds(String duration) {
        // The pattern caps the amount at 9999, so parsing cannot fail and the product stays small.
        // The default branch is 'd'.
        long amount = Long.parseLong(duration.substring(0, duration.length() - 1));
        long unit = switch (duration.charAt(duration.length() - 1)) {
            case 's' -> 1L;
            case 'm' -> 60L;
            case 'h' -> 3_600L;
            default -> 86_400L;
        };
        return amount * unit;
    }

    /**
     * Limpia el motivo: elimina caracteres fuera del conjunto de texto-con-signos y
     * deja sólo tokens que NO empiecen por '-' (evita que el motivo se interprete
     * como opciones del comando). Las letras se conservan también fuera del ASCII
     * (acentos, ñ, alfabetos no latinos). Nunca queda vacío: si no sobrevive ninguna
     * palabra, usa "NormeVik".
     */
    static String sanitizeReason(String reason) {
        // Removed characters become spaces, so the words on either side of them stay separate.
        String cleaned = reason == null ? "" : reason.replaceAll(REASON_DISCARD, " ");
        // Tokens starting with '-' are dropped whole: "spam -s now" becomes "spam now".
        cleaned = Arrays.stream(cleaned.trim().split("\\s+"))
                .filter(token -> !token.isEmpty() && !token.startsWith("-"))
                .collect(Collectors.joining(" "));
        if (cleaned.length() > MAX_REASON_LENGTH) {
            // The cut can land mid-word; trim removes a trailing space left by it.
            cleaned = cleaned.substring(0, MAX_REASON_LENGTH).trim();
        }
        return cleaned.isEmpty() ? DEFAULT_REASON : cleaned;
    }
}
