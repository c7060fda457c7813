/*
 * Scans a box of blocks around a column and classifies each block as unloaded, air, transparent or
 * occluding. It keeps the world coordinates of loaded non-air blocks that are exposed. scan
 * samples the whole box into a flat byte array before the visibility pass, because exposure
 * depends on neighbours sampled later. needsRefresh decides when a stored snapshot is stale for a
 * target frame.
 */
package com.normevik.replay;

import java.util.ArrayList;
import java.util.List;

public final class ReplayLiveEnvironment {
    /**
     * Cap on returned visible blocks; reaching it marks the scan incomplete.
     */
    public static final int MAX_BLOCKS = 12_000;
    private static final byte UNLOADED = -1, AIR = 0, TRANSPARENT = 1, OCCLUDING = 2;

    public record Sample(boolean air, boolean occluding) {}
    @FunctionalInterface public interface BlockSource { Sample sample(int x, int y, int z); }
    public record Scan(List<int[]> visible, boolean complete) {}
    private static final int[][] NEIGHBORS = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};

    private ReplayLiveEnvironment() {}
    public static Scan scan(int centerX, int centerZ, int minY, int maxY, int horizontalRadius, BlockSource source) {
        // Example: radius 2 with minY 60 and maxY 63 gives a 5 by 5 by 4 box of 100 cells. A maxY
        // below minY yields an empty array and no sampling.
        int size = horizontalRadius * 2 + 1, height = maxY - minY + 1;
        byte[] states = new byte[size * size * Math.max(0, height)];
        boolean complete = true;
        for (int dx = 0; dx < size; dx++) for (int dz = 0; dz < size; dz++)
            for (int dy = 0; dy < height; dy++) {
                Sample sample = source.sample(centerX - horizontalRadius + dx, minY + dy, centerZ - horizontalRadius + dz);
                // A null sample means the block is unloaded and clears complete; air is tested
                // before occluding.
                byte state = sample == null ? UNLOADED : sample.air() ? AIR : sample.occluding() ? OCCLUDING : TRANSPARENT;
                if (state == UNLOADED) complete = false;
                states[index(dx, dy, dz, size, height)] = state;
            }
        List<int[]> visible = new ArrayList<>();
        for (int dx = 0; dx < size; dx++) for (int dz = 0; dz < size; dz++) for (int dy = 0; dy < height; dy++) {
            byte state = states[index(dx, dy, dz, size, height)];
            if ((state == TRANSPARENT || state == OCCLUDING) && exposed(states, dx, dy, dz, size, height)) {
                // The cap is checked before adding, so the scan returns early as incomplete only
                // when one more visible block exists.
                if (visible.size() == MAX_BLOCKS) return new Scan(List.copyOf(visible), false);
                visible.add(new int[]{centerX - horizontalRadius + dx, minY + dy, centerZ - horizontalRadius + dz});
            }
        }
        return new Scan(List.copyOf(visible), complete);
    }

    public static boolean needsRefresh(ReplayEnvironmentSnapshot current, ReplayFrame target, long now, long maxAgeMs) {
        if (current == null || !current.world().equals(target.world())) return true;
        if (now - current.capturedAtEpochMs() >= maxAgeMs) return true;
        double dx = target.x() - current.centerX(), dz = target.z() - current.centerZ(), dy = target.y() - current.centerY();
        // Refresh once the target is half a radius from the center. With horizontalRadius 16 that
        // is 8 blocks horizontally; vertically the limit is half of verticalRadius.
        return dx * dx + dz * dz >= Math.pow(current.horizontalRadius() / 2.0, 2)
            || Math.abs(dy) >= current.verticalRadius() / 2.0;
    }

    // A block counts as visible when it sits in the top layer of the scanned volume
    // or touches an air or transparent neighbour inside the volume.
    private static boolean exposed(byte[] states, int dx, int dy, int dz, int size, int height) {
        for (int[] n : NEIGHBORS) {
            int x = dx + n[0], y = dy + n[1], z = dz + n[2];
            if (y >= height) return true;
            // A neighbour outside the box at the sides or below never exposes a block, and an
            // unloaded neighbour does not either.
            if (x < 0 || z < 0 || y < 0 || x >= size || z >= size) continue;
            byte neighbor = states[index(x, y, z, size, height)];
            if (neighbor == AIR || neighbor == TRANSPARENT) return true;
        }
        return false;
    }

    /**
     * dy varies fastest, then dz, then dx; with size 5 and height 4, index(1,2,3) is (1*5+3)*4+2 =
     * 34.
     */
    private static int index(int dx, int dy, int dz, int size, int height) { return (dx * size + dz) * height + dy; }
}
