/*
 * Exercises three small helpers on their own: the bounded event log with partial replacement,
 * overflow and acknowledgement, the frame buffer's copying and drop counting, and replacing or
 * adding URL query parameters.
 */
package com.telderio.meetai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The rules of the engine's event log, frame buffer and URL parameters. */
public class LiveBuffersTest {

    @Test
    public void eventLogReplacesTheNewestPartialAndDropsTheOldestWhenFull() {
        LiveEventLog log = new LiveEventLog(3);
        log.append("state", "a", 1);
        log.appendPartial("he", 2);
        // "hello" replaces "he" because "he" is still the newest event, and it takes the new
        // sequence number 3, so the log holds two events.
        LiveEventLog.Event partial = log.appendPartial("hello", 3);
        assertEquals(3, partial.seq);
        List<LiveEventLog.Event> held = log.since(0);
        assertEquals(2, held.size());
        assertEquals("hello", held.get(1).text);
        log.append("message", "final", 4);
        // The held partial is no longer the newest, so this one is added beside it.
        log.appendPartial("next", 5);
        // Capacity is 3 and four events were kept (state, hello, final, next), so the oldest
        // event, "state", was dropped and the overflow flag is set.
        assertTrue(log.hasOverflowed());
        assertEquals(List.of("hello", "final", "next"), log.since(0).stream().map(e -> e.text).toList());
        // Acknowledging 4 drops every event up to sequence 4, which leaves only "next", while
        // lastSeq stays at 5.
        log.ack(4);
        assertEquals(1, log.since(0).size());
        assertEquals(5, log.lastSeq());
    }

    @Test
    public void frameBufferCopiesFramesAndCountsDroppedOnes() {
        FrameBuffer buffer = new FrameBuffer(2);
        byte[] data = {1, 2, 3};
        buffer.add(data, 2);
        data[0] = 9;
        buffer.add(data, 3);
        // This third frame exceeds capacity 2, so the oldest frame {1, 2} is dropped; the polls
        // show that each add copied the first length bytes as they were at that call.
        buffer.add(data, 1);
        assertEquals(1, buffer.getDropped());
        assertArrayEquals(new byte[] {9, 2, 3}, buffer.poll());
        assertArrayEquals(new byte[] {9}, buffer.poll());
        assertNull(buffer.poll());
    }

    @Test
    public void urlParametersAreReplacedOrAddedAndEncoded() {
        assertEquals("wss://h/live?a=1&token=x%26y%3D&b=2",
                UrlTokens.withToken("wss://h/live?a=1&token=old&b=2", "x&y="));
        assertEquals("ws://h:8080/live?resume_recording_id=r%2F1",
                UrlTokens.withParam("ws://h:8080/live", "resume_recording_id", "r/1"));
        // Only an exact "token" parameter name is replaced, so "tokenx" keeps its value.
        assertFalse(UrlTokens.withToken("ws://h/live?tokenx=1", "t").contains("tokenx=t"));
    }
}
