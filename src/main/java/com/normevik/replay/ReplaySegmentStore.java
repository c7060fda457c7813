/*
 * Stores replay segments as gzip-compressed UTF-8 JSON files in one directory, then reads and
 * prunes them. initialize creates the directory and removes leftover staged files. write stages
 * each segment under a .part name and moves it into place, loadSince parses the finished files,
 * and deleteOlderThan prunes by the timestamp in each file name. Every public method is
 * synchronized on the store.
 */
package com.normevik.replay;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.normevik.GsonCompatibility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class ReplaySegmentStore {
    private static final Gson GSON = GsonCompatibility.create();
    private final Path directory;

    public ReplaySegmentStore(Path directory) { this.directory = directory; }

    public synchronized void initialize() throws IOException {
        Files.createDirectories(directory);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*.part")) {
            // A .part file exists only while write has not yet moved it, so any found here is
            // incomplete.
            for (Path file : files) Files.deleteIfExists(file);
        }
    }

    public synchronized Path write(ReplaySegment segment) throws IOException {
        // The name starts with createdAtEpochMs and a dash, which deleteOlderThan parses back; the
        // random UUID keeps names distinct when timestamps are equal.
        String filename = segment.createdAtEpochMs() + "-" + UUID.randomUUID() + ".segment.json.gz";
        Path target = directory.resolve(filename);
        Path temporary = directory.resolve(filename + ".part");
        try {
            // CREATE_NEW fails rather than overwrite an existing file. Closing the writer chain
            // before the move writes the gzip trailer, so the moved file is whole.
            try (OutputStream output = Files.newOutputStream(temporary, StandardOpenOption.CREATE_NEW);
                 GZIPOutputStream gzip = new GZIPOutputStream(output);
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gzip, StandardCharsets.UTF_8))) {
                GSON.toJson(segment, writer);
            }
            try {
                // An atomic rename lets readers see either no file or the whole one; where the
                // filesystem lacks it, a plain move is used.
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, target);
            }
            return target;
        } catch (IOException | JsonIOException exception) {
            // On failure the staged file is removed and the same exception is rethrown.
            Files.deleteIfExists(temporary);
            throw exception;
        }
    }

    public synchronized List<ReplaySegment> loadSince(long sinceEpochMs) throws IOException {
        List<ReplaySegment> result = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*.segment.json.gz")) {
            for (Path file : files) {
                // Unreadable, truncated or non-JSON files are skipped silently instead of failing
                // the whole load; the glob already excludes .part files.
                try (InputStream input = Files.newInputStream(file);
                     GZIPInputStream gzip = new GZIPInputStream(input);
                     BufferedReader reader = new BufferedReader(new InputStreamReader(gzip, StandardCharsets.UTF_8))) {
                    ReplaySegment segment = GSON.fromJson(reader, ReplaySegment.class);
                    // Filtering uses the createdAtEpochMs stored inside the JSON, not the file
                    // name.
                    if (segment != null && segment.createdAtEpochMs() >= sinceEpochMs) result.add(segment);
                } catch (RuntimeException | IOException ignored) {}
            }
        }
        // Directory order is unspecified, so segments are sorted oldest first and returned as an
        // unmodifiable list.
        result.sort(Comparator.comparingLong(ReplaySegment::createdAtEpochMs));
        return List.copyOf(result);
    }

    public synchronized int deleteOlderThan(long cutoffEpochMs) throws IOException {
        int deleted = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*.segment.json.gz")) {
            for (Path file : files) {
                // Example: 5000-<uuid>.segment.json.gz with cutoff 6000 is deleted; a non-numeric
                // prefix throws NumberFormatException and that file is kept.
                String prefix = file.getFileName().toString().split("-", 2)[0];
                try {
                    if (Long.parseLong(prefix) < cutoffEpochMs && Files.deleteIfExists(file)) deleted++;
                } catch (NumberFormatException ignored) {}
            }
        }
        return deleted;
    }
}
