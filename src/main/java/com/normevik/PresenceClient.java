package com.normevik;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

// Cola asíncrona de eventos de conexión y su worker. La cola acotada descarta el
// más viejo en vez de crecer sin límite durante un corte; `status()` expone los
// contadores de enviados, reintentos y descartados.
final class PresenceClient {
    interface Transport {
        // Códigos 5xx/429/red activan reintento; 2xx confirma; resto se descarta.
        int send(String eventJson) throws IOException, InterruptedException;
    }

    private final Logger logger;
    private final Transport transport;
    private final Sleeper sleeper;
    private final Backoff backoff;
    private final String serverId;
    private final int maxQueueSize;
    private final Object lock = new Object();
    private final Deque<PresenceEvent> queue = new ArrayDeque<>();
    private volatile boolean closed;
    /**
     * Guarded by lock. It is true while the worker delivers an event it already took off the
     * queue, so close() waits for that event too.
     */
    private boolean sending;
    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong retried = new AtomicLong();
    private final Thread worker;

    PresenceClient(Logger logger, Transport transport, Sleeper sleeper, Backoff backoff,
                   String serverId, int maxQueueSize) {
        this.logger = logger; this.transport = transport; this.sleeper = sleeper;
        this.backoff = backoff; this.serverId = serverId;
        // A size of 0 or below becomes 1, so the queue always holds at least the newest event.
        this.maxQueueSize = Math.max(1, maxQueueSize);
        this.worker = new Thread(this::run, "NormeVik-Presence");
        worker.setDaemon(true);
    }

    void start() { worker.start(); }

    // Cola en memoria, no durable: tras un corte largo del backend se pierden los
    // eventos más viejos antes que retener memoria del proceso Minecraft sin límite.
    void enqueue(PresenceEvent event) {
        synchronized (lock) {
            if (closed) return;
            // When the queue is full the oldest event goes. For example, with max 3 and 3 queued,
            // the first is dropped and the new one appended.
            if (queue.size() >= maxQueueSize) {
                queue.pollFirst();
                dropped.incrementAndGet();
            }
            queue.addLast(event);
            lock.notifyAll();
        }
    }

    String status() {
        int queued; synchronized (lock) { queued = queue.size(); }
        return "cola=" + queued + "/" + maxQueueSize + ", enviados=" + sent.get()
                + ", reintentos=" + retried.get() + ", descartados=" + dropped.get();
    }

    void close(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            long left;
            // Waits until the queue is empty and nothing is in flight, or the deadline passes. The
            // left > 0 guard matters because wait(0) would block with no limit.
            while ((!queue.isEmpty() || sending) && (left = deadline - System.currentTimeMillis()) > 0) {
                try { lock.wait(left); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
            closed = true; dropped.addAndGet(queue.size()); queue.clear(); lock.notifyAll();
        }
        // The interrupt wakes a worker blocked in wait() or in a retry sleep. An interrupt during
        // delivery counts the event in hand as dropped and ends the worker.
        worker.interrupt();
    }

    private void run() {
        while (true) {
            PresenceEvent event;
            synchronized (lock) {
                while (queue.isEmpty()) {
                    if (closed) return;
                    try { lock.wait(); } catch (InterruptedException e) { return; }
                }
                // sending is set under the same lock as the poll, so close() never sees an empty
                // queue with the event not yet marked in flight.
                event = queue.pollFirst();
                sending = true;
            }
            // sending se limpia siempre, para que close() no siga esperando a un
            // envío ya terminado.
            try { deliver(event); }
            catch (InterruptedException e) { dropped.incrementAndGet(); return; }
            finally { synchronized (lock) { sending = false; lock.notifyAll(); } }
        }
    }

    private void deliver(PresenceEvent event) throws InterruptedException {
        String json = PresenceProtocol.toJson(event, serverId);
        // closed is volatile and rechecked before every attempt, so close() stops retries after
        // the current attempt.
        while (!closed) {
            String failure;
            try {
                int status = transport.send(json);
                if (status >= 200 && status < 300) {
                    sent.incrementAndGet(); backoff.reset(); return;
                }
                // Any non-2xx status below 500 except 429, including 1xx and 3xx, is dropped
                // without retry.
                if (status != 429 && status < 500) {
                    dropped.incrementAndGet();
                    logger.warning("El backend rechazo un evento de conexion (" + event.type()
                            + ", HTTP " + status + (status == 401
                                    ? "; revisa server-credential cgs_ y su scope presence:write" : "") + "). Se descarta.");
                    return;
                }
                failure = "HTTP " + status;
            } catch (IOException e) { failure = "error de red (" + e.getClass().getSimpleName() + ")"; }
            // La espera ocurre con la cola sin tocar: el orden de entrada se preserva
            // aunque un fallo retrase a todos los eventos posteriores.
            long delay = backoff.next(); retried.incrementAndGet();
            logger.warning("No se pudo enviar el evento de conexion (" + failure
                    + "); reintentando en " + delay + "ms.");
            sleeper.sleep(delay);
        }
        dropped.incrementAndGet(); // apagado durante un reintento
    }

    interface Sleeper { void sleep(long millis) throws InterruptedException; }
}
