/*
 * Capture limits stored in the header; read checks the duration, actor count and sample rate.
 */
package com.normevik.replay;

public record ReplayCaptureLimits(int maxDurationMs, int maxActors, int sampleRateTicks,
    int entitySampleRateTicks, int environmentRadiusBlocks, int environmentVerticalRadiusBlocks,
    int maxNearbyEntitiesPerTick, int maxFluidEventsPerSecond) {}
