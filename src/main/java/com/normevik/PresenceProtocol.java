/*
 * Turns a PresenceEvent into the JSON body for the presence stream. toJson writes server_id, the
 * event type and the timestamp. It then adds either a players array for sync events or a single
 * player object for any other type. Every text field goes through clamp with its own limit, and
 * optional fields that come out empty are left out of the object.
 */
package com.normevik;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Serializa eventos del stream de presencia: identidad + IP + brand/locale.
 */
final class PresenceProtocol {

    /**
     * Character limits that clamp applies to each player field, counted in UTF-16 chars after
     * control characters are removed and whitespace is stripped.
     */
    static final int MAX_USERNAME = 16;
    static final int MAX_IP = 45;
    static final int MAX_BRAND = 64;
    static final int MAX_LOCALE = 16;
    /** Maximo de jugadores en una instantánea. */
    static final int MAX_SYNC_PLAYERS = 500;

    private PresenceProtocol() {}

    static String toJson(PresenceEvent event, String serverId) {
        JsonObject body = new JsonObject();
        body.addProperty("server_id", clamp(serverId, ServerId.MAX_LENGTH));
        body.addProperty("event", event.type());
        body.addProperty("at", event.at());
        if (PresenceEvent.SYNC.equals(event.type())) {
            JsonArray players = new JsonArray();
            for (PresenceEvent.Player player : event.players()) {
                players.add(player(player));
            }
            body.add("players", players);
        } else {
            // Events built by join and quit carry a one-element list, so only index 0 is read
            // here.
            body.add("player", player(event.players().get(0)));
        }
        return body.toString();
    }

    private static JsonObject player(PresenceEvent.Player player) {
        JsonObject obj = new JsonObject();
        obj.addProperty("uuid", player.uuid());
        // The username is always written, as "" if null or blank, unlike ip, brand and locale,
        // which go through put and may be omitted.
        obj.addProperty("username", clamp(player.username(), MAX_USERNAME));
        put(obj, "ip", player.ip(), MAX_IP);
        put(obj, "client_brand", player.clientBrand(), MAX_BRAND);
        put(obj, "locale", player.locale(), MAX_LOCALE);
        return obj;
    }

    private static void put(JsonObject obj, String key, String value, int max) {
        String clamped = clamp(value, max);
        // An empty result drops the key entirely, e.g. ip is null when sendIp is off, so the body
        // has no "ip" at all.
        if (!clamped.isEmpty()) {
            obj.addProperty(key, clamped);
        }
    }

    /** Quita caracteres de control, recorta espacios y trunca a {@code max};
     * {@code null} da "". */
    static String clamp(String value, int max) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(Math.min(value.length(), max));
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Keeps every char from 32 upward except DEL (127), so tabs and newlines are dropped
            // rather than turned into spaces.
            if (c >= 32 && c != 127) {
                sb.append(c);
            }
        }
        String cleaned = sb.toString().strip();
        // Truncation happens after stripping, so " Steve " with max 16 gives "Steve", and a
        // 20-char name keeps its first 16 chars.
        return cleaned.length() > max ? cleaned.substring(0, max) : cleaned;
    }
}
