/*
 * Checks two utilities. BlockPos packing must round-trip at the coordinate limits, and chunk keys
 * of chunks with mixed signs must stay distinct. Metrics must turn recorded chunks into per-sample
 * rates and averages.
 */
package me.alvemex.antixray;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import me.alvemex.antixray.metrics.Metrics;
import me.alvemex.antixray.util.BlockPos;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void blockPositionsRoundTripAndChunkKeysDiffer() {
        int[][] positions = {{-30_000_000, -2048, 30_000_000}, {30_000_000, 2047, -30_000_000}, {-1, -1, -1}, {-17, 0, 16}};
        for (int[] p : positions) {
            long packed = BlockPos.pack(p[0], p[1], p[2]);
            assertArrayEquals(p, new int[] {BlockPos.x(packed), BlockPos.y(packed), BlockPos.z(packed)});
        }
        assertEquals(4, Set.of(BlockPos.chunkKey(0, -1), BlockPos.chunkKey(-1, 0), BlockPos.chunkKey(1, -1), BlockPos.chunkKey(-1, -1)).size());
    }

    @Test
    void metricsSampleDeltasAndResetBaselines() {
        Metrics m = new Metrics();
        // recordChunk takes nanoseconds and a hidden count: 2 ms and 4 ms average to 3.0 ms, and 3
        // plus 5 give a hidden rate of 8.
        m.recordChunk(2_000_000, 3);
        m.recordChunk(4_000_000, 5);
        m.sample();
        assertEquals(2, m.chunksRate());
        assertEquals(8, m.hiddenRate());
        assertEquals(3.0, m.recentAverageMs(), 1e-9);
        m.recordChunk(1_000_000, 1);
        m.recordRevealed(4);
        m.sample();
        assertEquals(1, m.chunksRate());
        assertEquals(4, m.revealedRate());
        assertEquals(1.0, m.recentAverageMs(), 1e-9);
        // After reset only the chunks recorded since then count, and the revealed rate drops to 0.
        m.reset();
        m.recordChunk(6_000_000, 2);
        m.sample();
        assertEquals(1, m.chunksRate());
        assertEquals(2, m.hiddenRate());
        assertEquals(0, m.revealedRate());
        assertEquals(6.0, m.recentAverageMs(), 1e-9);
    }
}
