/*
 * Scans a directory for gzipped replay captures and uploads each one over HTTP on a single daemon
 * scheduler thread, skipping any file that has an ".uploaded" marker beside it. Each upload
 * decodes the capture to build a JSON create request, PUTs only the chunks the returned session
 * does not already list, then posts a complete call and writes the marker. Failed files get a
 * per-file exponential backoff stored in a map that only the scheduler thread touches, and
 * counters feed status(). start() schedules periodic scans, wakeUp() queues an extra one, and
 * close() stops the executor.
 */
package com.normevik.replay;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.normevik.HexEncoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/** Sube artefactos de replay a NormeVik Dashboard en segundo plano, con subidas por partes reanudables. */
public final class ReplayUploader implements AutoCloseable {
	private static final Gson GSON = new Gson();

	private final Path directory;
	private final URI uploadsUri;
	private final String apiKey;
	private final String serverId;
	private final Duration timeout;
	private final Logger logger;
	private final HttpClient http;
	private final ScheduledExecutorService executor;
	private final long scanIntervalMillis;
	private final long baseRetryMillis;
	/**
	 * Set while a drain runs, so an overlapping drain returns at once; status() also reports it.
	 */
	private final AtomicBoolean working = new AtomicBoolean();
	/**
	 * Keyed by artifact path and unsynchronized, which holds up because drainSafely only runs on
	 * the single executor thread; an entry is removed when that file uploads successfully.
	 */
	private final Map<Path, Retry> retries = new HashMap<>();
	private final AtomicLong uploaded = new AtomicLong();
	private final AtomicLong failures = new AtomicLong();
	private final AtomicLong resumedParts = new AtomicLong();

	/**
	 * attempts counts consecutive failures, and nextEpochMs is the earliest wall-clock time the
	 * file may be tried again.
	 */
	private record Retry(int attempts, long nextEpochMs) {
	}

	/**
	 * Uses a 5 s scan interval and a 1 s retry base.
	 */
	public ReplayUploader(Path directory, URI uploadsUri, String apiKey, String serverId, Duration timeout,
			Logger logger) {
		this(directory, uploadsUri, apiKey, serverId, timeout, logger, 5_000L, 1_000L);
	}

	ReplayUploader(Path directory, URI uploadsUri, String apiKey, String serverId, Duration timeout, Logger logger,
			long scanIntervalMillis, long baseRetryMillis) {
		this.directory = directory;
		this.uploadsUri = uploadsUri;
		this.apiKey = apiKey;
		this.serverId = serverId;
		this.timeout = timeout;
		this.logger = logger;
		this.scanIntervalMillis = scanIntervalMillis;
		this.baseRetryMillis = baseRetryMillis;
		// The same duration serves as the connect timeout here and as the per-request timeout in
		// send; HTTP/1.1 is forced.
		this.http = HttpClient.newBuilder().connectTimeout(timeout).version(HttpClient.Version.HTTP_1_1).build();
		// A daemon thread, so a pending scan never keeps the JVM alive.
		this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "normevik-replay-uploader");
			thread.setDaemon(true);
			return thread;
		});
	}

	public void start() {
		// With a fixed delay, the next scan starts scanIntervalMillis after the previous one ends;
		// the first scan runs immediately.
		executor.scheduleWithFixedDelay(this::drainSafely, 0, scanIntervalMillis, TimeUnit.MILLISECONDS);
	}

	public void wakeUp() {
		// Queued on the same single thread, so it runs after whatever task is current.
		executor.execute(this::drainSafely);
	}

	private void drainSafely() {
		if (!working.compareAndSet(false, true)) {
			return;
		}
		try (Stream<Path> files = Files.list(directory)) {
			long now = System.currentTimeMillis();
			// Sorting the listed paths makes files upload in file-name order.
			for (Path artifact : files.filter(path -> path.getFileName().toString().endsWith(".cgrp.json.gz")).sorted()
					.toList()) {
				if (Files.exists(marker(artifact)))
					continue;
				Retry retry = retries.get(artifact);
				// A file whose backoff has not expired is left for a later scan; now is read once
				// before the loop, so every file is compared with the scan start time.
				if (retry != null && retry.nextEpochMs() > now)
					continue;
				try {
					upload(artifact);
					retries.remove(artifact);
					uploaded.incrementAndGet();
				} catch (Exception exception) {
					failures.incrementAndGet();
					int attempts = retry == null ? 1 : retry.attempts() + 1;
					// The shift is capped at 8 and the result at 300 s. With the 1 s base, attempt
					// 1 waits 2 s, attempt 2 waits 4 s, and attempt 8 or later waits 256 s.
					long delay = Math.min(300_000L, baseRetryMillis * (1L << Math.min(attempts, 8)));
					retries.put(artifact, new Retry(attempts, now + delay));
					logger.warning(
							"No se pudo subir replay " + artifact.getFileName() + " (intento " + attempts + "): "
									+ exception.getMessage());
				}
			}
		} catch (Exception exception) {
			// Only a listing failure reaches here; per-file errors are caught inside the loop, and
			// the finally always clears the busy flag.
			logger.warning("No se pudo recorrer la cola de replays: " + exception.getMessage());
		} finally {
			working.set(false);
		}
	}

	private void upload(Path artifact) throws Exception {
		ReplayCapture capture;
		try (InputStream input = Files.newInputStream(artifact);
				GZIPInputStream gzip = new GZIPInputStream(input);
				InputStreamReader reader = new InputStreamReader(gzip, StandardCharsets.UTF_8)) {
			// The whole capture is decoded only to read the target and the time bounds.
			capture = ReplayCaptureCodec.read(reader);
		}
		// Size and hash cover the compressed file, which is exactly the data sent in parts.
		long size = Files.size(artifact);
		String sha256 = ReplayArtifactWriter.sha256(artifact);
		JsonObject request = new JsonObject();
		// The key depends only on the server id and file name, so every retry of the same file
		// sends the same key.
		request.addProperty("idempotency_key", idempotencyKey(serverId, artifact));
		request.addProperty("server_id", serverId);
		request.addProperty("target_uuid", capture.targetUuid().toString());
		request.addProperty("target_name", capture.targetName());
		request.addProperty("size_bytes", size);
		request.addProperty("sha256", sha256);
		request.addProperty("format_version", capture.formatVersion());
		// Without a header, the time range comes from the earliest and latest frame timestamps;
		// with no frames, it falls back to the creation time.
		long startedAt = capture.header() == null
				? capture.frames().stream().mapToLong(ReplayFrame::capturedAtEpochMs).min()
						.orElse(capture.createdAtEpochMs())
				: capture.header().startedAtEpochMs();
		long endedAt = capture.header() == null
				? capture.frames().stream().mapToLong(ReplayFrame::capturedAtEpochMs).max()
						.orElse(capture.createdAtEpochMs())
				: capture.header().endedAtEpochMs();
		request.addProperty("started_at", Instant.ofEpochMilli(startedAt).toString());
		request.addProperty("ended_at", Instant.ofEpochMilli(endedAt).toString());
		// Clamped so that inverted timestamps give 0 rather than a negative duration.
		request.addProperty("duration_ms", Math.max(0, endedAt - startedAt));

		HttpRequest createRequest = HttpRequest.newBuilder(uploadsUri).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(request))).build();
		JsonObject session = json(send(createRequest, 200, 201));
		String uploadId = session.get("id").getAsString();
		int chunkBytes = session.get("chunkBytes").getAsInt();
		Set<Integer> uploadedParts = integers(session.getAsJsonArray("uploadedParts"));
		// A session that is already READY needs no parts, so only the marker is written.
		if ("READY".equals(session.get("status").getAsString())) {
			markUploaded(artifact, uploadId, sha256);
			return;
		}

		// Ceiling division: 10000 bytes with 4096-byte chunks gives 3 parts, the last holding 1808
		// bytes. A zero-size file gives 0 parts and goes straight to complete.
		int parts = (int) ((size + chunkBytes - 1) / chunkBytes);
		try (RandomAccessFile input = new RandomAccessFile(artifact.toFile(), "r")) {
			for (int part = 0; part < parts; part++) {
				// Seeking before the skip check means each part after a skipped one still reads
				// from its own offset.
				input.seek((long) part * chunkBytes);
				if (uploadedParts.contains(part)) {
					resumedParts.incrementAndGet();
					continue;
				}
				int length = (int) Math.min(chunkBytes, size - (long) part * chunkBytes);
				byte[] data = new byte[length];
				input.readFully(data);
				// uploadsUri has no trailing slash, so resolving replaces its last segment:
				// ".../replays/uploads" becomes ".../replays/uploads/{id}/parts/{n}".
				HttpRequest partRequest = HttpRequest
						.newBuilder(uploadsUri.resolve("uploads/" + uploadId + "/parts/" + part))
						.header("Content-Type", "application/octet-stream").header("x-content-sha256", sha256(data))
						.PUT(HttpRequest.BodyPublishers.ofByteArray(data)).build();
				send(partRequest, 200);
			}
		}
		HttpRequest completeRequest = HttpRequest
				.newBuilder(uploadsUri.resolve("uploads/" + uploadId + "/complete"))
				.POST(HttpRequest.BodyPublishers.noBody()).build();
		JsonObject completed = json(send(completeRequest, 200));
		// Any other final state throws, so the file is retried with backoff and gets no marker.
		if (!"READY".equals(completed.get("status").getAsString()))
			throw new IOException("estado final inesperado");
		markUploaded(artifact, uploadId, sha256);
	}

	/**
	 * HttpRequest is immutable, so it is rebuilt with the timeout and API key while its method,
	 * body and headers are carried over.
	 */
	private String send(HttpRequest request, int... accepted) throws Exception {
		HttpRequest.Builder builder = HttpRequest.newBuilder(request.uri()).timeout(timeout)
				.header("x-api-key", apiKey)
				.method(request.method(), request.bodyPublisher().orElse(HttpRequest.BodyPublishers.noBody()));
		String[] headers = flatten(request.headers().map());
		if (headers.length > 0)
			builder.headers(headers);
		HttpRequest authenticated = builder.build();
		HttpResponse<String> response = http.send(authenticated, HttpResponse.BodyHandlers.ofString());
		for (int status : accepted) {
			if (response.statusCode() == status)
				return response.body();
		}
		// Any status not listed becomes an IOException carrying the response body, which the drain
		// loop logs.
		throw new IOException("HTTP " + response.statusCode() + ": " + response.body());
	}

	/**
	 * Turns {"Content-Type": ["application/json"]} into ["Content-Type", "application/json"], the
	 * alternating name/value form that headers(...) expects.
	 */
	private static String[] flatten(Map<String, List<String>> headers) {
		return headers.entrySet().stream()
				.flatMap(entry -> entry.getValue().stream()
						.flatMap(value -> Stream.of(entry.getKey(), value)))
				.toArray(String[]::new);
	}

	private static JsonObject json(String body) {
		return GSON.fromJson(body, JsonObject.class);
	}

	/**
	 * A missing uploadedParts array yields an empty set, so every part is sent.
	 */
	private static Set<Integer> integers(JsonArray array) {
		Set<Integer> values = new HashSet<>();
		if (array != null)
			array.forEach(value -> values.add(value.getAsInt()));
		return values;
	}

	private static String sha256(byte[] data) throws Exception {
		return HexEncoding.format(MessageDigest.getInstance("SHA-256").digest(data));
	}

	static String idempotencyKey(String serverId, Path artifact) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(serverId.getBytes(StandardCharsets.UTF_8));
		// The zero byte separates the two fields, so server "ab" with file "c" hashes differently
		// from "a" with "bc".
		digest.update((byte) 0);
		digest.update(artifact.getFileName().toString().getBytes(StandardCharsets.UTF_8));
		return "replay:" + HexEncoding.format(digest.digest());
	}

	private static Path marker(Path artifact) {
		// "x.cgrp.json.gz" gets "x.cgrp.json.gz.uploaded", which no longer ends in ".cgrp.json.gz"
		// and so is never listed as an artifact.
		return artifact.resolveSibling(artifact.getFileName() + ".uploaded");
	}

	private static void markUploaded(Path artifact, String uploadId, String sha256) throws Exception {
		Path marker = marker(artifact);
		if (Files.exists(marker))
			return;
		// The uniquely named temp file ends in ".part" and is moved into place atomically where
		// supported, so a scan sees either no marker or a complete one.
		Path temp = marker.resolveSibling(marker.getFileName() + "." + UUID.randomUUID() + ".part");
		Files.writeString(temp, uploadId + " " + sha256 + System.lineSeparator(), StandardOpenOption.CREATE_NEW);
		try {
			Files.move(temp, marker, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException ignored) {
			Files.move(temp, marker);
		}
	}

	public String status() {
		long pending = 0;
		try (Stream<Path> files = Files.list(directory)) {
			// Counts unmarked artifacts at call time; a listing error leaves the count at 0.
			pending = files.filter(path -> path.getFileName().toString().endsWith(".cgrp.json.gz"))
					.filter(path -> !Files.exists(marker(path)))
					.count();
		} catch (Exception ignored) {
		}
		return "pendientes=" + pending + ", subidos=" + uploaded.get() + ", fallos=" + failures.get()
				+ ", partes-reanudadas=" + resumedParts.get() + ", trabajando=" + working.get();
	}

	@Override
	public void close() {
		// Interrupts a running upload as well as cancelling the scheduled scans.
		executor.shutdownNow();
	}

	/**
	 * HTTPS es obligatorio; HTTP sólo se acepta si se permite expresamente el
	 * modo de laboratorio.
	 */
	public static URI uploadsUri(String apiUrl) {
		return uploadsUri(apiUrl, false);
	}

	public static URI uploadsUri(String apiUrl, boolean allowLabHttp) {
		URI api = URI.create(apiUrl);
		// && binds tighter than ||, so plain http counts as valid only when allowLabHttp is set.
		boolean validScheme = "https".equalsIgnoreCase(api.getScheme()) || allowLabHttp && "http".equalsIgnoreCase(api.getScheme());
		if (!api.isAbsolute() || api.getHost() == null || !validScheme) {
			throw new IllegalArgumentException("la subida de replays requiere un api-url HTTPS válido");
		}
		String path = api.getPath();
		int apiIndex = path.indexOf("/api/");
		String prefix = apiIndex >= 0 ? path.substring(0, apiIndex + 5) : "/api/";
		return api.resolve(prefix + "replays/uploads");
	}
}
