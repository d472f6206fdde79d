/*
 * Starts a streaming speech request for a job at a given speed, reports format, audio, completion
 * or error to the callback, and returns a cancellable handle.
 */
package com.telderio.meetai;

interface TtsSpeechClient {
    interface Request {
        void cancel();
    }

    interface Callback {
        void onMetadata(int sampleRate, int channels);
        void onAudio(byte[] pcm);
        void onDone();
        void onError(String message);
    }

    Request start(TtsPlayer.Job job, double speed, Callback callback);
}
