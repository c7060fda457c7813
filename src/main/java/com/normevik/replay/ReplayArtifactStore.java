/*
 * Tracks the replay evidence directory and enforces a global byte quota and a per-player byte
 * quota, both measured on the compressed .cgrp.json.gz files only. initialize rebuilds the totals
 * from disk. It deletes leftover .part files, then checks each artifact against its .sha256
 * sidecar and its gzip stream. write delegates to ReplayArtifactWriter and keeps the file only if
 * both quotas still hold. Every public method is synchronized on the store, so the totals are read
 * and updated under one lock.
 */
package com.normevik.replay;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Contabilidad del directorio de evidencias.
 *
 * El límite global y el individual por jugador se aplican sobre el tamaño
 * de los artefactos {@code .gz}.
 */
public final class ReplayArtifactStore {
    private final Path directory;
    private final long maxBytes;
    private final long maxBytesPerPlayer;
    /**
     * Compressed bytes per target player, taken from the UUID in the file name; files without a
     * parsable UUID count only toward the global total.
     */
    private final Map<UUID, Long> bytesByPlayer = new HashMap<>();
    private long bytes;
    private long artifacts;
    /**
     * Unlike bytes, artifacts and bytesByPlayer, these three counters are not reset by initialize,
     * so they add up over repeated scans.
     */
    private long recoveredChecksums;
    private long incompleteFilesDeleted;
    private long integrityFailures;

    public ReplayArtifactStore(Path directory, long maxBytes) {
        this(directory, maxBytes, maxBytes);
    }

    public ReplayArtifactStore(Path directory, long maxBytes, long maxBytesPerPlayer) {
        // The per-player quota may equal the global one but not exceed it; 1000 global with 2000
        // per player is rejected.
        if (maxBytes <= 0 || maxBytesPerPlayer <= 0 || maxBytesPerPlayer > maxBytes)
            throw new IllegalArgumentException("invalid replay disk quotas");
        this.directory = directory;
        this.maxBytes = maxBytes;
        this.maxBytesPerPlayer = maxBytesPerPlayer;
    }

    public synchronized void initialize() throws IOException {
        Files.createDirectories(directory);
        // Reset before the scan so a second initialize rebuilds the totals instead of counting
        // files twice.
        bytes = 0;
        artifacts = 0;
        bytesByPlayer.clear();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory)) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                // Artifact and checksum temporaries both end in .part, so both are removed before
                // the artifact scan.
                if (name.endsWith(".part")) {
                    Files.deleteIfExists(file);
                    incompleteFilesDeleted++;
                }
            }
        }
        // The glob matches only finished artifacts, so .sha256 sidecars never count toward the
        // quotas.
        try (DirectoryStream<Path> files =
                Files.newDirectoryStream(directory, "*.cgrp.json.gz")) {
            for (Path artifact : files) inspect(artifact);
        }
    }

    private void inspect(Path artifact) throws IOException {
        long size = Files.size(artifact);
        String actualHash = ReplayArtifactWriter.sha256(artifact);
        Path checksum = ReplayArtifactWriter.checksumPath(artifact);
        if (Files.exists(checksum)) {
            // Se aceptan los formatos {@code hash  archivo} y solo hash.
            String expectedHash = Files.readString(checksum).strip().split("\\s+", 2)[0];
            // The hash comparison ignores case. When it already fails, the gzip check is skipped,
            // so a bad file adds exactly one failure.
            if (!actualHash.equalsIgnoreCase(expectedHash) || !isValidGzip(artifact))
                integrityFailures++;
        } else {
            // With no sidecar, the hash of the current bytes is written, so only the gzip read can
            // reveal damage to such a file.
            ReplayArtifactWriter.writeChecksum(artifact, actualHash);
            recoveredChecksums++;
            if (!isValidGzip(artifact)) integrityFailures++;
        }
        // Files that failed the checks are still charged to both quotas.
        bytes += size;
        artifacts++;
        UUID targetUuid = targetUuidFromFilename(artifact);
        if (targetUuid != null) bytesByPlayer.merge(targetUuid, size, Long::sum);
    }

    /**
     * Decompresses to the end of the stream; any IOException, such as one from a truncated
     * trailer, yields false.
     */
    private static boolean isValidGzip(Path artifact) {
        try (InputStream input = Files.newInputStream(artifact);
             GZIPInputStream gzip = new GZIPInputStream(input)) {
            byte[] block = new byte[8192];
            while (gzip.read(block) >= 0) {
                // Se lee el flujo completo para detectar truncamiento o corrupción.
            }
            return true;
        } catch (IOException invalid) {
            return false;
        }
    }

    /**
     * Escribe el artefacto y lo acepta solo si cabe en las cuotas global y
     * por jugador; en caso contrario lo borra.
     */
    public synchronized ReplayArtifact write(ReplayCapture capture) throws IOException {
        // The file is already written, hashed and given a sidecar before the quotas are checked.
        ReplayArtifact artifact = ReplayArtifactWriter.write(directory, capture);
        long playerBytes = bytesByPlayer.getOrDefault(capture.targetUuid(), 0L);
        // Example: maxBytes 1000, bytes 900 and a 150-byte artifact give 1050, so both files are
        // removed and nothing is counted.
        if (bytes + artifact.sizeBytes() > maxBytes
                || playerBytes + artifact.sizeBytes() > maxBytesPerPlayer) {
            // Un artefacto rechazado por cuota no debe quedar en disco.
            Files.deleteIfExists(ReplayArtifactWriter.checksumPath(artifact.path()));
            Files.deleteIfExists(artifact.path());
            throw new IOException("cuota local global o por jugador excedida; evidencia existente conservada");
        }
        bytes += artifact.sizeBytes();
        artifacts++;
        bytesByPlayer.merge(capture.targetUuid(), artifact.sizeBytes(), Long::sum);
        return artifact;
    }

    /**
     * Follows the writer's layout createdAt-targetUuid-replayId.cgrp.json.gz. The first dash
     * precedes the 36 UUID characters, so the name needs at least firstDash + 37 characters.
     */
    private static UUID targetUuidFromFilename(Path artifact) {
        String name = artifact.getFileName().toString();
        int firstDash = name.indexOf('-');
        if (firstDash < 0 || name.length() < firstDash + 37) return null;
        try {
            return UUID.fromString(name.substring(firstDash + 1, firstDash + 37));
        } catch (IllegalArgumentException ignored) {
            // Un archivo con nombre anómalo no debe impedir el arranque.
            return null;
        }
    }

    public synchronized String status() {
        return "archivos=" + artifacts + ", disco=" + bytes + "/" + maxBytes
                + ", cuota-jugador=" + maxBytesPerPlayer
                + ", checksums-recuperados=" + recoveredChecksums
                + ", incompletos-eliminados=" + incompleteFilesDeleted
                + ", fallos-integridad=" + integrityFailures;
    }
}
