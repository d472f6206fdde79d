package com.telderio.meetai;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Bounded log of the session's events, kept until the app acknowledges them. Seqs start at 1 and
 * only grow; past maxEvents held, the oldest are dropped and the log remembers it overflowed.
 */
final class LiveEventLog {

    static final class Event {
        final long seq;
        final String kind;
        final String text;
        final long timeMs;

        Event(long seq, String kind, String text, long timeMs) {
            this.seq = seq;
            this.kind = kind;
            this.text = text;
            this.timeMs = timeMs;
        }
    }

    private final int maxEvents;
    private final ArrayDeque<Event> events = new ArrayDeque<>();
    private long lastSeq;
    private boolean overflowed;
    private Event lastPartial;

    LiveEventLog(int maxEvents) {
        this.maxEvents = maxEvents;
    }

    Event append(String kind, String text, long timeMs) {
        Event event = new Event(++lastSeq, kind, text, timeMs);
        events.addLast(event);
        while (events.size() > maxEvents) {
            events.removeFirst();
            overflowed = true;
        }
        return event;
    }

    /**
     * A growing caption replaces the previous partial while that one is still the newest held, so
     * partials don't pile up; the new one still gets a new seq.
     */
    Event appendPartial(String text, long timeMs) {
        if (lastPartial != null && events.peekLast() == lastPartial) {
            events.removeLast();
        }
        lastPartial = append("message", text, timeMs);
        return lastPartial;
    }

    List<Event> since(long afterSeq) {
        List<Event> out = new ArrayList<>();
        for (Event event : events) {
            if (event.seq > afterSeq) {
                out.add(event);
            }
        }
        return out;
    }

    void ack(long deliveredSeq) {
        while (!events.isEmpty() && events.peekFirst().seq <= deliveredSeq) {
            events.removeFirst();
        }
    }

    long lastSeq() {
        return lastSeq;
    }

    boolean hasOverflowed() {
        return overflowed;
    }
}
