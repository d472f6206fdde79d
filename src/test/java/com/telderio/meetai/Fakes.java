/*
 * Test doubles that let the engine and speech tests run with no real time, network or audio.
 * Scheduler keeps delayed tasks in a list and runs them only when a test calls advance. Transport
 * records each connect as a Socket, and the test plays the server by calling that socket's
 * listener. Speech and Output record each request and write in order. Tests read these public
 * fields and also set some of them, such as Scheduler.now or Socket.queued, to steer the code
 * under test.
 */
package com.telderio.meetai;

import java.util.ArrayList;
import java.util.List;

/** Hand-driven scheduler, transport, speech client and speaker output for the unit tests. */
final class Fakes {
    private Fakes() {}

    static final class Scheduler implements LiveScheduler {
        /**
         * The clock starts at 1_000, so time elapsed in a test is now - 1_000; now() and
         * wallTimeMs() both return this one value.
         */
        long now = 1_000;
        private final List<Object[]> tasks = new ArrayList<>();

        @Override
        public Task schedule(Runnable task, long delayMs) {
            // Each entry is {due time, task}, and the due time is fixed when the task is
            // scheduled.
            Object[] entry = {now + delayMs, task};
            tasks.add(entry);
            // Removal uses the identity of this entry array, so two tasks with the same time and
            // runnable stay separate, and cancelling a task that has already run removes nothing.
            return () -> tasks.remove(entry);
        }

        @Override
        public long now() {
            return now;
        }

        @Override
        public long wallTimeMs() {
            return now;
        }

        /** Runs every task due up to now + ms, in time order. */
        void advance(long ms) {
            long target = now + ms;
            while (true) {
                Object[] next = null;
                for (Object[] t : tasks) {
                    // Each pass picks the earliest task due at or before target, and the strict <
                    // keeps tasks with equal times in the order they were added. A task that a
                    // running task schedules inside the window is found by a later pass: at now
                    // 1000, advance(500) also runs a task scheduled with delay 0 from inside a
                    // task due at 1500.
                    if ((long) t[0] <= target && (next == null || (long) t[0] < (long) next[0])) {
                        next = t;
                    }
                }
                if (next == null) {
                    break;
                }
                tasks.remove(next);
                // The clock moves to the task's due time before the task runs, so time read inside
                // the task is the time it was due, and max keeps the clock from stepping back.
                now = Math.max(now, (long) next[0]);
                ((Runnable) next[1]).run();
            }
            // The clock ends on target even when no task was due exactly then.
            now = target;
        }
    }

    static final class Socket implements LiveTransport.Connection {
        final String url;
        final LiveTransport.Listener listener;
        /**
         * Text frames are kept in send order, with each binary frame written as "<LENGTH>", so
         * tests can check how audio and control messages interleave.
         */
        final List<String> texts = new ArrayList<>();
        int binaryBytes;
        /**
         * Tests set this value to report a backed-up send queue.
         */
        long queued;
        /**
         * -1 means close was never called.
         */
        int closedWith = -1;
        boolean cancelled;

        Socket(String url, LiveTransport.Listener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        public boolean sendText(String text) {
            texts.add(text);
            return true;
        }

        @Override
        public boolean sendBinary(byte[] bytes, int length) {
            texts.add("<" + length + ">");
            binaryBytes += length;
            return true;
        }

        @Override
        public long queueSize() {
            return queued;
        }

        @Override
        public void close(int code, String reason) {
            closedWith = code;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    static final class Transport implements LiveTransport {
        final List<Socket> sockets = new ArrayList<>();

        @Override
        public Connection connect(String url, Listener listener) {
            Socket socket = new Socket(url, listener);
            sockets.add(socket);
            return socket;
        }

        Socket last() {
            // Throws if connect has not been called yet.
            return sockets.get(sockets.size() - 1);
        }
    }

    static final class Speech implements TtsSpeechClient {
        /**
         * The three lists grow together, so the job, speed and callback of one start share the
         * same index; the returned request does nothing, and tests finish jobs through the stored
         * callbacks.
         */
        final List<TtsPlayer.Job> jobs = new ArrayList<>();
        final List<Double> speeds = new ArrayList<>();
        final List<Callback> callbacks = new ArrayList<>();

        @Override
        public Request start(TtsPlayer.Job job, double speed, Callback callback) {
            jobs.add(job);
            speeds.add(speed);
            callbacks.add(callback);
            return () -> { };
        }
    }

    /** Records what is written: "pcm:LENGTH" or "silence:MS", in order. */
    static final class Output implements TtsOutput {
        final List<String> written = new ArrayList<>();
        /**
         * Only pcm writes add a played callback, so indices here match pcm entries in written but
         * not silence entries.
         */
        final List<Runnable> onPlayed = new ArrayList<>();

        @Override
        public Chunk write(byte[] pcm, int sampleRate, int channels, Runnable played) {
            written.add("pcm:" + pcm.length);
            onPlayed.add(played);
            return () -> { };
        }

        @Override
        public Chunk writeSilence(long durationMs) {
            written.add("silence:" + durationMs);
            return () -> { };
        }

        /**
         * stopNow and setVolume record nothing.
         */
        @Override
        public void stopNow() {
        }

        @Override
        public void setVolume(float volume) {
        }
    }
}
