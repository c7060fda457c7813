// Stand-in server for running NormeVik here; not a real Minecraft server.
package com.normevik.standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The main thread ("Server thread"), ticking 20 times a second, and the pool for asynchronous
 * tasks. Between ticks the main thread also runs the server's own actions (typed lines) as they
 * arrive. Tick times and TPS are measured on the real loop.
 */
final class StandInScheduler implements BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;
    private static final int DURATION_SAMPLES = 100;
    private static final int START_SAMPLES = 15 * 60 * 20 + 1;

    private final Output out;
    private final Thread mainThread;
    private final LinkedBlockingQueue<Runnable> actions = new LinkedBlockingQueue<>();
    private final List<SyncTask> syncTasks = new ArrayList<>();
    private final Set<AsyncTask> asyncTasks = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService async;
    private volatile boolean running = true;
    private volatile boolean ticking;
    private volatile long currentTick;

    private final long[] tickDurations = new long[DURATION_SAMPLES];
    private int durationCount;
    private int durationIndex;
    private final long[] tickStarts = new long[START_SAMPLES];
    private int startCount;
    private int startIndex;
    private long firstTickStart = -1L;

    StandInScheduler(Output out) {
        this.out = out;
        this.mainThread = new Thread(this::loop, "Server thread");
        AtomicInteger asyncThreads = new AtomicInteger();
        this.async = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StandIn async #" + asyncThreads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    void startMainThread() {
        mainThread.start();
    }

    /** Starts the 20 ticks a second; until then the main thread only runs the server's actions. */
    void beginTicking() {
        actions.add(() -> ticking = true);
    }

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs the action on the main thread and waits for it; its exception reaches the caller. */
    void callOnMain(Runnable action) {
        if (isMainThread()) {
            action.run();
            return;
        }
        if (!running) {
            throw new IllegalStateException("El servidor esta detenido");
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        actions.add(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable failure) {
                done.completeExceptionally(failure);
            }
        });
        try {
            done.join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw e;
        }
    }

    /** Runs the action on the async pool and waits for it. */
    void callAsync(Runnable action) {
        CompletableFuture.runAsync(action, async).join();
    }

    /** Ends the main loop after the action running now, and waits for the thread. */
    void stopMainThread() {
        running = false;
        actions.add(() -> {
        });
        if (!isMainThread()) {
            try {
                mainThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Lets running async tasks finish for up to the timeout; true when all did. */
    boolean shutdownAsync(long timeoutMillis) {
        async.shutdown();
        try {
            if (async.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
                return true;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        async.shutdownNow();
        return false;
    }

    private void loop() {
        long nextTickAt = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            if (ticking && now >= nextTickAt) {
                tick(now);
                nextTickAt += TICK_NANOS;
                // A late tick is not made up with a burst: the TPS shows the delay.
                nextTickAt = Math.max(nextTickAt, System.nanoTime());
                continue;
            }
            try {
                Runnable action = actions.poll(ticking ? nextTickAt - now : TICK_NANOS, TimeUnit.NANOSECONDS);
                if (action != null) {
                    action.run();
                }
            } catch (InterruptedException e) {
                running = false;
            }
            if (!ticking) {
                nextTickAt = System.nanoTime();
            }
        }
        // Actions queued while stopping still run, so nobody waits for them forever.
        Runnable action;
        while ((action = actions.poll()) != null) {
            action.run();
        }
    }

    private void tick(long startedAt) {
        recordStart(startedAt);
        long tick = ++currentTick;
        List<SyncTask> due = new ArrayList<>();
        synchronized (syncTasks) {
            syncTasks.removeIf(task -> task.cancelled);
            for (SyncTask task : syncTasks) {
                if (task.nextTick <= tick) {
                    due.add(task);
                }
            }
            due.sort(Comparator.comparingLong((SyncTask task) -> task.nextTick).thenComparingInt(task -> task.id));
            for (SyncTask task : due) {
                if (task.period <= 0) {
                    syncTasks.remove(task);
                }
            }
        }
        for (SyncTask task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.period > 0) {
                task.nextTick = tick + task.period;
            }
            try {
                task.runnable.run();
            } catch (Throwable failure) {
                out.error("Error en la tarea #" + task.id + " de " + task.plugin.getName() + ": " + failure,
                        failure);
            }
        }
        recordDuration(System.nanoTime() - startedAt);
    }

    // ---- BukkitScheduler ----

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return sync(plugin, task, 0L, 0L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        return sync(plugin, task, delayTicks, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // Any period of 0 or less repeats every tick here, while CraftBukkit turns only a period
        // of 0 into 1 and runs a task with a negative period just once.
        return sync(plugin, task, delayTicks, Math.max(1L, periodTicks));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        check(plugin, task);
        AsyncTask handle = new AsyncTask(ids.incrementAndGet(), plugin);
        handle.future = new FutureTask<>(() -> {
            try {
                task.run();
            } catch (Throwable failure) {
                out.error("Error en la tarea asincrona #" + handle.id + " de " + plugin.getName() + ": "
                        + failure, failure);
            }
        }, null) {
            @Override
            protected void done() {
                asyncTasks.remove(handle);
            }
        };
        asyncTasks.add(handle);
        async.execute(handle.future);
        return handle;
    }

    /** Cancels every task of the plug-in; async runs already started finish. */
    void cancelTasks(Plugin plugin) {
        synchronized (syncTasks) {
            for (SyncTask task : syncTasks) {
                if (task.plugin == plugin) {
                    task.cancel();
                }
            }
        }
        for (AsyncTask task : asyncTasks) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    private BukkitTask sync(Plugin plugin, Runnable runnable, long delayTicks, long periodTicks) {
        check(plugin, runnable);
        SyncTask task = new SyncTask(ids.incrementAndGet(), plugin, runnable, periodTicks);
        synchronized (syncTasks) {
            task.nextTick = currentTick + Math.max(1L, delayTicks);
            syncTasks.add(task);
        }
        return task;
    }

    private static void check(Plugin plugin, Runnable task) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (task == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
    }

    // ---- measurements ----

    private synchronized void recordStart(long nanos) {
        if (firstTickStart < 0L) {
            firstTickStart = nanos;
        }
        tickStarts[startIndex] = nanos;
        startIndex = (startIndex + 1) % START_SAMPLES;
        startCount = Math.min(startCount + 1, START_SAMPLES);
    }

    private synchronized void recordDuration(long nanos) {
        tickDurations[durationIndex] = nanos;
        durationIndex = (durationIndex + 1) % DURATION_SAMPLES;
        durationCount = Math.min(durationCount + 1, DURATION_SAMPLES);
    }

    /** Mean time of the last 100 ticks' work, in milliseconds. */
    synchronized double averageTickMillis() {
        if (durationCount == 0) {
            return 0D;
        }
        long total = 0L;
        for (int i = 0; i < durationCount; i++) {
            total += tickDurations[i];
        }
        return total / (double) durationCount / 1_000_000D;
    }

    /** Ticks per second over the last 1, 5 and 15 minutes (or since start), at most 20. */
    synchronized double[] tps() {
        long now = System.nanoTime();
        return new double[] {tps(now, 60L), tps(now, 300L), tps(now, 900L)};
    }

    private double tps(long now, long seconds) {
        if (startCount == 0) {
            return 20D;
        }
        long windowStart = Math.max(now - seconds * 1_000_000_000L, firstTickStart);
        int ticks = 0;
        for (int i = 1; i <= startCount; i++) {
            long start = tickStarts[(startIndex - i + START_SAMPLES) % START_SAMPLES];
            if (start < windowStart) {
                break;
            }
            ticks++;
        }
        long span = now - windowStart;
        if (span < TICK_NANOS) {
            return 20D;
        }
        return Math.min(20D, ticks * 1_000_000_000D / span);
    }

    // ---- tasks ----

    private static final class SyncTask implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        volatile long nextTick;
        volatile boolean cancelled;

        SyncTask(int id, Plugin plugin, Runnable runnable, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    private static final class AsyncTask implements BukkitTask {
        final int id;
        final Plugin plugin;
        volatile FutureTask<Void> future;
        volatile boolean cancelled;

        AsyncTask(int id, Plugin plugin) {
            this.id = id;
            this.plugin = plugin;
        }

        @Override
        public void cancel() {
            cancelled = true;
            future.cancel(false);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
