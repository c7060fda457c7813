/*
 * Counts of frames and events dropped or omitted during capture, with flags and text reasons.
 */
package com.normevik.replay;

import java.util.List;

public record ReplayDegradation(
        boolean degraded,
        boolean environmentIncomplete,
        long discardedPlayerFrames,
        long omittedEntityFrames,
        long discardedEvents,
        long discardedMotionFrames,
        List<String> reasons) {}
