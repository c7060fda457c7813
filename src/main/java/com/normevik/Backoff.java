package com.normevik;

import java.util.function.DoubleSupplier;

/**
 * Backoff exponencial con jitter. La espera se duplica en cada intento desde
 * baseMs hasta un máximo, multiplicada por un factor aleatorio en [0.8, 1.2].
 */
final class Backoff {
    private final long baseMs;
    private final long maxMs;
    private final DoubleSupplier random;
    private int attempt;

    Backoff(long baseMs, long maxMs, DoubleSupplier random) {
        this.baseMs = baseMs;
        this.maxMs = maxMs;
        this.random = random;
    }

    /**
     * With base 1000 and max 30000, calls give about 1000, 2000, 4000, 8000, 16000, then 30000 on
     * every call until reset.
     */
    synchronized long next() {
        // baseMs << attempt con tope en el máximo (capado el desplazamiento para no desbordar).
        long exponential = Math.min(maxMs, baseMs << Math.min(attempt, 20));
        attempt++;
        double jitter = 0.8 + 0.4 * random.getAsDouble(); // [0.8, 1.2]
        // The result is never below 1 ms nor above maxMs, even after jitter.
        return Math.min(maxMs, Math.max(1, (long) (exponential * jitter)));
    }

    synchronized void reset() {
        attempt = 0;
    }
}
