/*
 * Stored block volume around a center; needsRefresh compares its world, age, center and radii.
 */
package com.normevik.replay;

import java.util.List;

public record ReplayEnvironmentSnapshot(long capturedAtEpochMs, String world, int centerX, int centerY, int centerZ,
    int horizontalRadius, int verticalRadius, boolean complete, List<ReplayBlockState> blocks) {}
