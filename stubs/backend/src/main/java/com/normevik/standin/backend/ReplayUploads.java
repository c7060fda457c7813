// Stand-in moderation backend for running NormeVik on this machine: resumable replay uploads kept
// in memory per idempotency_key; a completed upload is checked and written to <dir>/replays/.
package com.normevik.standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.normevik.standin.backend.HttpsRoutes.Reply;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Each entry point is synchronized on this object, which guards both maps and lastId across
 * handler threads. Uploads exist only in memory, so a restart loses those not yet completed.
 */
final class ReplayUploads {
    /**
     * Only lowercase hex is accepted; the same hash in uppercase gets a 400.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    private static final class Upload {
        final String id;
        final String key;
        final long size;
        final String sha256;
        /**
         * Sorted by part number, so complete joins the parts in ascending order. Sending the same
         * number again replaces the earlier bytes.
         */
        final TreeMap<Integer, byte[]> parts = new TreeMap<>();
        /**
         * -1 while pending. After complete it holds the number of parts joined, and parts is
         * emptied.
         */
        int joinedParts = -1; // >= 0 once READY

        Upload(String id, String key, long size, String sha256) {
            this.id = id;
            this.key = key;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    private final Path replays;
    private final int chunkBytes;
    private final Consumer<String> print;
    /**
     * byKey and byId point at the same Upload objects; create keeps them in step.
     */
    private final Map<String, Upload> byKey = new HashMap<>();
    private final Map<String, Upload> byId = new HashMap<>();
    private long lastId;

    ReplayUploads(Path replays, int chunkBytes, Consumer<String> print) {
        this.replays = replays;
        this.chunkBytes = chunkBytes;
        this.print = print;
    }

    /** POST /api/replays/uploads: opens an upload, or returns the one held for the same key. */
    synchronized Reply create(String json) {
        JsonObject request;
        try {
            // A JSON array or other non-object throws here and also gets a 400.
            request = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return Reply.message(400, "JSON invalido");
        }
        String key = string(request, "idempotency_key");
        String sha256 = string(request, "sha256");
        long size;
        try {
            // A missing size_bytes makes get return null and the call throw; this ends as -1 and a
            // 400, as a non-numeric value does.
            size = request.get("size_bytes").getAsLong();
        } catch (RuntimeException e) {
            size = -1;
        }
        if (key == null || key.isEmpty()) return Reply.message(400, "falta idempotency_key");
        if (size < 0) return Reply.message(400, "size_bytes invalido");
        if (sha256 == null || !SHA256.matcher(sha256).matches()) {
            return Reply.message(400, "sha256 invalido (64 hex en minusculas)");
        }

        Upload upload = byKey.get(key);
        // The same key with the same size and hash resumes the held upload, with its stored part
        // numbers in uploadedParts.
        if (upload == null || upload.size != size || !upload.sha256.equals(sha256)) {
            // New key, or the same key for a different file: start over.
            if (upload != null) byId.remove(upload.id);
            upload = new Upload(Long.toString(++lastId), key, size, sha256);
            byKey.put(key, upload);
            byId.put(upload.id, upload);
        }

        JsonArray held = new JsonArray();
        if (upload.joinedParts >= 0) {
            // Parts are cleared once READY, so the list is rebuilt from the count: 3 joined parts
            // give [0,1,2].
            for (int i = 0; i < upload.joinedParts; i++) held.add(i);
        } else {
            upload.parts.keySet().forEach(held::add);
        }
        JsonObject session = new JsonObject();
        session.addProperty("id", upload.id);
        session.addProperty("chunkBytes", chunkBytes);
        session.add("uploadedParts", held);
        session.addProperty("status", upload.joinedParts >= 0 ? "READY" : "PENDING");
        return new Reply(201, session.toString());
    }

    /** PUT /api/replays/uploads/{id}/parts/{n}: keeps the part when x-content-sha256 matches. */
    synchronized Reply putPart(String id, int part, byte[] data, String claimedSha256) {
        Upload upload = byId.get(id);
        if (upload == null) return Reply.message(404, "subida desconocida: " + id);
        if (upload.joinedParts >= 0) return Reply.message(409, "la subida ya esta completa");
        // A missing header gives null, which never equals the computed lowercase hash, so the part
        // is refused.
        if (!sha256(data).equals(claimedSha256)) {
            return Reply.message(400, "x-content-sha256 no coincide con la parte " + part);
        }
        // The part number is not checked against size or chunkBytes; any gap shows up only at
        // complete.
        upload.parts.put(part, data);
        JsonObject reply = new JsonObject();
        reply.addProperty("part", part);
        reply.addProperty("bytes", data.length);
        return new Reply(200, reply.toString());
    }

    /** POST /api/replays/uploads/{id}/complete: joins the parts, checks them, writes the file. */
    synchronized Reply complete(String id) {
        Upload upload = byId.get(id);
        if (upload == null) return Reply.message(404, "subida desconocida: " + id);
        // Completing again returns READY without writing the file a second time.
        if (upload.joinedParts >= 0) return new Reply(200, "{\"status\":\"READY\"}");

        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        int expected = 0;
        for (Map.Entry<Integer, byte[]> entry : upload.parts.entrySet()) {
            // Parts must run 0, 1, 2 with no gap: stored parts {0, 2} fail with "falta la parte
            // 1". With no parts at all, the joined file is empty and passes only when size_bytes
            // is 0.
            if (entry.getKey() != expected) return Reply.message(400, "falta la parte " + expected);
            joined.writeBytes(entry.getValue());
            expected++;
        }
        byte[] bytes = joined.toByteArray();
        if (bytes.length != upload.size) {
            return Reply.message(400, "tamano " + bytes.length + " distinto de size_bytes " + upload.size);
        }
        if (!sha256(bytes).equals(upload.sha256)) {
            return Reply.message(400, "el sha256 del archivo unido no coincide");
        }

        // The file is named after its hash, so uploading the same content again overwrites the
        // same file.
        Path file = replays.resolve(upload.sha256 + ".cgrp.json.gz");
        try {
            Files.createDirectories(replays);
            // Writing to a .tmp file first and then moving it keeps a half-written replay from
            // appearing under the final name.
            Path temp = replays.resolve(file.getFileName() + ".tmp");
            Files.write(temp, bytes);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return Reply.message(500, "no se pudo escribir " + file + ": " + e.getMessage());
        }
        // State changes only after the write succeeds, so after an I/O error the parts are still
        // held and complete can be retried.
        upload.joinedParts = expected;
        upload.parts.clear();
        print.accept("replay guardada en " + file + " (" + bytes.length + " bytes, " + expected + " partes)");
        return new Reply(200, "{\"status\":\"READY\"}");
    }

    private static String string(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    static String sha256(byte[] data) {
        try {
            // Gives 64 lowercase hex characters, the form that the SHA256 pattern and the
            // x-content-sha256 check expect.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    static String quote(String text) {
        // Gson escapes quotes, backslashes and control characters, so the result can be placed
        // directly inside JSON.
        return new JsonPrimitive(text).toString();
    }
}
