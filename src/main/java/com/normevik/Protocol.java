/*
 * Encodes and decodes the JSON messages of the session channel with the backend. parse turns a raw
 * message into an Incoming that holds either a ServerAction or the reason it was dropped. It
 * catches JSON and timestamp parse errors instead of letting them escape. The other static methods
 * build outgoing messages: hello, ack, live frame, live environment parts, preserve result and
 * live end. liveEnvironment splits the block list into parts of up to LIVE_ENVIRONMENT_PART_BLOCKS
 * blocks, each with its own palette, so every part can be decoded alone.
 */
package com.normevik;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.normevik.replay.ReplayBlockState;
import com.normevik.replay.ReplayEnvironmentSnapshot;
import com.normevik.replay.ReplayLiveSnapshot;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Mensajes del canal de sesion con el backend. */
final class Protocol {

    /**
     * Anchored 8-4-4-4-12 hex groups in either case; braces, missing dashes or extra text fail.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    /** Largo maximo del error en un ack. */
    private static final int MAX_ERROR_LENGTH = 300;
    /**
     * Only liveFrame uses it, to turn the snapshot's fields into a JSON tree.
     */
    private static final Gson GSON = new Gson();
    /** Bloques por parte del entorno live. */
    static final int LIVE_ENVIRONMENT_PART_BLOCKS = 2_500;

    private Protocol() {}

    /** Mensaje entrante ya parseado: o una accion valida, o el motivo de descarte. */
    record Incoming(String type, ServerAction action, String actionId, String error, JsonObject payload) {}

    /**
     * No lanza nunca: un mensaje entrante malformado no debe tumbar el canal.
     * Las acciones con {@code id} valido siempre traen {@link Incoming#actionId()},
     * incluso al descartarse.
     */
    static Incoming parse(String raw) {
        JsonObject obj;
        try {
            JsonElement root = new JsonParser().parse(raw);
            // Arrays, primitives and JSON null parse fine but are dropped here with no payload.
            if (!root.isJsonObject()) {
                return new Incoming("unknown", null, null, "no es un objeto JSON", null);
            }
            obj = root.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            return new Incoming("unknown", null, null, "JSON invalido", null);
        }

        String type = string(obj, "type");
        if (type == null) {
            // From here on the parsed object is returned as payload even when the message is
            // dropped.
            return new Incoming("unknown", null, null, "sin tipo", obj);
        }
        if (!type.equals("action")) {
            // Types other than "action" pass through with no action and no error; reading them is
            // left to the caller via the payload.
            return new Incoming(type, null, null, null, obj);
        }

        // Solo se procesan acciones cuyo id es un UUID.
        String id = string(obj, "id");
        // Without a valid id the Incoming has a null actionId, so there is nothing to put in an
        // ack.
        if (id == null || !UUID_PATTERN.matcher(id).matches()) {
            return new Incoming("action", null, null, "accion sin id valido", obj);
        }
        try {
            // A "player" value that is not an object counts as missing, and the action then ends
            // as incomplete.
            JsonObject player = obj.has("player") && obj.get("player").isJsonObject()
                    ? obj.getAsJsonObject("player") : null;
            String action = string(obj, "action");
            String uuid = player == null ? null : string(player, "uuid");
            String username = player == null ? null : string(player, "username");
            String reason = string(obj, "reason");
            String expires = string(obj, "expires_at");
            // Duration is the only optional field and may reach ServerAction as null.
            if (action == null || uuid == null || username == null
                    || reason == null || expires == null) {
                return new Incoming("action", null, id, "accion incompleta", obj);
            }
            return new Incoming("action", new ServerAction(
                    id,
                    action,
                    uuid,
                    username,
                    string(obj, "duration"),
                    reason,
                    Instant.parse(expires)  // ISO-8601
            ), id, null, obj);
        } catch (DateTimeParseException e) {
            // The id is kept so the rejected action can still be matched to its ack.
            return new Incoming("action", null, id, "expires_at invalido", obj);
        }
    }

    /**
     * Only JSON string values count: a missing key, JSON null, a number such as 5, a boolean, an
     * object or an array all give null.
     */
    private static String string(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()
                ? el.getAsString() : null;
    }

    static String hello(String serverId, String pluginVersion) {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", "hello");
        obj.addProperty("server_id", serverId);
        obj.addProperty("plugin_version", pluginVersion);
        return obj.toString();
    }

    static String ack(String id, boolean ok, String error) {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", "ack");
        obj.addProperty("id", id);
        obj.addProperty("ok", ok);
        if (error != null && !error.isBlank()) {
            // Blank errors are omitted, and long ones are cut to the first 300 UTF-16 chars.
            obj.addProperty("error", error.length() > MAX_ERROR_LENGTH
                    ? error.substring(0, MAX_ERROR_LENGTH) : error);
        }
        return obj.toString();
    }

    static String liveFrame(String requestId, ReplayLiveSnapshot snapshot) {
        // The snapshot's own fields go in first, so the protocol keys added next replace any field
        // with the same name.
        JsonObject obj = GSON.toJsonTree(snapshot).getAsJsonObject();
        obj.addProperty("type", "live_frame");
        obj.addProperty("request_id", requestId);
        obj.addProperty("captured_at", snapshot.capturedAtEpochMs());
        obj.addProperty("target_uuid", snapshot.targetUuid().toString());
        obj.addProperty("target_name", snapshot.targetName());
        return obj.toString();
    }

    static List<String> liveEnvironment(String requestId, ReplayEnvironmentSnapshot environment) {
        List<ReplayBlockState> blocks = environment.blocks();
        // Ceiling division with a floor of 1. For example, 5001 blocks give (5001 + 2499) / 2500 =
        // 3 parts, and 0 blocks still give one message with an empty palette and block list.
        int parts = Math.max(1, (blocks.size() + LIVE_ENVIRONMENT_PART_BLOCKS - 1)
                / LIVE_ENVIRONMENT_PART_BLOCKS);
        List<String> messages = new ArrayList<>(parts);
        for (int part = 0; part < parts; part++) {
            // The palette is rebuilt for each part, so palette indices only have meaning within
            // their own message.
            Map<String, Integer> paletteIndex = new HashMap<>();
            JsonArray palette = new JsonArray();
            JsonArray packed = new JsonArray();
            int from = part * LIVE_ENVIRONMENT_PART_BLOCKS;
            int to = Math.min(blocks.size(), from + LIVE_ENVIRONMENT_PART_BLOCKS);
            for (ReplayBlockState block : blocks.subList(from, to)) {
                // Blocks with the same material, data and biome share one palette entry; the first
                // one seen gets the next index.
                String key = block.material() + "\n" + block.blockData() + "\n" + block.biome();
                Integer index = paletteIndex.get(key);
                if (index == null) {
                    index = palette.size();
                    paletteIndex.put(key, index);
                    JsonArray entry = new JsonArray();
                    entry.add(block.material());
                    entry.add(block.blockData());
                    entry.add(block.biome());
                    palette.add(entry);
                }
                // Each block adds four consecutive ints: dx, dy, dz from the center and the
                // palette index. For example, a block at 105,64,98 with center 100,64,100 adds
                // 5,0,-2,index.
                packed.add(block.x() - environment.centerX());
                packed.add(block.y() - environment.centerY());
                packed.add(block.z() - environment.centerZ());
                packed.add(index.intValue());
            }
            JsonObject obj = new JsonObject();
            obj.addProperty("type", "live_environment");
            obj.addProperty("request_id", requestId);
            obj.addProperty("captured_at", environment.capturedAtEpochMs());
            // part is zero-based and parts is the same in every message, so the receiver knows
            // when it has all of them.
            obj.addProperty("part", part);
            obj.addProperty("parts", parts);
            obj.addProperty("world", environment.world());
            obj.addProperty("center_x", environment.centerX());
            obj.addProperty("center_y", environment.centerY());
            obj.addProperty("center_z", environment.centerZ());
            obj.addProperty("horizontal_radius", environment.horizontalRadius());
            obj.addProperty("vertical_radius", environment.verticalRadius());
            obj.addProperty("complete", environment.complete());
            obj.add("palette", palette);
            obj.add("blocks", packed);
            messages.add(obj.toString());
        }
        // The returned list of messages cannot be modified.
        return List.copyOf(messages);
    }

    static String livePreserveResult(String requestId, boolean ok) {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", "live_preserve_result");
        obj.addProperty("request_id", requestId);
        obj.addProperty("ok", ok);
        return obj.toString();
    }

    static String liveEnded(String requestId, String reason) {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", "live_ended");
        obj.addProperty("request_id", requestId);
        obj.addProperty("reason", reason);
        return obj.toString();
    }
}
