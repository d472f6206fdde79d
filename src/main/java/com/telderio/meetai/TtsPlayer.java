/*
 * Turns text jobs into streamed speech played back to back. Up to three jobs request audio at
 * once, so later ones prefetch while the first plays. Buffered audio is handed to the output
 * strictly in queue order on a shared playback clock, with a short pause after text ending in
 * punctuation. A generation counter makes callbacks from jobs cancelled by pause, stop or a speed
 * change inert. Every state change is sent to the listener as a State snapshot. Public methods and
 * client callbacks synchronize on the player.
 */
package com.telderio.meetai;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

final class TtsPlayer {
    /**
     * This is the most jobs that may be active (requesting, buffering or playing) at once.
     */
    static final int MAX_JOBS = 3;
    static final long STALL_TIMEOUT_MS = 10000L;
    static final double DEFAULT_SPEED = 2.0d;
    static final double MIN_SPEED = 0.1d;
    static final double MAX_SPEED = 4.0d;

    private static final long START_DELAY_MS = 20L;
    static final long PUNCTUATION_PAUSE_MS = 200L;
    /**
     * Matches text ending in punctuation, optionally followed by spaces, quotes or closing
     * brackets, such as "Hello." or "(wait!)".
     */
    private static final Pattern ENDS_WITH_PUNCTUATION = Pattern.compile("[,.!?;:…，。！？、；：][\\s\"'”’»›)}\\]】）〕〉》」』〗〙〛］｝]*$");

    static final class Job {
        final String baseUrl;
        final String apiKey;
        final String text;
        final String language;
        final String voice;

        Job(String baseUrl, String apiKey, String text, String language, String voice) {
            this.baseUrl = baseUrl;
            this.apiKey = apiKey;
            this.text = text;
            this.language = language;
            this.voice = voice;
        }
    }

    static final class State {
        final boolean paused;
        final boolean playing;
        final String currentText;
        final String latestText;

        State(boolean paused, boolean playing, String currentText, String latestText) {
            this.paused = paused;
            this.playing = playing;
            this.currentText = currentText;
            this.latestText = latestText;
        }
    }

    interface Listener {
        void onState(State state);
    }

    /**
     * frames buffer audio until the job is released. chunks keep the output handles so they can be
     * cancelled. pendingChunks counts chunks written but not yet played.
     */
    private static final class ActiveJob {
        final Job spec;
        final int generation;
        final double speed;
        final List<TtsOutput.Chunk> chunks = new ArrayList<TtsOutput.Chunk>();
        List<Frame> frames = new ArrayList<Frame>();
        boolean released;
        boolean cancelled;
        boolean streamDone;
        boolean scheduled;
        /**
         * scheduledEndMs is the playback-clock time at which this job's last written chunk ends.
         */
        long scheduledEndMs;
        long previousEndMs;
        long pauseMs;
        int pendingChunks;
        int sampleRate;
        int channels = 1;
        /**
         * The value stays -1 until the first non-empty audio arrives.
         */
        long firstAudioAtMs = -1L;
        TtsSpeechClient.Request request;
        LiveScheduler.Task stallTask;

        ActiveJob(Job spec, int generation, double speed) {
            this.spec = spec;
            this.generation = generation;
            this.speed = speed;
        }
    }

    private static final class Frame {
        final byte[] pcm;
        final int sampleRate;
        final int channels;

        Frame(byte[] pcm, int sampleRate, int channels) {
            this.pcm = pcm;
            this.sampleRate = sampleRate;
            this.channels = channels;
        }
    }

    private final TtsSpeechClient client;
    private final TtsOutput output;
    private final LiveScheduler scheduler;
    private final Listener listener;
    private final List<Job> queue = new ArrayList<Job>();
    private final List<ActiveJob> activeJobs = new ArrayList<ActiveJob>();
    /**
     * latestJob is what resume replays after a pause.
     */
    private Job latestJob;
    private double speed = DEFAULT_SPEED;
    private int generation;
    private boolean paused;
    private boolean playing;
    /**
     * This is the scheduler-clock time at which the next written chunk will start.
     */
    private long nextPlaybackMs;
    private String currentText = "";
    private String latestText = "";

    TtsPlayer(TtsSpeechClient client, TtsOutput output, LiveScheduler scheduler, Listener listener) {
        this.client = client;
        this.output = output;
        this.scheduler = scheduler;
        this.listener = listener;
    }

    synchronized void setLatest(Job job) {
        latestJob = job;
        latestText = job.text;
        publish();
    }

    synchronized boolean enqueue(Job job) {
        if (paused) return false;
        queue.add(job);
        processQueue();
        return true;
    }

    synchronized void pause() {
        // Pause cancels all work but keeps latestJob and latestText for resume.
        clearPlayback();
        paused = true;
        playing = false;
        currentText = "";
        publish();
    }

    synchronized boolean resume() {
        if (!paused) return false;
        paused = false;
        publish();
        // Resume re-queues the latest job and returns true only if there was one to replay.
        if (latestJob != null) queue.add(latestJob);
        processQueue();
        return latestJob != null;
    }

    synchronized void stop() {
        clearPlayback();
        latestJob = null;
        paused = false;
        playing = false;
        currentText = "";
        latestText = "";
        publish();
    }

    synchronized double setSpeed(double value) {
        double previous = speed;
        double next = Double.isNaN(value) || Double.isInfinite(value) ? DEFAULT_SPEED : value;
        // The value is clamped to 0.1–4.0 and rounded to one decimal. For example, 2.34 becomes
        // 2.3, 5 becomes 4.0, and NaN or infinity becomes 2.0.
        speed = Math.round(Math.min(MAX_SPEED, Math.max(MIN_SPEED, next)) * 10d) / 10d;
        // Only prefetched jobs are re-requested; the head job keeps the speed it started with.
        if (speed != previous) restartPrefetchedJobs();
        return speed;
    }

    synchronized void setVolume(double value) {
        if (Double.isNaN(value)) value = 0d;
        // NaN volume becomes 0, and the result is clamped to 0–1.
        output.setVolume((float) Math.min(1d, Math.max(0d, value)));
    }

    synchronized State state() {
        return new State(paused, playing, currentText, latestText);
    }

    synchronized boolean isPlaying() {
        return playing;
    }

    synchronized boolean isBusy() {
        return playing || !queue.isEmpty() || !activeJobs.isEmpty();
    }

    private void processQueue() {
        if (paused) return;
        while (!queue.isEmpty() && activeJobs.size() < MAX_JOBS) {
            // Each active job captures the current generation and speed, so later changes can tell
            // it apart.
            ActiveJob active = new ActiveJob(queue.remove(0), generation, speed);
            activeJobs.add(active);
            startRequest(active);
        }
        releaseReadyJobs();
    }

    private void startRequest(final ActiveJob job) {
        armStallTimer(job);
        // The stall timer is armed before starting, so a client that never calls back still ends
        // the job. Callbacks go through synchronized handlers.
        job.request = client.start(job.spec, job.speed, new TtsSpeechClient.Callback() {
            @Override
            public void onMetadata(int sampleRate, int channels) {
                handleMetadata(job, sampleRate, channels);
            }

            @Override
            public void onAudio(byte[] pcm) {
                handleAudio(job, pcm);
            }

            @Override
            public void onDone() {
                endStream(job);
            }

            @Override
            public void onError(String message) {
                // An error ends the stream like onDone, so whatever audio arrived is still played.
                endStream(job);
            }
        });
    }

    // Ends the stream if no metadata or audio arrives within the timeout.
    private void armStallTimer(final ActiveJob job) {
        // Each call replaces the pending task, so the timeout counts from the latest callback.
        if (job.stallTask != null) job.stallTask.cancel();
        job.stallTask = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (TtsPlayer.this) {
                    if (job.streamDone || !isActive(job)) return;
                    if (job.request != null) job.request.cancel();
                    endStream(job);
                }
            }
        }, STALL_TIMEOUT_MS);
    }

    private synchronized void handleMetadata(ActiveJob job, int sampleRate, int channels) {
        if (job.streamDone) return;
        armStallTimer(job);
        if (!isActive(job)) return;
        job.sampleRate = sampleRate;
        job.channels = channels;
    }

    private synchronized void handleAudio(ActiveJob job, byte[] pcm) {
        if (job.streamDone) return;
        armStallTimer(job);
        if (!isActive(job)) return;
        // The arrival time of the first audio is compared later with the previous job's end to
        // decide whether a gap is needed.
        if (job.firstAudioAtMs < 0L && pcm.length > 0) job.firstAudioAtMs = scheduler.now();
        // The frame takes the format known so far. Audio before metadata has sampleRate 0 and is
        // dropped in scheduleChunk.
        Frame frame = new Frame(pcm, job.sampleRate, job.channels);
        if (job.released) {
            scheduleChunk(frame, job);
        } else {
            job.frames.add(frame);
        }
    }

    private synchronized void endStream(ActiveJob job) {
        if (job.stallTask != null) job.stallTask.cancel();
        // The stall task is cancelled even for inactive jobs. A second end (timeout, then error)
        // does nothing.
        if (!isActive(job) || job.streamDone) return;
        job.request = null;
        job.streamDone = true;
        // A finished stream can unblock the release of the next job.
        releaseReadyJobs();
        finishJobIfReady(job);
    }

    private boolean isActive(ActiveJob job) {
        return !job.cancelled && job.generation == generation && activeJobs.contains(job);
    }

    // Jobs are released in order; a job waits until the one before it has been released and fully streamed.
    private void releaseReadyJobs() {
        for (int index = 0; index < activeJobs.size(); index++) {
            ActiveJob job = activeJobs.get(index);
            if (job.released) continue;
            ActiveJob previous = index > 0 ? activeJobs.get(index - 1) : null;
            // This returns rather than continues, so one unreleased or still-streaming job holds
            // back every later one.
            if (previous != null && (!previous.released || !previous.streamDone)) return;
            releaseJob(job, previous);
            // releaseJob can finish and remove a job whose stream was already done and empty. That
            // shifts indexes, so the scan restarts.
            if (!activeJobs.contains(job)) {
                releaseReadyJobs();
                return;
            }
        }
    }

    private void releaseJob(ActiveJob job, ActiveJob previous) {
        if (!isActive(job) || job.released) return;
        // The previous job's end time is used only if it actually scheduled audio.
        boolean hasPrev = previous != null && previous.scheduled;
        job.previousEndMs = hasPrev ? previous.scheduledEndMs : 0L;
        job.pauseMs = hasPrev && endsWithPunctuation(previous.spec.text) ? PUNCTUATION_PAUSE_MS : 0L;
        job.released = true;
        // Only the head job changes playing and currentText; prefetched jobs released early stay
        // silent in the state.
        if (activeJobs.get(0) == job) {
            playing = true;
            currentText = job.spec.text;
            publish();
        }
        List<Frame> frames = job.frames;
        job.frames = new ArrayList<Frame>();
        for (int i = 0; i < frames.size(); i++) scheduleChunk(frames.get(i), job);
        finishJobIfReady(job);
    }

    private void scheduleChunk(Frame frame, ActiveJob job) {
        if (!isActive(job) || frame.sampleRate <= 0) return;
        // The size assumes 16-bit samples. For example, 48000 bytes mono at 24000 Hz is 24000
        // frames, or 1000 ms.
        int frames = frame.pcm.length / 2 / Math.max(1, frame.channels);
        if (frames <= 0) return;
        long durationMs = Math.round(1000d * frames / frame.sampleRate);
        long now = scheduler.now();
        // Audio that arrived before the previous job finished gets a silence gap (plus punctuation pause) first.
        if (!job.scheduled && job.firstAudioAtMs >= 0L && job.firstAudioAtMs < job.previousEndMs) {
            // For example, if the previous job ended at 5000 with a 200 ms pause and the clock is
            // at 5000, 200 ms of silence is written and the clock moves to 5200.
            long gate = Math.max(nextPlaybackMs, job.previousEndMs + job.pauseMs);
            if (gate > nextPlaybackMs) {
                job.chunks.add(output.writeSilence(gate - nextPlaybackMs));
                nextPlaybackMs = gate;
            }
        }
        // A chunk never starts sooner than 20 ms from now. If the clock has fallen behind real
        // time, it restarts from there.
        long startAt = Math.max(START_DELAY_MS + now, nextPlaybackMs);
        nextPlaybackMs = startAt + durationMs;
        job.scheduled = true;
        job.scheduledEndMs = nextPlaybackMs;
        // The matching decrement comes from the output's onPlayed callback through chunkPlayed.
        job.pendingChunks++;
        job.chunks.add(output.write(frame.pcm, frame.sampleRate, frame.channels, new Runnable() {
            @Override
            public void run() {
                chunkPlayed(job);
            }
        }));
    }

    private synchronized void chunkPlayed(ActiveJob job) {
        job.pendingChunks--;
        finishJobIfReady(job);
    }

    private void finishJobIfReady(ActiveJob job) {
        // A job finishes only when it is released, its stream is done, nothing is buffered and
        // every written chunk has played.
        if (!isActive(job) || !job.released || !job.streamDone || !job.frames.isEmpty() || job.pendingChunks > 0) return;
        activeJobs.remove(job);
        // Removing the job frees a slot, so the next queued job is started and the following job
        // may be released.
        processQueue();
        releaseReadyJobs();
        ActiveJob current = activeJobs.isEmpty() ? null : activeJobs.get(0);
        // If the new head is released, it is now playing. If nothing remains, playback is idle. An
        // unreleased head leaves the state unchanged.
        if (current != null && current.released) {
            playing = true;
            currentText = current.spec.text;
            publish();
        } else if (activeJobs.isEmpty() && queue.isEmpty()) {
            playing = false;
            currentText = "";
            publish();
        }
    }

    private void clearPlayback() {
        // Bumping the generation makes late callbacks from the old jobs fail isActive.
        generation++;
        queue.clear();
        List<ActiveJob> jobs = new ArrayList<ActiveJob>(activeJobs);
        for (int i = 0; i < jobs.size(); i++) cancelJob(jobs.get(i));
        activeJobs.clear();
        output.stopNow();
        // The playback clock restarts at now, since the output was stopped.
        nextPlaybackMs = scheduler.now();
    }

    private void cancelJob(ActiveJob job) {
        job.cancelled = true;
        // Buffered frames are discarded and pending network and output work is cancelled.
        job.frames = new ArrayList<Frame>();
        if (job.stallTask != null) job.stallTask.cancel();
        if (job.request != null) job.request.cancel();
        job.request = null;
        for (int i = 0; i < job.chunks.size(); i++) job.chunks.get(i).cancel();
        job.chunks.clear();
    }

    // Re-requests prefetched jobs so they are synthesized at the new speed.
    private void restartPrefetchedJobs() {
        if (activeJobs.size() <= 1) return;
        ActiveJob head = activeJobs.get(0);
        List<ActiveJob> prefetched = new ArrayList<ActiveJob>(activeJobs.subList(1, activeJobs.size()));
        // The prefetched jobs are removed in place, leaving only the head active.
        activeJobs.subList(1, activeJobs.size()).clear();
        List<Job> restart = new ArrayList<Job>();
        for (int i = 0; i < prefetched.size(); i++) {
            ActiveJob job = prefetched.get(i);
            restart.add(job.spec);
            cancelJob(job);
        }
        // Their specs go back to the front of the queue in their original order, ahead of newer
        // jobs.
        queue.addAll(0, restart);
        // New audio is placed after the head's scheduled end, or from now if the head has not
        // scheduled any audio yet.
        nextPlaybackMs = Math.max(scheduler.now(), head.scheduled ? head.scheduledEndMs : 0L);
        processQueue();
    }

    private static boolean endsWithPunctuation(String text) {
        return ENDS_WITH_PUNCTUATION.matcher(TtsText.trim(text)).find();
    }

    private void publish() {
        listener.onState(new State(paused, playing, currentText, latestText));
    }
}
