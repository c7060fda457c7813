/*
 * Keeps a bounded, insertion-ordered set of executed action ids in memory and mirrors it to a JSON
 * array file. The constructor loads the file once. record updates the set under the instance
 * monitor, serialises a snapshot there and hands the write to the writer executor, where save
 * replaces the file through a temporary sibling.
 */
package com.normevik;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * Local store of the action_ids this plugin instance has already executed,
 * persisted to a JSON file so it survives restarts.
 *
 * Bounded at {@code capacity}: when full, the oldest id is evicted. The file
 * is written atomically on the writer executor.
 */
final class ExecutedActions {

    private final Path file;
    private final int capacity;
    private final Executor writer;
    private final Logger logger;
    /**
     * Iteration order is age order, oldest first, which eviction relies on.
     */
    private final Set<String> ids = new LinkedHashSet<>();

    ExecutedActions(Path file, int capacity, Executor writer, Logger logger) {
        this.file = file;
        this.capacity = capacity;
        this.writer = writer;
        this.logger = logger;
        load();
    }

    synchronized boolean contains(String id) {
        return ids.contains(id);
    }

    synchronized void record(String id) {
        ids.remove(id); // re-insertion moves the id to the end (most recent last)
        ids.add(id);
        // Example with capacity 3: [a, b, c] and then record(d) gives [b, c, d]; record(b) then
        // gives [c, d, b].
        Iterator<String> oldest = ids.iterator();
        while (ids.size() > capacity && oldest.hasNext()) {
            oldest.next();
            oldest.remove();
        }
        // Serialised under the lock, so the queued write carries a consistent copy.
        String snapshot = serialize();
        writer.execute(() -> save(snapshot));
    }

    private void load() {
        // A missing file starts with an empty history.
        if (!Files.exists(file)) {
            return;
        }
        try {
            JsonElement root = new JsonParser().parse(Files.readString(file, StandardCharsets.UTF_8));
            // A root that is not an array, or elements that are not primitives, are skipped; ids
            // loaded beyond capacity stay until the next record trims them.
            if (root.isJsonArray()) {
                root.getAsJsonArray().forEach(element -> {
                    if (element.isJsonPrimitive()) {
                        ids.add(element.getAsString());
                    }
                });
            }
        } catch (IOException | RuntimeException e) {
            logger.warning("No se pudo leer " + file.getFileName()
                    + " (" + e.getMessage() + "); se ignora el historial de acciones ejecutadas.");
        }
    }

    private String serialize() {
        JsonArray array = new JsonArray();
        ids.forEach(array::add);
        return new Gson().toJson(array);
    }

    private synchronized void save(String json) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            // Writing a temporary sibling and moving it with ATOMIC_MOVE means a reader sees
            // either the old file or the new one.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // On failure the id stays recorded in memory only.
            logger.warning("No se pudo guardar " + file.getFileName() + ": " + e.getMessage());
        }
    }
}
