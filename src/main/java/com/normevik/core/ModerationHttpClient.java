/*
 * Sends chat messages to a remote moderation endpoint as JSON POSTs while holding them in a
 * bounded FIFO queue. enqueue only adds to the queue; after start, a single scheduler thread takes
 * the head once per interval and hands it to an asynchronous HTTP send whose completion runs on a
 * two-thread executor. Responses are sorted into accepted, dropped or retried, and retries
 * re-enter the tail of the same queue after a backoff, so they share the fixed dispatch rate. The
 * queue and closed flag are guarded by queueLock, while the counters are atomics shared across
 * threads.
 */
package com.normevik.core;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Non-blocking bounded queue feeding the remote moderation endpoint at a fixed
 * cadence. Retries are rescheduled through the same queue so a temporary
 * outage cannot bypass the configured request rate.
 */
public final class ModerationHttpClient {
    private static final int MAX_RETRIES = 2;
    /**
     * Indexed by the current retry count: a first failure waits 1000 ms, a second 2000 ms, so its
     * length must be at least MAX_RETRIES.
     */
    private static final long[] BACKOFF_MS = {1_000L, 2_000L};

    /**
     * retryCount travels with the message so a retried attempt knows how many tries remain.
     */
    private record PendingMessage(QueuedChatMessage message, int retryCount) {}

    private final Consumer<String> warningLogger;
    private final String apiUrl;
    private final String serverCredential;
    private final int maxQueueSize;
    private final int maxRequestsPerMinute;
    private final Duration timeout;
    private final AtomicLong accepted = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong retried = new AtomicLong();
    /**
     * Set after the first credential rejection so its warning is logged once, and cleared by any
     * accepted response.
     */
    private final AtomicBoolean credentialWarningLogged = new AtomicBoolean();

    private final HttpClient httpClient;
    // Daemon threads so they never keep the process alive.
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> newDaemonThread(r, "NormeVik-Scheduler"));
    private final ExecutorService httpExecutor =
            Executors.newFixedThreadPool(2, r -> newDaemonThread(r, "NormeVik-Http"));
    private final Object queueLock = new Object();
    private final Deque<PendingMessage> queue = new ArrayDeque<>();
    /**
     * Volatile for readers, but written only under queueLock, where enqueueAttempt checks it.
     */
    private volatile boolean closed;

    public ModerationHttpClient(Consumer<String> warningLogger, String apiUrl,
                                String serverCredential, Duration timeout,
                                int maxQueueSize, int maxRequestsPerMinute) {
        this.warningLogger = warningLogger;
        this.apiUrl = apiUrl;
        this.serverCredential = serverCredential;
        this.maxQueueSize = Math.max(1, maxQueueSize);
        // Clamped to 1..100 so the dispatch interval in start stays between 600 ms and 60 s.
        this.maxRequestsPerMinute = Math.min(100, Math.max(1, maxRequestsPerMinute));
        this.timeout = timeout;
        // HTTP client work runs on the dedicated executor.
        httpClient = HttpClient.newBuilder().connectTimeout(timeout).executor(httpExecutor).build();
    }

    public void start() {
        // For 80 requests per minute this is 60000 / 80 = 750 ms, and at most one message leaves
        // the queue per tick; until start is called nothing is dispatched.
        long intervalMs = 60_000L / maxRequestsPerMinute;
        // The single scheduler worker dispatches the head of the queue at a fixed rate.
        scheduler.scheduleAtFixedRate(this::dispatchNext, intervalMs, intervalMs,
                TimeUnit.MILLISECONDS);
    }

    public void enqueue(QueuedChatMessage message) {
        enqueueAttempt(new PendingMessage(message, 0));
    }

    private void enqueueAttempt(PendingMessage pending) {
        synchronized (queueLock) {
            // After shutdown every attempt, including a scheduled retry, is discarded here.
            if (closed) return;
            // When full, the oldest queued entry is evicted so the newest message always gets in;
            // with maxQueueSize 500, the 501st enqueue drops the head.
            if (queue.size() >= maxQueueSize) {
                PendingMessage removed = queue.pollFirst();
                if (removed != null) {
                    dropped.incrementAndGet();
                    warn("Cola de moderacion llena (" + maxQueueSize
                            + "), se descarta el mensaje mas antiguo de "
                            + removed.message().username());
                }
            }
            queue.addLast(pending);
        }
    }

    public String status() {
        int queued;
        synchronized (queueLock) { queued = queue.size(); }
        return "NormeVik activo: cola=" + queued + "/" + maxQueueSize
                + ", aceptados=" + accepted.get()
                + ", reintentos=" + retried.get()
                + ", descartados=" + dropped.get() + ".";
    }

    public void shutdown() {
        synchronized (queueLock) {
            // Setting closed under the lock means no enqueue can land after the queue is cleared;
            // the cleared entries are counted as dropped.
            closed = true;
            dropped.addAndGet(queue.size());
            queue.clear();
        }
        scheduler.shutdown();
        httpExecutor.shutdown();
        try {
            // Waits up to two seconds for each executor before forcing it down.
            if (!scheduler.awaitTermination(2, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
            if (!httpExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                httpExecutor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag for the caller after forcing both executors down.
            Thread.currentThread().interrupt();
            scheduler.shutdownNow();
            httpExecutor.shutdownNow();
        }
        // Closed last, after the executor it runs on has stopped.
        HttpClientCompatibility.close(httpClient);
    }

    private void dispatchNext() {
        PendingMessage pending;
        // Only the poll is locked, so the HTTP send happens outside queueLock.
        synchronized (queueLock) { pending = queue.pollFirst(); }
        if (pending != null) send(pending.message(), pending.retryCount());
    }

    private void send(QueuedChatMessage message, int retryCount) {
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl))
                    .timeout(timeout)
                    .header("Content-Type", "application/json")
                    .header("x-api-key", serverCredential)
                    .POST(HttpRequest.BodyPublishers.ofString(toJson(message)))
                    .build();
        } catch (IllegalArgumentException exception) {
            // A malformed URI or a request the builder rejects abandons this message with a
            // warning.
            warn("api-url invalida: " + apiUrl);
            return;
        }
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .whenCompleteAsync((response, error) -> {
                    if (error != null) {
                        onFailure(message, retryCount,
                                "error de red/timeout (" + error.getClass().getSimpleName() + ")");
                        return;
                    }
                    onResponse(message, retryCount, response.statusCode());
                }, httpExecutor);
    }

    private void onResponse(QueuedChatMessage message, int retryCount, int status) {
        switch (status) {
            // A success clears the credential flag so a later rejection warns again.
            case 202, 409 -> {
                // HTTP 409 is counted as already accepted.
                credentialWarningLogged.set(false);
                accepted.incrementAndGet();
            }
            // Credential rejections are dropped without retry; only the thread that flips the flag
            // from false to true logs the warning.
            case 401, 403 -> {
                dropped.incrementAndGet();
                if (credentialWarningLogged.compareAndSet(false, true)) {
                    warn("La API de moderacion rechazo server-credential; revisa cgs_ y el scope analysis:write.");
                }
            }
            case 429 -> {
                // Rate-limited messages are dropped rather than retried.
                dropped.incrementAndGet();
                warn("La API de moderacion respondio 429; mensaje de "
                        + message.username() + " descartado.");
            }
            // Statuses of 500 and above are retried like network failures; every other status,
            // including 2xx codes other than 202, is dropped.
            default -> {
                if (status >= 500) onFailure(message, retryCount, "HTTP " + status);
                else {
                    dropped.incrementAndGet();
                    warn("Respuesta inesperada de la API de moderacion: HTTP "
                            + status + "; mensaje de " + message.username() + " descartado.");
                }
            }
        }
    }

    private void onFailure(QueuedChatMessage message, int retryCount, String reason) {
        // With MAX_RETRIES 2, a failure at count 0 is re-enqueued after 1000 ms with count 1, at
        // count 1 after 2000 ms with count 2, and a failure at count 2 is dropped, giving three
        // attempts in total.
        if (retryCount < MAX_RETRIES) {
            long delay = BACKOFF_MS[retryCount];
            warn("Fallo enviando mensaje de " + message.username() + " (" + reason
                    + "); reintentando en " + delay + "ms [" + (retryCount + 1)
                    + "/" + MAX_RETRIES + "].");
            try {
                scheduler.schedule(() -> {
                    // The retry is counted when it re-enters the queue, not when it is sent.
                    retried.incrementAndGet();
                    enqueueAttempt(new PendingMessage(message, retryCount + 1));
                }, delay, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) {
                // The scheduler refuses new tasks once shut down, so the retry is counted as
                // dropped.
                dropped.incrementAndGet();
            }
        } else {
            dropped.incrementAndGet();
            warn("No se pudo enviar el mensaje de " + message.username()
                    + " al sistema de moderacion tras " + MAX_RETRIES
                    + " reintentos (" + reason + "). Se descarta.");
        }
    }

    private static String toJson(QueuedChatMessage message) {
        // Every field goes through escapeJson, which needs non-null values.
        return "{\"player_uuid\":\"" + escapeJson(message.playerUuid())
                + "\",\"username\":\"" + escapeJson(message.username())
                + "\",\"message\":\"" + escapeJson(message.message())
                + "\",\"context\":\"" + escapeJson(message.context()) + "\"}";
    }

    private void warn(String message) {
        // A null logger silences warnings.
        if (warningLogger != null) warningLogger.accept(message);
    }

    private static String escapeJson(String value) {
        StringBuilder escaped = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            switch (character) {
                case '"' -> escaped.append("\\\"");
                case '\\' -> escaped.append("\\\\");
                case '\n' -> escaped.append("\\n");
                case '\r' -> escaped.append("\\r");
                case '\t' -> escaped.append("\\t");
                default -> {
                    if (character < 0x20) escaped.append(String.format("\\u%04x", (int) character));
                    else escaped.append(character);
                }
            }
        }
        return escaped.toString();
    }

    private static Thread newDaemonThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
