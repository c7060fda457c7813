/*
 * Result of writing one replay file: its path, compressed size and SHA-256 hex digest.
 */
package com.normevik.replay;

import java.nio.file.Path;

public record ReplayArtifact(Path path, long sizeBytes, String sha256) {
}
