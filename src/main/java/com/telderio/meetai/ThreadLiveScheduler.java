/*
 * Runs delayed tasks one at a time on a single daemon thread, so it never keeps the process alive,
 * and supplies a monotonic millisecond clock for intervals alongside wall-clock time. A runtime
 * exception thrown by a task is printed rather than propagated, so the thread keeps serving later
 * tasks.
 */
package com.telderio.meetai;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class ThreadLiveScheduler implements LiveScheduler {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "live-session");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public Task schedule(Runnable task, long delayMs) {
        ScheduledFuture<?> future = executor.schedule(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, Math.max(0L, delayMs), TimeUnit.MILLISECONDS);
        // Cancelling passes false, so a task that is already running is not interrupted.
        return () -> future.cancel(false);
    }

    @Override
    public long now() {
        return System.nanoTime() / 1_000_000L;
    }

    @Override
    public long wallTimeMs() {
        return System.currentTimeMillis();
    }

    void shutdown() {
        executor.shutdownNow();
    }
}
