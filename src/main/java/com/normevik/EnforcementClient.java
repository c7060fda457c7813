/*
 * Keeps one WebSocket session open to the backend, turns each inbound text message into a welcome,
 * an action or a live-viewer request, and writes acks and live frames back. connect creates a
 * Connection, makes it current and opens the socket. The Listener callbacks, the watchdog and
 * failed handshakes all lead to disconnected, which marks that Connection done once and schedules
 * the next connect on the scheduler thread. Action results arrive asynchronously and are acked on
 * the connection that received them, or on the current one if that has closed. Outbound frames
 * other than the hello go through the sender thread one at a time.
 */
package com.normevik;

import com.normevik.core.HttpClientCompatibility;
import com.normevik.replay.ReplayEnvironmentSnapshot;
import com.normevik.replay.ReplayLiveSnapshot;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Channel that receives actions from the backend and acknowledges them.
 *
 * Connects over WebSocket authenticating with the server credential,
 * hands each received action to the handler and confirms each action_id.
 * A watchdog checks every 30 s that some traffic arrived in the last 90 s
 * and otherwise reconnects using the backoff. Acks and live frames are
 * written in a dedicated sender thread.
 */
final class EnforcementClient {

    /**
     * Runs one action and completes with its result; handleAction acks that result, and acks a
     * synchronous throw or an exceptional completion as a failure instead.
     */
    interface ActionHandler {
        CompletableFuture<ActionResult> handle(ServerAction action);
    }

    /** Handles the live player viewer requests coming from the backend. */
    interface LiveHandler {
        /**
         * Returning false means the watch did not start, and the client then sends an ended frame
         * with WATCH_REJECTED; the three consumers send their frames on whatever connection is
         * current when they are called.
         */
        boolean watch(String requestId, java.util.UUID playerUuid, int intervalTicks,
                      int radiusBlocks, java.util.function.Consumer<ReplayLiveSnapshot> onSnapshot,
                      java.util.function.Consumer<ReplayEnvironmentSnapshot> onEnvironment,
                      java.util.function.Consumer<String> onEnded);

        /**
         * Receives the request_id of a live_unwatch message; an absent request_id, or one that is
         * not a JSON primitive, never reaches it.
         */
        void unwatch(String requestId);

        /** Closes all watchers (reconnect): they are not reattachable. */
        void unwatchAll();

        /** Forces the player's preservation and reports whether it is preserved. */
        void preserve(java.util.UUID playerUuid, java.util.function.Consumer<Boolean> onResult);
    }

    private final Logger logger;
    private final URI uri;
    private final String serverCredential;
    private final String serverId;
    private final String pluginVersion;
    /**
     * Used both as the handshake connect timeout and as the longest wait for each outbound send on
     * the sender thread.
     */
    private final Duration timeout;
    private final ActionHandler handler;
    /**
     * Null when built with the eight-argument constructor; every live message is then ignored and
     * disconnects skip unwatchAll.
     */
    private final LiveHandler liveHandler;
    /**
     * Advanced on each failed attempt, error, stale link and ordinary close, and reset only when
     * the backend sends welcome, not when the socket opens.
     */
    private final Backoff backoff;
    private final HttpClient httpClient;

    /**
     * A single thread, so connect, the watchdog and scheduled reconnects never run at the same
     * time.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
            r -> daemon(r, "NormeVik-WS-Scheduler"));
    /**
     * A single thread, so acks and live frames leave in submission order and at most one of its
     * sends is pending at a time.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(
            r -> daemon(r, "NormeVik-WS-Sender"));

    /** One connection attempt. */
    private final class Connection {
        final long id = connectionSeq.incrementAndGet();
        final long openedAt = System.currentTimeMillis();
        /**
         * Stays null until onOpen or the buildAsync completion sets it; senders and the watchdog
         * treat null as not yet usable.
         */
        volatile WebSocket ws;
        volatile long lastSeen = System.currentTimeMillis();
        /**
         * Set only by a welcome message; status reports connected only while this is true and done
         * is false.
         */
        volatile boolean welcomed;
        /**
         * Set once, under the client monitor in disconnected; a done Connection is never reopened.
         */
        volatile boolean done;
    }

    private static final long WATCHDOG_MS = 30_000L;
    /**
     * With checks every 30 s, a link silent since t=0 is aborted at the first check after t=90 s,
     * so after 90 to 120 s of silence.
     */
    private static final long STALE_MS = 90_000L;
    /**
     * Fixed delay for the credential, authorisation and replacement close codes, used instead of
     * the backoff.
     */
    private static final long LONG_BACKOFF_MS = 60_000L;

    /**
     * Replaced by each connect, so after a reconnect older Connections are no longer current.
     */
    private volatile Connection current;
    private volatile boolean closed;
    private final AtomicLong connectionSeq = new AtomicLong();
    /**
     * Read only by status; reconnects counts every disconnection, including a failed first
     * attempt.
     */
    private final AtomicLong received = new AtomicLong();
    private final AtomicLong succeeded = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong reconnects = new AtomicLong();

    EnforcementClient(Logger logger, URI uri, String serverCredential, String serverId,
                      String pluginVersion, Duration timeout, ActionHandler handler, Backoff backoff) {
        this(logger, uri, serverCredential, serverId, pluginVersion, timeout, handler, null, backoff);
    }

    EnforcementClient(Logger logger, URI uri, String serverCredential, String serverId,
                      String pluginVersion, Duration timeout, ActionHandler handler,
                      LiveHandler liveHandler, Backoff backoff) {
        this.logger = logger;
        this.uri = uri;
        this.serverCredential = serverCredential;
        this.serverId = serverId;
        this.pluginVersion = pluginVersion;
        this.timeout = timeout;
        this.handler = handler;
        this.liveHandler = liveHandler;
        this.backoff = backoff;
        // No connection is made here; start opens the first one.
        this.httpClient = HttpClient.newBuilder().connectTimeout(timeout).build();
    }

    void start() {
        // The first attempt runs at once on the scheduler thread, and the first watchdog check
        // comes 30 s later.
        scheduler.execute(this::connect);
        scheduler.scheduleWithFixedDelay(this::watchdog, WATCHDOG_MS, WATCHDOG_MS, TimeUnit.MILLISECONDS);
    }

    void shutdown() {
        // Set first so that any close callback following the close sent below finds closed and
        // schedules no reconnect.
        closed = true;
        Connection conn = current;
        if (conn != null && conn.ws != null) {
            conn.ws.sendClose(WebSocket.NORMAL_CLOSURE, "plugin deshabilitado");
        }
        scheduler.shutdownNow();
        // Queued acks and frames get up to one second to drain before the sender thread is
        // interrupted.
        sender.shutdown();
        try {
            sender.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        sender.shutdownNow();
        HttpClientCompatibility.close(httpClient);
    }

    String status() {
        Connection conn = current;
        // Example: welcomed, not done and opened 125400 ms ago gives "conectado hace 125s",
        // because of integer division.
        String link = conn != null && conn.welcomed && !conn.done
                ? "conectado hace " + (System.currentTimeMillis() - conn.openedAt) / 1000L + "s"
                : "desconectado";
        return "canal de ejecucion " + link
                + " (" + uri.getHost() + ", server-id=" + serverId + "), "
                + "ordenes: recibidas=" + received.get()
                + ", ejecutadas=" + succeeded.get()
                + ", fallidas=" + failed.get()
                + ", reconexiones=" + reconnects.get() + ".";
    }

    // --- Connection lifecycle -----------------------------------------------

    private void connect() {
        if (closed) {
            return;
        }
        Connection conn = new Connection();
        // Published before the socket opens; until onOpen sets ws, acks find no usable channel and
        // live frames are dropped.
        current = conn;
        try {
            httpClient.newWebSocketBuilder()
                    .header("x-api-key", serverCredential)
                    .connectTimeout(timeout)
                    .buildAsync(uri, new Listener(conn))
                    .whenComplete((ws, error) -> {
                        if (error != null) {
                            logger.warning("No se pudo abrir el canal de ejecucion ("
                                    + rootMessage(error) + ").");
                            // A failed handshake counts as a disconnection, so the backoff sets
                            // the delay before the retry.
                            disconnected(conn, backoff.next());
                        } else {
                            // Normally the same socket that onOpen already stored.
                            conn.ws = ws;
                        }
                    });
        } catch (RuntimeException e) {
            // Covers errors thrown before any future exists, sending them to the same retry path.
            logger.warning("No se pudo iniciar el canal de ejecucion: " + e.getMessage());
            disconnected(conn, backoff.next());
        }
    }

    private void disconnected(Connection conn, long delayMs) {
        // The same Connection can be reported by a failed handshake, onError, onClose and the
        // watchdog; the monitor lets only the first report count and schedule a reconnect.
        synchronized (this) {
            if (closed || conn.done) {
                return;
            }
            conn.done = true;
        }
        reconnects.incrementAndGet();
        if (liveHandler != null) {
            // The session is not reattachable: the viewer reconnects its watch.
            liveHandler.unwatchAll();
        }
        try {
            // After shutdownNow the scheduler rejects this, which the catch absorbs.
            scheduler.schedule(this::connect, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // Plugin shutting down.
        }
    }

    private void watchdog() {
        Connection conn = current;
        if (conn == null || conn.done || conn.ws == null) {
            return; // a reconnect is already scheduled
        }
        if (System.currentTimeMillis() - conn.lastSeen > STALE_MS) {
            logger.warning("El canal de ejecucion no responde; se reconecta.");
            // Abort drops the socket without a closing handshake; any later callback for this
            // Connection stops at the done check in disconnected.
            conn.ws.abort();
            disconnected(conn, backoff.next());
        }
    }

    // --- Inbound messages ----------------------------------------------------

    private void handleText(Connection conn, String text) {
        Protocol.Incoming message = Protocol.parse(text);
        switch (message.type()) {
            case "welcome" -> {
                conn.welcomed = true;
                backoff.reset();
                logger.info("Canal de ejecucion conectado (" + uri.getHost() + ").");
            }
            // Passes conn so that the ack can go back on the connection that received the action.
            case "action" -> handleAction(conn, message);
            case "live_watch" -> handleLiveWatch(message);
            case "live_unwatch" -> handleLiveUnwatch(message);
            case "live_preserve" -> handleLivePreserve(message);
            default -> logger.fine("Mensaje del backend ignorado: " + message.type());
        }
    }

    // --- Realtime player viewer ----------------------------------------------

    private void handleLiveWatch(Protocol.Incoming message) {
        if (liveHandler == null || message.payload() == null) {
            return;
        }
        try {
            com.google.gson.JsonObject payload = message.payload();
            // A missing field makes get return null and the chained call throw; that, a bad UUID
            // or a non-numeric interval lands in the catch, which logs and sends nothing back.
            String requestId = payload.get("request_id").getAsString();
            java.util.UUID playerUuid = java.util.UUID.fromString(
                    payload.get("player_uuid").getAsString());
            int intervalTicks = payload.get("interval_ticks").getAsInt();
            int radiusBlocks = payload.get("radius_blocks").getAsInt();
            // The callbacks capture requestId, so every frame is tagged with its request and goes
            // out through sendCurrent.
            boolean started = liveHandler.watch(
                    requestId, playerUuid, intervalTicks, radiusBlocks,
                    snapshot -> sendCurrent(Protocol.liveFrame(requestId, snapshot)),
                    environment -> Protocol.liveEnvironment(requestId, environment)
                            .forEach(this::sendCurrent),
                    reason -> sendCurrent(Protocol.liveEnded(requestId, reason)));
            if (!started) {
                // A refused watch is answered with an ended frame rather than with silence.
                sendCurrent(Protocol.liveEnded(requestId, "WATCH_REJECTED"));
            }
        } catch (RuntimeException exception) {
            logger.warning("Solicitud live_watch inválida: " + exception.getMessage());
        }
    }

    private void handleLiveUnwatch(Protocol.Incoming message) {
        if (liveHandler == null || message.payload() == null) {
            return;
        }
        var requestId = message.payload().get("request_id");
        // Unlike watch and preserve, a malformed unwatch is dropped without a log.
        if (requestId != null && requestId.isJsonPrimitive()) {
            liveHandler.unwatch(requestId.getAsString());
        }
    }

    private void handleLivePreserve(Protocol.Incoming message) {
        if (liveHandler == null || message.payload() == null) {
            return;
        }
        try {
            String requestId = message.payload().get("request_id").getAsString();
            java.util.UUID playerUuid = java.util.UUID.fromString(
                    message.payload().get("player_uuid").getAsString());
            // The result can arrive later through the callback and is then sent on whichever
            // connection is current.
            liveHandler.preserve(playerUuid,
                    preserved -> sendCurrent(Protocol.livePreserveResult(requestId, preserved)));
        } catch (RuntimeException exception) {
            logger.warning("Solicitud live_preserve inválida: " + exception.getMessage());
        }
    }

    /** Sends a live frame on the current connection or discards it (best effort). */
    private void sendCurrent(String json) {
        // Live frames are best effort: a frame that cannot be sent is dropped without a log,
        // unlike acks.
        Connection target = current;
        // The connection is read once, so the check and the queued send use the same object.
        if (target == null || target.done || target.ws == null) {
            return;
        }
        try {
            sender.execute(() -> {
                try {
                    // The WebSocket refuses a send while another is pending, so each frame waits
                    // for its own before the sender takes the next one.
                    target.ws.sendText(json, true).get(timeout.toMillis(), TimeUnit.MILLISECONDS);
                } catch (Exception ignored) {
                    // Frame discarded.
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Shutdown in progress: the frame is discarded.
        }
    }

    /** The action is confirmed with its result. It never disconnects the client. */
    private void handleAction(Connection conn, Protocol.Incoming message) {
        // Counted before validation, so received includes malformed orders; a malformed order
        // without an actionId is counted nowhere else.
        received.incrementAndGet();
        if (message.action() == null) {
            // Malformed order: not executed; report it so the backend
            // does not keep it queued forever.
            logger.warning("Orden mal formada: " + message.error());
            if (message.actionId() != null) {
                failed.incrementAndGet();
                sendAck(conn, message.actionId(), ActionResult.failure(message.error()));
            }
            return;
        }
        ServerAction action = message.action();
        CompletableFuture<ActionResult> outcome;
        try {
            // A synchronous throw becomes a failed future, so it takes the same ack path as an
            // asynchronous failure.
            outcome = handler.handle(action);
        } catch (RuntimeException e) {
            outcome = CompletableFuture.failedFuture(e);
        }
        outcome.whenComplete((result, error) -> {
            // Only the exception class name goes into the failure text: an IllegalStateException
            // thrown by handle is acked as "Error interno del plugin: IllegalStateException".
            ActionResult finalResult = error == null ? result
                    : ActionResult.failure("Error interno del plugin: " + error.getClass().getSimpleName());
            (finalResult.ok() ? succeeded : failed).incrementAndGet();
            sendAck(conn, action.id(), finalResult);
        });
    }

    // --- Outbound ------------------------------------------------------------

    private void sendAck(Connection origin, String id, ActionResult result) {
        // If the original connection is already closed, the ack
        // travels over the current one.
        Connection target = origin.done ? current : origin;
        // The fallback connection may itself be unusable, for example a new one still waiting for
        // onOpen; the ack is then only logged as missing.
        if (target == null || target.done || target.ws == null) {
            logger.warning("Sin canal para confirmar la orden " + id
                    + "; el backend la reenviara.");
            return;
        }
        String json = Protocol.ack(id, result.ok(), result.error());
        try {
            sender.execute(() -> {
                try {
                    // Waits for the send to finish so the next queued frame never overlaps a
                    // pending one; a timeout or failure is logged with the id and is not retried.
                    target.ws.sendText(json, true)
                            .get(timeout.toMillis(), TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    logger.warning("No se pudo enviar la confirmacion de la orden " + id
                            + ": " + rootMessage(e));
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Shutdown in progress.
        }
    }

    // --- WebSocket callbacks --------------------------------------------------

    private final class Listener implements WebSocket.Listener {

        private final Connection conn;
        /**
         * Collects text fragments until the one marked last arrives; each Connection has its own
         * Listener, so fragments never mix across connections.
         */
        private final StringBuilder partial = new StringBuilder();

        Listener(Connection conn) {
            this.conn = conn;
        }

        @Override
        public void onOpen(WebSocket ws) {
            // Published here so the connection is usable before buildAsync completes.
            conn.ws = ws;
            // Opening counts as traffic, so the watchdog measures silence from here.
            conn.lastSeen = System.currentTimeMillis();
            // The hello is sent directly from the callback, not through the sender, and is the
            // first frame on the socket.
            ws.sendText(Protocol.hello(serverId, pluginVersion), true);
            // Requests exactly one more message; each callback below requests the next one, or
            // delivery stops.
            ws.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            conn.lastSeen = System.currentTimeMillis();
            partial.append(data);
            if (last) {
                String text = partial.toString();
                // Cleared before handling, so a throwing handler leaves no stale text for the next
                // message.
                partial.setLength(0);
                try {
                    // A failure in one message is logged and receiving continues, because
                    // request(1) below still runs.
                    handleText(conn, text);
                } catch (RuntimeException e) {
                    logger.warning("Error procesando un mensaje del backend: " + e);
                }
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPing(WebSocket ws, ByteBuffer message) {
            conn.lastSeen = System.currentTimeMillis();
            ws.sendPong(message); // keepalive owed by this server to the backend
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
            conn.lastSeen = System.currentTimeMillis();
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            long delay;
            // The credential rejection, authorisation and replacement codes wait the fixed 60 s;
            // any other code uses the backoff.
            if (statusCode == 4401) {
                logger.warning("El backend rechazó la credencial del canal de ejecucion (4401). Revisa server-credential y que incluya sanctions:receive y/o replays:write.");
                delay = LONG_BACKOFF_MS;
            } else if (statusCode == 4403) {
                logger.warning("El backend no autorizó el WebSocket para server-credential (4403): "
                        + reason + ". Comprueba los scopes sanctions:receive y/o replays:write.");
                delay = LONG_BACKOFF_MS;
            } else if (statusCode == 4000) {
                // Another connection for the same server_id replaced this one.
                logger.warning("Otra conexión para este mismo servidor ("
                        + serverId + ") reemplazó este canal (4000). Se reintenta en 60 s.");
                delay = LONG_BACKOFF_MS;
            } else {
                logger.info("Canal de ejecucion cerrado (" + statusCode
                        + (reason.isEmpty() ? "" : ": " + reason) + ").");
                delay = backoff.next();
            }
            disconnected(conn, delay);
            // The close is echoed to the backend after the reconnect has been scheduled.
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            logger.warning("Error en el canal de ejecucion: " + rootMessage(error));
            disconnected(conn, backoff.next());
        }
    }

    // --- Utilities -------------------------------------------------------------

    private static String rootMessage(Throwable error) {
        Throwable root = error;
        // Walks to the innermost cause, and the self-reference check stops a cause that points to
        // itself; a CompletionException caused by an IOException with message m yields
        // "IOException: m".
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getClass().getSimpleName()
                + (root.getMessage() == null ? "" : ": " + root.getMessage());
    }

    private static Thread daemon(Runnable r, String name) {
        Thread thread = new Thread(r, name);
        // Daemon threads do not keep the JVM running if shutdown is never called.
        thread.setDaemon(true);
        return thread;
    }
}
