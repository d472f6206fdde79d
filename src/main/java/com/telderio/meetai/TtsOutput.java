/*
 * Audio sink that queues PCM or silence, returns cancellable chunk handles, and can stop
 * immediately or change volume.
 */
package com.telderio.meetai;

interface TtsOutput {
    interface Chunk {
        void cancel();
    }

    Chunk write(byte[] pcm, int sampleRate, int channels, Runnable onPlayed);
    Chunk writeSilence(long durationMs);
    void stopNow();
    void setVolume(float volume);
}
