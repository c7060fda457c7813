/*
 * Serializes a ReplayCapture to gzip-compressed JSON with Gson and publishes it beside a .sha256
 * sidecar. The data goes first to a .part temporary. That file is sized and hashed, then moved to
 * its final name, atomically where the file system allows, so the store's glob never sees a
 * half-written artifact. The sidecar is published the same way. ReplayArtifactStore reuses sha256,
 * checksumPath and writeChecksum when it rescans.
 */
package com.normevik.replay;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.normevik.HexEncoding;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public final class ReplayArtifactWriter {
    private static final Gson GSON = new Gson();

    private ReplayArtifactWriter() {
    }

    public static ReplayArtifact write(Path directory, ReplayCapture capture) throws IOException {
        Files.createDirectories(directory);
        // El nombre identifica de forma única la sesión, aunque existan dos
        // capturas para el mismo jugador.
        UUID replayId = capture.header() == null ? UUID.randomUUID() : capture.header().replayId();
        String filename = capture.createdAtEpochMs() + "-" + capture.targetUuid() + "-" + replayId + ".cgrp.json.gz";
        Path target = directory.resolve(filename);
        Path temporary = directory.resolve(filename + ".part");
        try {
            // CREATE_NEW makes the write fail rather than overwrite if a temporary of that name
            // already exists.
            try (OutputStream output = Files.newOutputStream(temporary, StandardOpenOption.CREATE_NEW);
                 GZIPOutputStream gzip = new GZIPOutputStream(output);
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gzip, StandardCharsets.UTF_8))) {
                GSON.toJson(capture, writer);
            }
            // Taken after the streams have closed, so the size and hash include the gzip trailer;
            // the quotas use this compressed size.
            long sizeBytes = Files.size(temporary);
            String sha256 = sha256(temporary);
            try {
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, target);
            }
            // If this throws, the artifact stays without a sidecar, and the store's next
            // initialize writes one from the file's current bytes.
            writeChecksum(target, sha256);
            return new ReplayArtifact(target, sizeBytes, sha256);
        } catch (IOException | JsonIOException exception) {
            Files.deleteIfExists(temporary);
            throw exception;
        }
    }

    static String sha256(Path path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(path)) {
                byte[] block = new byte[8192];
                int read;
                while ((read = input.read(block)) >= 0) digest.update(block, 0, read);
            }
            return HexEncoding.format(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256, so this exception is not
            // expected in practice.
            throw new IllegalStateException("SHA-256 no está disponible", impossible);
        }
    }

    /**
     * Example: name.cgrp.json.gz maps to name.cgrp.json.gz.sha256 in the same directory.
     */
    static Path checksumPath(Path artifact) {
        return artifact.resolveSibling(artifact.getFileName() + ".sha256");
    }

    static void writeChecksum(Path artifact, String sha256) throws IOException {
        Path checksum = checksumPath(artifact);
        Path temporary = checksum.resolveSibling(checksum.getFileName() + ".part");
        try {
            // One line in sha256sum style, made of the hash, two spaces and the file name; the
            // store reads only the first token.
            Files.writeString(temporary, sha256 + "  " + artifact.getFileName() + System.lineSeparator(),
                    StandardCharsets.US_ASCII, StandardOpenOption.CREATE_NEW);
            try {
                Files.move(temporary, checksum, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, checksum);
            }
        } catch (IOException exception) {
            Files.deleteIfExists(temporary);
            throw exception;
        }
    }
}
