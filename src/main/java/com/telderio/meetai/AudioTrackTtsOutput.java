package com.telderio.meetai;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The speaker: a streaming 16-bit PCM {@link AudioTrack} fed by one writer thread, so chunks play
 * strictly in the order written and back to back. A chunk's onPlayed runs once the track's
 * playback head has passed the chunk's last frame.
 */
final class AudioTrackTtsOutput implements TtsOutput {
    private static final long POLL_MS = 10;

    private static final class Item implements Chunk {
        final byte[] pcm;
        final int sampleRate;
        final int channels;
        final Runnable onPlayed;
        volatile boolean cancelled;
        long endFrame;

        Item(byte[] pcm, int sampleRate, int channels, Runnable onPlayed) {
            this.pcm = pcm;
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.onPlayed = onPlayed;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final Thread writer = new Thread(this::run, "tts-output");
    private final LinkedBlockingQueue<Item> queue = new LinkedBlockingQueue<>();
    /** Written to the track, waiting for the playback head. */
    private final ArrayDeque<Item> written = new ArrayDeque<>();
    private AudioTrack track;
    private long framesWritten;
    /** Bumped by stopNow, so a write that was under way when it ran is not accounted. */
    private int epoch;
    private float volume = 1f;
    // The format of the last chunk queued; silence is written in it.
    private int lastSampleRate = 16_000;
    private int lastChannels = 1;

    AudioTrackTtsOutput() {
        writer.setDaemon(true);
        writer.start();
    }

    @Override
    public synchronized Chunk write(byte[] pcm, int sampleRate, int channels, Runnable onPlayed) {
        lastSampleRate = sampleRate;
        lastChannels = channels;
        Item item = new Item(pcm, sampleRate, channels, onPlayed);
        queue.add(item);
        return item;
    }

    @Override
    public synchronized Chunk writeSilence(long durationMs) {
        int frames = (int) (durationMs * lastSampleRate / 1000);
        Item item = new Item(new byte[frames * 2 * lastChannels], lastSampleRate, lastChannels, null);
        queue.add(item);
        return item;
    }

    @Override
    public synchronized void stopNow() {
        epoch++;
        queue.forEach(Item::cancel);
        queue.clear();
        written.forEach(Item::cancel);
        written.clear();
        framesWritten = 0;
        if (track != null) {
            track.pause();
            track.flush();
        }
    }

    @Override
    public synchronized void setVolume(float volume) {
        this.volume = volume;
        if (track != null) {
            track.setVolume(volume);
        }
    }

    /** Ends the writer thread and frees the track; the output is not used again. */
    synchronized void release() {
        stopNow();
        writer.interrupt();
        if (track != null) {
            track.release();
            track = null;
        }
    }

    private void run() {
        while (true) {
            Item item;
            try {
                item = queue.poll(POLL_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            reportPlayed();
            if (item != null && !item.cancelled) {
                play(item);
            }
        }
    }

    private void play(Item item) {
        // The old track's audio plays out before a new format takes over.
        while (waitsForFormatChange(item)) {
            reportPlayed();
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
        AudioTrack target;
        int startEpoch;
        synchronized (this) {
            if (track != null && !sameFormat(item)) {
                track.release();
                track = null;
                framesWritten = 0;
            }
            if (item.cancelled) {
                return;
            }
            if (track == null) {
                track = newTrack(item.sampleRate, item.channels);
            }
            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                track.play();
            }
            target = track;
            startEpoch = epoch;
        }
        // Blocks while the track's buffer is full, so the lock is not held.
        target.write(item.pcm, 0, item.pcm.length);
        synchronized (this) {
            if (startEpoch != epoch) {
                // stopNow ran during the write: drop what the write put in after its flush.
                if (target == track) {
                    target.pause();
                    target.flush();
                }
                return;
            }
            // A chunk cancelled during its write still occupies the track's timeline.
            framesWritten += item.pcm.length / (2L * item.channels);
            item.endFrame = framesWritten;
            written.add(item);
        }
    }

    private synchronized boolean waitsForFormatChange(Item item) {
        return track != null && !written.isEmpty() && !sameFormat(item);
    }

    private boolean sameFormat(Item item) {
        return track.getSampleRate() == item.sampleRate && track.getChannelCount() == item.channels;
    }

    /** Runs onPlayed outside the lock: the player calls in here while holding its own. */
    private void reportPlayed() {
        List<Runnable> due = new ArrayList<>();
        synchronized (this) {
            collectPlayed(due);
        }
        due.forEach(Runnable::run);
    }

    private void collectPlayed(List<Runnable> due) {
        long head = track == null ? 0 : track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
        while (!written.isEmpty() && written.peekFirst().endFrame <= head) {
            Item item = written.removeFirst();
            if (!item.cancelled && item.onPlayed != null) {
                due.add(item.onPlayed);
            }
        }
    }

    private AudioTrack newTrack(int sampleRate, int channels) {
        int mask = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        AudioTrack created = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(mask)
                        .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(Math.max(
                        AudioTrack.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT),
                        sampleRate / 5 * 2 * channels))
                .build();
        created.setVolume(volume);
        return created;
    }
}
