/*
 * A server load sample: one-minute TPS, average tick time and online player count.
 */
package com.normevik.replay;

public record ReplayServerSample(long capturedAtEpochMs, double tpsOneMinute, double averageTickMillis, int onlinePlayers) {}
