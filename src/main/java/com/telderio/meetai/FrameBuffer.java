package com.telderio.meetai;

import java.util.ArrayDeque;
import java.util.Arrays;

/** Bounded queue of audio frames; when full, the oldest frame is dropped and counted. */
final class FrameBuffer {
    private final int capacity;
    private final ArrayDeque<byte[]> frames = new ArrayDeque<>();
    private long dropped;

    FrameBuffer(int capacity) {
        this.capacity = capacity;
    }

    /** Keeps a copy, since the capture loop reuses its array. */
    void add(byte[] data, int len) {
        if (frames.size() >= capacity) {
            frames.removeFirst();
            dropped++;
        }
        frames.addLast(Arrays.copyOf(data, len));
    }

    byte[] poll() {
        return frames.pollFirst();
    }

    int size() {
        return frames.size();
    }

    long getDropped() {
        return dropped;
    }
}
