package com.telderio.meetai;

/** Timers and clocks for the live session, injected so tests can drive them by hand. */
interface LiveScheduler {
    /** A scheduled task; cancelling one that already ran does nothing. */
    interface Task {
        void cancel();
    }

    Task schedule(Runnable task, long delayMs);

    /** Monotonic milliseconds, for durations. */
    long now();

    /** Wall-clock milliseconds, for event times. */
    long wallTimeMs();
}
