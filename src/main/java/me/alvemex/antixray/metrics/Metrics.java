/*
 * Counts processed chunks, their total time, hidden, revealed and error counts in LongAdders, so
 * many threads can record without locking. Each sample() call turns the growth since the previous
 * call into interval rates and a recent ms-per-chunk average. These are kept in volatile fields
 * that the getters read. Totals and the lifetime average are read straight from the adder sums.
 */
package me.alvemex.antixray.metrics;

import java.util.concurrent.atomic.LongAdder;

/**
 * Lock-free processing counters. Rates are derived by {@link #sample()}.
 */
public final class Metrics {

    private final LongAdder chunks = new LongAdder();
    private final LongAdder nanos = new LongAdder();
    private final LongAdder hidden = new LongAdder();
    private final LongAdder revealed = new LongAdder();
    private final LongAdder errors = new LongAdder();

    /**
     * Snapshots of the sums at the previous sample. Only sample() and reset() write them.
     */
    private long lastChunks, lastHidden, lastRevealed, lastNanos;
    private volatile double chunksRate, hiddenRate, revealedRate, recentAvgMs;

    public void recordChunk(long elapsedNanos, int hiddenBlocks) {
        chunks.increment();
        nanos.add(elapsedNanos);
        hidden.add(hiddenBlocks);
    }

    public void recordRevealed(int count) { revealed.add(count); }

    public void recordError() { errors.increment(); }

    /** Refreshes the derived rates from the change since the previous sample. */
    public void sample() {
        long c = chunks.sum(), h = hidden.sum(), r = revealed.sum(), n = nanos.sum();
        long dc = c - lastChunks;
        // A rate is the count for one sampling interval. It equals a per-second rate only if
        // sample() runs once a second.
        chunksRate = dc;
        hiddenRate = h - lastHidden;
        revealedRate = r - lastRevealed;
        // For example, 40 chunks that took 80,000,000 ns give 2,000,000 ns each, which is 2.0 ms.
        // An interval with no chunks yields 0 rather than dividing by zero.
        recentAvgMs = dc == 0 ? 0 : (n - lastNanos) / (double) dc / 1_000_000D;
        lastChunks = c; lastHidden = h; lastRevealed = r; lastNanos = n;
    }

    public void reset() {
        chunks.reset(); nanos.reset(); hidden.reset(); revealed.reset(); errors.reset();
        // Zeroing the snapshots together with the adders keeps the next sample from producing
        // negative deltas. The derived rates keep their old values until that next sample.
        lastChunks = lastHidden = lastRevealed = lastNanos = 0;
    }

    public long chunks() { return chunks.sum(); }
    public long hidden() { return hidden.sum(); }
    public long revealed() { return revealed.sum(); }
    public long errors() { return errors.sum(); }
    public double chunksRate() { return chunksRate; }
    public double hiddenRate() { return hiddenRate; }
    public double revealedRate() { return revealedRate; }
    public double recentAverageMs() { return recentAvgMs; }

    public double averageMs() {
        long c = chunks.sum();
        // Lifetime average over every chunk since the last reset, not just the latest interval.
        return c == 0 ? 0 : nanos.sum() / (double) c / 1_000_000D;
    }
}
