package com.telderio.meetai;

/**
 * Pure socket-loss retry schedule: exponential backoff 500 ms → 1 s → 2 s → 4 s, then holding at
 * its 5 s cap. {@link #GRACE_MS} bounds how long a disconnect may last, and
 * {@link #MAX_FAILURES_IN_A_ROW} bounds how many consecutive failures are retried. Pure so the
 * schedule can be unit-tested without a thread.
 */
final class ReconnectPolicy {
    private static final long BASE_DELAY_MS = 500;
    private static final long MAX_DELAY_MS = 5_000;
    static final long GRACE_MS = 10 * 60 * 1_000L;
    static final int MAX_FAILURES_IN_A_ROW = 20;

    private ReconnectPolicy() {}

    /** The delay before attempt number {@code failuresInARow} (1-based), capped at 5 s. */
    static long delayMs(int failuresInARow) {
        // Attempts below 1 count as 1, and the shift stops at 10 long before the cap matters; e.g.
        // attempt 5 gives 500 × 16 = 8000 ms, capped to 5000.
        int shift = Math.min(Math.max(failuresInARow - 1, 0), 10);
        return Math.min(BASE_DELAY_MS * (1L << shift), MAX_DELAY_MS);
    }

    /** Whether the disconnect has lasted at least the grace period. */
    static boolean isExpired(long disconnectedForMs) {
        // A disconnect of exactly the grace period already counts as expired.
        return disconnectedForMs >= GRACE_MS;
    }

    /** Whether a run of this many failures should stop further retries. */
    static boolean shouldGiveUp(int failuresInARow) {
        return failuresInARow >= MAX_FAILURES_IN_A_ROW;
    }
}
