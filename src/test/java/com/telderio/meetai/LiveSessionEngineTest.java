/*
 * Drives LiveSessionEngine through whole sessions with the fake clock and transport. Each test
 * starts a session and plays the server by calling the newest socket's listener with JSON or close
 * codes. It then checks the frames sent, the URLs dialled, and the calls list, where the start
 * callback, the sink and the refresher record in one shared order. Time moves only through
 * clock.advance, so handshake, backoff, refresh, stop and probe timeouts fire at exact points.
 * Token refreshes are captured rather than answered, and a test completes one by calling the
 * stored callback.
 */
package com.telderio.meetai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveSessionEngineTest {
    private final Fakes.Scheduler clock = new Fakes.Scheduler();
    private final Fakes.Transport transport = new Fakes.Transport();
    private final List<String> events = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    /**
     * The refresher stores each callback instead of answering it, so a test chooses when and how a
     * refresh succeeds.
     */
    private final List<LiveSessionEngine.TokenRefresher.Callback> refreshes = new ArrayList<>();
    /**
     * Event texts go to events, while finish, start and refresh records share the calls list so
     * their relative order can be asserted.
     */
    private final LiveSessionEngine engine = new LiveSessionEngine(transport, clock,
            new LiveSessionEngine.Sink() {
                @Override
                public void onEvent(LiveEventLog.Event event) {
                    events.add(event.text);
                }

                @Override
                public void onLevel(double value) {
                }

                @Override
                public void onFinished(String reason) {
                    calls.add("finished:" + reason);
                }
            },
            (url, token, callback) -> {
                calls.add("refresh:" + token);
                refreshes.add(callback);
            });

    private void start(String... urls) {
        // Every session uses the same refresh URL and the initial refresh token rt1, which the
        // refresher records as "refresh:rt1".
        engine.start(new LiveSessionEngine.Config(urls, "http://auth/refresh", "rt1"),
                new LiveSessionEngine.StartCallback() {
                    @Override
                    public void onStarted(String recordingId) {
                        calls.add("started:" + recordingId);
                    }

                    @Override
                    public void onStartFailed(String code, String message) {
                        calls.add("startFailed:" + code + ":" + message);
                    }
                });
    }

    private void server(String json) {
        // Server messages always go to the most recently dialled socket, which is the current
        // connection after any redial.
        transport.last().listener.onText(json);
    }

    private void ready() {
        server("{\"type\":\"ready\",\"recording_id\":\"r1\",\"live_session_id\":\"s1\"}");
    }

    private boolean hasState(String state) {
        // States are matched as a JSON fragment inside the event text.
        return events.stream().anyMatch(e -> e.contains("\"state\":\"" + state + "\""));
    }

    @Test
    public void firstDialRotatesUrlsUntilTheLastFails() {
        start("ws://a/live?token=t", "ws://b/live?token=t");
        // No ready arrives on the first URL within the handshake timeout, so that socket is
        // cancelled and the second URL is dialled. An error on the last URL during the first dial
        // ends the session with startFailed, then finished:failed, and no retry.
        clock.advance(LiveSessionEngine.HANDSHAKE_TIMEOUT_MS);
        assertTrue(transport.sockets.get(0).cancelled);
        assertEquals("ws://b/live?token=t", transport.last().url);
        server("{\"type\":\"error\",\"error_code\":7}");
        assertEquals(List.of("startFailed:recording_error:RECORDING_ERROR:7", "finished:failed"), calls);
        assertFalse(engine.wantsAudio());
    }

    @Test
    public void audioIsBufferedUntilReadyAndPauseDropsFrames() {
        start("ws://a/live");
        engine.onAudioFrame(new byte[640], 640);
        // Nothing is sent before ready; the 640-byte frame is held and sent once ready arrives.
        assertTrue(transport.last().texts.isEmpty());
        ready();
        assertEquals(List.of("started:r1"), calls);
        engine.pause();
        // A frame that arrives while paused is dropped, not held, so framesSent counts only the
        // 640- and 100-byte frames.
        engine.onAudioFrame(new byte[320], 320);
        engine.resume();
        engine.onAudioFrame(new byte[100], 100);
        assertEquals(List.of("<640>", "{\"type\":\"pause\"}", "{\"type\":\"resume\"}", "<100>"),
                transport.last().texts);
        assertTrue(engine.snapshot().contains("\"framesSent\":2"));
    }

    @Test
    public void serverMessagesAreDrainedAndAcked() {
        start("ws://a/live");
        ready();
        server("{\"type\":\"segment\",\"text\":\"hi\"}");
        List<LiveEventLog.Event> pending = engine.drain(0);
        // The pending events are the state event from ready and then the segment, and
        // acknowledging the segment's sequence clears both.
        assertEquals(2, pending.size());
        assertTrue(pending.get(1).text.contains("\"hi\""));
        engine.ack(pending.get(1).seq);
        assertTrue(engine.drain(0).isEmpty());
    }

    @Test
    public void stopFinishesOnlyOnAConfirmedDone() {
        start("ws://a/live");
        ready();
        // A full transport queue holds the frame back, but not past the stop.
        transport.last().queued = LiveSessionEngine.MAX_QUEUED_BYTES + 1;
        engine.onAudioFrame(new byte[64], 64);
        engine.stop();
        assertFalse(engine.wantsAudio());
        List<String> texts = transport.last().texts;
        // Index 0 is the held 64-byte frame, which stop flushes ahead of the stats and stop
        // messages.
        assertEquals("{\"type\":\"audio_stats\",\"frames\":1,\"bytes\":64}", texts.get(1));
        assertEquals("{\"type\":\"stop\"}", texts.get(2));
        // A done with status processing does not finish the session, and neither does a done
        // without a recording id; the third done carries r1 with no status, and it closes the
        // socket with 1000.
        server("{\"type\":\"done\",\"status\":\"processing\",\"recording_id\":\"r1\"}");
        server("{\"type\":\"done\",\"status\":\"done\"}");
        assertFalse(engine.isFinished());
        server("{\"type\":\"done\",\"recording_id\":\"r1\"}");
        assertTrue(engine.isFinished());
        assertEquals(1000, transport.last().closedWith);
        assertEquals("finished:done", calls.get(calls.size() - 1));
    }

    @Test
    public void stopWithoutDoneTimesOut() {
        start("ws://a/live");
        ready();
        engine.stop();
        // With no done before STOP_TIMEOUT_MS, the session ends as stop_timeout and the socket is
        // cancelled rather than closed.
        clock.advance(LiveSessionEngine.STOP_TIMEOUT_MS);
        assertEquals("finished:stop_timeout", calls.get(calls.size() - 1));
        assertTrue(transport.last().cancelled);
    }

    @Test
    public void lossReconnectsWithBackoffResumeIdFreshTokenAndSourceGeneration() {
        start("ws://a/live?token=t1");
        ready();
        engine.setAudioSourceGeneration("g2");
        clock.advance(LiveSessionEngine.TOKEN_REFRESH_INTERVAL_MS);
        assertEquals("refresh:rt1", calls.get(1));
        // After a successful refresh, the new token goes to the live socket as auth_refresh, and
        // rt2 is kept for the next refresh.
        refreshes.get(0).onSuccess("t 2", "rt2");
        assertTrue(transport.last().texts.contains("{\"type\":\"auth_refresh\",\"token\":\"t 2\"}"));
        transport.last().listener.onFailure("reset");
        assertTrue(hasState("disconnected"));
        // This frame arrives during the outage; it is held and sent after the redial.
        engine.onAudioFrame(new byte[10], 10);
        // The first redial waits exactly 500 ms: at 499 ms there is still one socket, and at 500
        // ms there are two.
        clock.advance(499);
        assertEquals(1, transport.sockets.size());
        clock.advance(1);
        // The new URL carries the refreshed token, form-encoded so "t 2" becomes "t+2", plus the
        // recording id to resume.
        assertEquals("ws://a/live?token=t+2&resume_recording_id=r1", transport.last().url);
        ready();
        assertTrue(hasState("reconnected"));
        // After the redial is ready, the source generation is announced before the held audio
        // frame.
        assertEquals(List.of("{\"type\":\"audio_source_changed\",\"generation\":\"g2\"}", "<10>"),
                transport.last().texts);
        // The next refresh sends the newer refresh token.
        clock.advance(LiveSessionEngine.TOKEN_REFRESH_INTERVAL_MS);
        assertEquals("refresh:rt2", calls.get(calls.size() - 1));
    }

    @Test
    public void authCloseOnResumeRefreshesBeforeTheNextDial() {
        start("ws://a/live?token=t1");
        ready();
        transport.last().listener.onClosed(1001, "going away");
        clock.advance(500);
        // An auth close (4001) while resuming asks for a refresh with rt1 before dialling again.
        // The refresh succeeds with an empty refresh token, and the next dial, within 1000 ms,
        // uses t2.
        transport.last().listener.onClosed(4001, "auth");
        assertEquals("refresh:rt1", calls.get(1));
        refreshes.get(0).onSuccess("t2", "");
        clock.advance(1000);
        assertEquals("ws://a/live?token=t2&resume_recording_id=r1", transport.last().url);
    }

    @Test
    public void forbiddenAfterReadyIsTerminal() {
        start("ws://a/live");
        ready();
        // A 4003 close after ready ends the session as failed, and no redial follows even 60 s
        // later.
        transport.last().listener.onClosed(4003, "forbidden");
        assertEquals("finished:failed", calls.get(calls.size() - 1));
        clock.advance(60_000);
        assertEquals(1, transport.sockets.size());
    }

    @Test
    public void anOutageOfTenMinutesExpires() {
        start("ws://a/live");
        ready();
        transport.last().listener.onFailure("reset");
        // Each round moves the clock 5 s and fails the newest socket; the cap of 200 rounds (1000
        // s) keeps the loop finite if the session never expires.
        for (int i = 0; i < 200 && !engine.isFinished(); i++) {
            clock.advance(5_000);
            transport.last().listener.onFailure("unreachable");
        }
        assertEquals("finished:expired", calls.get(calls.size() - 1));
        // The clock began at 1_000, so this is the time since start. Expiry must come at or after
        // GRACE_MS and within one 5 s step of it.
        long outage = clock.now - 1_000;
        assertTrue(outage >= ReconnectPolicy.GRACE_MS && outage < ReconnectPolicy.GRACE_MS + 5_000);
    }

    @Test
    public void networkChangeRetriesAtOnceOrProbes() {
        start("ws://a/live");
        ready();
        // While connected, a network change sends a ping probe; the pong arrives before
        // PROBE_TIMEOUT_MS, so the socket is kept.
        engine.onNetworkChanged();
        assertEquals("{\"type\":\"ping\"}", transport.last().texts.get(0));
        server("{\"type\":\"pong\"}");
        clock.advance(LiveSessionEngine.PROBE_TIMEOUT_MS);
        assertEquals(1, transport.sockets.size());
        engine.onNetworkChanged();
        // The second probe gets no pong, so when the probe timeout passes, the socket is cancelled
        // and the state becomes disconnected.
        clock.advance(LiveSessionEngine.PROBE_TIMEOUT_MS);
        assertTrue(transport.sockets.get(0).cancelled);
        assertTrue(hasState("disconnected"));
        // Reconnecting: the next change dials at once instead of waiting for the backoff.
        engine.onNetworkChanged();
        assertEquals(2, transport.sockets.size());
    }

    @Test
    public void providerReconnectingHoldsAudioAndTheStopBehindIt() {
        start("ws://a/live");
        ready();
        // While the provider is reconnecting, both the audio frame and the stop are held back.
        // provider_reconnected releases them in order: frame, then stats, then stop.
        server("{\"type\":\"provider_reconnecting\"}");
        engine.onAudioFrame(new byte[8], 8);
        engine.stop();
        assertTrue(transport.last().texts.isEmpty());
        server("{\"type\":\"provider_reconnected\"}");
        assertEquals(List.of("<8>", "{\"type\":\"audio_stats\",\"frames\":1,\"bytes\":8}",
                "{\"type\":\"stop\"}"), transport.last().texts);
    }
}
