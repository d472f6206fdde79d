package com.telderio.meetai;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole "keep talking to the ASR server" logic, with every timer injected.
 *
 * <h3>Why it takes a {@link LiveScheduler} and a {@link LiveTransport}</h3>
 * Everything time-related and everything socket-related is a constructor
 * dependency, so reconnection scenarios can be driven by firing fake timers
 * and feeding fake socket events through the API:
 * <ul>
 *   <li>a handshake that times out (10s) before {@code ready} arrives;</li>
 *   <li>socket loss after a {@code ready};</li>
 *   <li>{@code auth} on resume → refresh the token, then retry;</li>
 *   <li>{@code forbidden} → terminal;</li>
 *   <li>an outage longer than the reconnection window → finish.</li>
 * </ul>
 *
 * <h3>{@code ready} is when a connection is considered alive</h3>
 * A successful WebSocket upgrade only means the transport connected. The
 * application-level {@code ready} message is the signal that the stream is
 * usable. The handshake timeout ({@link #HANDSHAKE_TIMEOUT_MS}) counts from
 * {@code connect()}, so a socket that opens but never sends {@code ready}
 * still trips it.
 *
 * <h3>Frame buffer</h3>
 * Captured audio goes into a bounded {@link FrameBuffer}, also while
 * disconnected. Frames are flushed through
 * {@link LiveTransport.Connection#sendBinary} only while {@code ready}.
 *
 * <h3>Closure rule: {@code done} with a {@code recording_id}</h3>
 * We only move to {@link State#FINISHED} on a confirmed {@code done}:
 * <ul>
 *   <li>{@code status} is missing, empty, {@code done} or {@code error}
 *       (case-insensitive);</li>
 *   <li>{@code recording_id} is non-empty.</li>
 * </ul>
 * Any other {@code done} is only forwarded as a message.
 *
 * <h3>Client-to-server text frames</h3>
 * <ul>
 *   <li>{@code pause} / {@code resume} ({@link #pause} / {@link #resume});</li>
 *   <li>{@code stop} ({@link #stop}) — after flushing the queued audio and
 *       sending {@code audio_stats};</li>
 *   <li>{@code audio_source_changed} for a new generation
 *       ({@link #setAudioSourceGeneration}), repeated after a reconnect;</li>
 *   <li>{@code ping} + {@code audio_stats} every {@link #HEARTBEAT_INTERVAL_MS},
 *       and a {@code ping} probe after a network change;</li>
 *   <li>{@code auth_refresh} after a successful token refresh.</li>
 * </ul>
 * Server-to-client messages are handled in {@link #onText}: {@code ready},
 * {@code pong}, {@code auth_refreshed} (dropped), {@code error} (fatal for the
 * attempt before {@code ready}), {@code provider_reconnecting} /
 * {@code provider_reconnected} (hold / release audio), {@code done}
 * (closure rule above). Everything else is forwarded to the sink.
 *
 * <h3>Threading</h3>
 * Every public method and every callback handler is {@code synchronized} on
 * {@code this}, so the API may be entered from any thread. Callbacks from a
 * replaced {@link Attempt} are ignored.
 */
final class LiveSessionEngine {

    static final long TOKEN_REFRESH_INTERVAL_MS = 10 * 60 * 1000L;
    static final long TOKEN_REFRESH_RETRY_MS = 60 * 1000L;
    static final long HEARTBEAT_INTERVAL_MS = 15_000L;
    static final long HANDSHAKE_TIMEOUT_MS = 10 * 1000L;
    static final long STOP_TIMEOUT_MS = 120 * 1000L;
    static final long PROBE_TIMEOUT_MS = 4_000L;
    static final int MAX_EVENTS = 50_000;
    static final int BUFFER_FRAMES = 1000;
    /**
     * pump stops feeding the transport once its send queue holds more than this many bytes.
     */
    static final long MAX_QUEUED_BYTES = 1_000_000L;
    /**
     * closeCode maps these close codes to the auth and forbidden codes.
     */
    private static final int CLOSE_AUTH_FAILED = 4001;
    private static final int CLOSE_FORBIDDEN = 4003;
    private static final String CLOSE_AUTH_CODE = "auth";
    private static final String CLOSE_FORBIDDEN_CODE = "forbidden";

    /**
     * Optional inspection of a server websocket message before it is logged.
     * The returned text is what gets logged for the message.
     */
    interface MessageTap {
        String onServerMessage(String type, JSONObject json, String original,
                               String recordingId, String liveSessionId);
    }

    /** Callback for session state + accumulated server messages. */
    interface Sink {
        void onEvent(LiveEventLog.Event event);

        void onLevel(double value);

        /** Reports a terminal state: done, aborted, failed, expired or stop_timeout. */
        void onFinished(String reason);
    }

    /** Called once when the first connection attempt resolves. */
    interface StartCallback {
        void onStarted(String recordingId);

        void onStartFailed(String code, String message);
    }

    /** Async client that exchanges the refresh token for a new access token. */
    interface TokenRefresher {
        void refresh(String refreshUrl, String refreshToken, Callback callback);

        interface Callback {
            void onSuccess(String accessToken, String optionalNewRefreshToken);

            void onFailure(String message);
        }
    }

    /** Engine configuration. */
    static final class Config {
        final String[] urls;
        final String refreshUrl;
        final String refreshToken;

        Config(String[] urls, String refreshUrl, String refreshToken) {
            this.urls = urls;
            this.refreshUrl = refreshUrl;
            this.refreshToken = refreshToken;
        }
    }

    enum State { IDLE, CONNECTING, STREAMING, RECONNECTING, FINISHED }

    private final LiveTransport transport;
    private final LiveScheduler scheduler;
    private final Sink sink;
    private final TokenRefresher refresher;
    private final MessageTap tap;
    private final LiveEventLog log = new LiveEventLog(MAX_EVENTS);
    private final FrameBuffer buffer = new FrameBuffer(BUFFER_FRAMES);

    private Config config;
    private StartCallback startCallback;
    private State state = State.IDLE;
    private boolean ready;
    private boolean paused;
    private boolean stopRequested;
    private boolean everReady;
    /** Wall-clock (scheduler) ms when the current outage began; -1 = not down. */
    private long disconnectedAt = -1;
    /** Local socket age for this physical connection's close log. */
    private long connectedAt = -1;
    private int failuresInARow;
    private int firstConnectTries;
    private String recordingId = "";
    private String liveSessionId = "";
    private double readyDurationSeconds;
    private String refreshToken;
    private String latestToken;
    private int reconnects;
    private long socketBytes;
    private long socketFrames;
    private String audioSourceGeneration;

    private int attemptCounter;
    private Attempt attempt;
    private int urlIndex;
    private boolean holdAudio;
    private long framesSent;
    private String lastError = "";
    // Health-check probe bookkeeping — see probeConnection().
    private int pongs;

    private LiveScheduler.Task handshakeTask;
    private LiveScheduler.Task reconnectTask;
    private LiveScheduler.Task heartbeatTask;
    private LiveScheduler.Task refreshTask;
    private LiveScheduler.Task probeTask;
    private LiveScheduler.Task stopTask;

    LiveSessionEngine(LiveTransport transport, LiveScheduler scheduler, Sink sink,
                      TokenRefresher refresher) {
        this(transport, scheduler, sink, refresher, null);
    }

    LiveSessionEngine(LiveTransport transport, LiveScheduler scheduler, Sink sink,
                      TokenRefresher refresher, MessageTap tap) {
        this.transport = transport;
        this.scheduler = scheduler;
        this.sink = sink;
        this.refresher = refresher;
        this.tap = tap;
    }

    /** Starts the session. The callback resolves {@code ready} or a fatal error. */
    synchronized void start(Config config, StartCallback callback) {
        if (state != State.IDLE) {
            callback.onStartFailed("already_running", "The live session already started");
            return;
        }
        this.config = config;
        this.refreshToken = config.refreshToken;
        this.startCallback = callback;
        state = State.CONNECTING;
        scheduleTokenRefresh(TOKEN_REFRESH_INTERVAL_MS);
        connect();
    }

    synchronized void pause() {
        // While not ready, only the flag changes, and onReady sends the pause later.
        if (state == State.FINISHED || paused) {
            return;
        }
        paused = true;
        emitState("paused");
        // Drain first, so "pause" follows the last buffered frame.
        if (ready) {
            pump();
            sendText("{\"type\":\"pause\"}");
        }
    }

    synchronized void resume() {
        // A resume after stop is ignored.
        if (state == State.FINISHED || !paused || stopRequested) {
            return;
        }
        paused = false;
        emitState("resumed");
        // When not ready nothing is sent, and the next ready sends no pause because paused is now
        // false.
        if (ready) {
            sendText("{\"type\":\"resume\"}");
        }
    }

    synchronized void stop() {
        if (state == State.FINISHED || stopRequested) {
            return;
        }
        // No socket has ever completed its handshake, so there is nothing to
        // finalize on the server.
        if (!everReady) {
            // Stopping before any ready aborts instead, so the connecting attempt is closed with
            // code 1000 and reason aborted.
            abort();
            return;
        }
        stopRequested = true;
        paused = true;
        // The stop is sent after the buffered audio; bound how long that may take.
        stopTask = scheduler.schedule(this::stopTimedOut, STOP_TIMEOUT_MS);
        if (ready) {
            sendStop();
        }
    }

    private synchronized void stopTimedOut() {
        finish("stop_timeout");
    }

    synchronized void abort() {
        if (state == State.FINISHED) {
            return;
        }
        finish("aborted");
    }

    /**
     * Sends one text frame over the current ready connection. Returns false
     * instead of queueing it.
     */
    synchronized boolean send(String text) {
        // Unlike sendText, this reports the outcome. Nothing is kept for a later connection.
        return ready && attempt != null && attempt.connection != null
                && attempt.connection.sendText(text);
    }

    /**
     * Tells the server that future audio comes from a new source generation.
     * The generation is sent again after every reconnect.
     */
    synchronized void setAudioSourceGeneration(String generation) {
        audioSourceGeneration = generation;
        // When not ready, the generation is only stored for later readies.
        if (ready) {
            sendText("{\"type\":\"audio_source_changed\",\"generation\":"
                    + JSONObject.quote(generation) + "}");
        }
    }

    /**
     * A relevant network change: while reconnecting, retry at once; while
     * streaming, verify the current WebSocket with a probe.
     */
    synchronized void onNetworkChanged() {
        if (state == State.RECONNECTING) {
            reconnectAtOnce();
        } else if (state == State.STREAMING && ready) {
            probeConnection();
        }
    }

    synchronized void onMicSilenced(boolean silenced) {
        // Repeated reports of the same state are ignored.
        if (state == State.FINISHED || silenced == micSilenced) {
            return;
        }
        micSilenced = silenced;
        emitState("mic_silenced", "silenced", silenced);
    }
    private boolean micSilenced;

    /**
     * Audio frame from the capture loop. Unless paused or stopping, it is
     * appended to the buffer — even when there's no connection.
     * {@link #pump()} flushes when the connection is ready.
     */
    synchronized void onAudioFrame(byte[] data, int len) {
        // Frames arriving while paused are dropped rather than buffered, and no level is reported
        // for them.
        if (!wantsAudio() || paused) {
            return;
        }
        sink.onLevel(level(data, len));
        buffer.add(data, len);
        pump();
    }

    synchronized void onAudioError(String message, boolean fatal) {
        lastError = message;
        emitState("audio_error", "message", message, "fatal", fatal);
    }

    synchronized boolean wantsAudio() {
        return state != State.FINISHED && !stopRequested;
    }

    synchronized List<LiveEventLog.Event> drain(long afterSeq) {
        return log.since(afterSeq);
    }

    synchronized void ack(long delivered) {
        log.ack(delivered);
    }

    synchronized boolean hasOverflowed() {
        return log.hasOverflowed();
    }

    synchronized boolean isFinished() {
        return state == State.FINISHED;
    }

    synchronized String snapshot() {
        JSONObject o = new JSONObject();
        try {
            o.put("state", state.name().toLowerCase());
            o.put("ready", ready);
            o.put("paused", paused);
            o.put("stopRequested", stopRequested);
            o.put("recordingId", recordingId);
            o.put("liveSessionId", liveSessionId);
            // Duration: the server's value from `ready` plus the PCM16LE bytes
            // sent on the current socket.
            o.put("reconnects", reconnects);
            // 32,000 bytes count as one second. For example, 64,000 bytes sent after a ready with
            // duration 10 gives 12.0.
            o.put("durationSeconds", readyDurationSeconds + (socketBytes / 32000.0));
            o.put("framesSent", framesSent);
            o.put("bufferedFrames", buffer.size());
            o.put("bufferDroppedFrames", buffer.getDropped());
            o.put("lastSeq", log.lastSeq());
            o.put("overflowed", log.hasOverflowed());
            o.put("lastError", lastError);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    // --- connection lifecycle -------------------------------------------------

    private void connect() {
        if (state == State.FINISHED) {
            return;
        }
        // The new Attempt replaces the current one. Handlers compare against it, so late callbacks
        // and timers from an older socket are dropped.
        Attempt current = new Attempt(++attemptCounter);
        attempt = current;
        // urlIndex only grows and is taken modulo the list length, so URLs rotate in turn. An
        // empty urls array makes this throw ArithmeticException.
        String url = config.urls[urlIndex % config.urls.length];
        if (latestToken != null) {
            url = UrlTokens.withToken(url, latestToken);
        }
        // This applies only after an earlier ready with a known recording id. The first dial never
        // carries resume_recording_id.
        if (everReady && !recordingId.isEmpty()) {
            // Resume the in-flight recording instead of starting a new one.
            url = UrlTokens.withParam(url, "resume_recording_id", recordingId);
        }
        // This is scheduled before transport.connect, so a failure reported synchronously from
        // inside connect finds the task and cancels it.
        handshakeTask = scheduler.schedule(() -> handshakeTimeout(current), HANDSHAKE_TIMEOUT_MS);
        // The connection is stored only after connect returns. Until then, sends and pump see null
        // and do nothing.
        current.connection = transport.connect(url, current);
    }

    private synchronized void handshakeTimeout(Attempt timedOut) {
        if (timedOut != attempt || timedOut.finished || timedOut.sawReady) {
            return;
        }
        handshakeFailed(timedOut, "connect_failed", "WebSocket connection timed out.");
    }

    private synchronized void onText(Attempt source, String text) {
        if (source != attempt || source.finished) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            return; // Malformed messages carry no protocol meaning.
        }

        // optString gives "" for a missing type, which falls to default and is forwarded.
        String type = json.optString("type");
        // The tap (if wired) sees only ready and segment messages.
        String dispatched = text;
        // Only these three types go through the tap. If the tap throws, the original text is kept
        // and the error is recorded in lastError.
        if (tap != null && ("ready".equals(type)
                || "segment".equals(type) || "partial_segment".equals(type))) {
            try {
                dispatched = tap.onServerMessage(type, json, text, recordingId, liveSessionId);
            } catch (RuntimeException e) {
                lastError = "Message tap failed: " + e;
            }
        }
        switch (type) {
            case "ready" -> onReady(source, json, dispatched);
            case "pong" -> {
                // Counted so a pending probe can tell the socket still answers.
                pongs++;
            }
            case "auth_refreshed" -> {
                // Intentionally not forwarded: it is pure transport auth
                // freshness, not a finalized transcript or lifecycle signal.
            }
            case "error" -> {
                // Before ready, an error fails the attempt like a failed handshake. Afterwards it
                // is only forwarded.
                if (!source.sawReady) {
                    handshakeFailed(source, "recording_error", errorMessage(json));
                } else {
                    emitMessage(type, dispatched);
                }
            }
            case "provider_reconnecting" -> {
                // Audio keeps going into the buffer while held. Nothing is sent until
                // provider_reconnected or the next ready clears the flag.
                holdAudio = true;
                emitMessage(type, dispatched);
            }
            case "provider_reconnected" -> {
                holdAudio = false;
                emitMessage(type, dispatched);
                // A stop held behind buffered frames goes out now, after them.
                if (stopRequested && buffer.size() > 0) {
                    sendStop();
                }
                pump();
            }
            case "done" -> {
                // The message is forwarded first, so the sink has it before onFinished.
                emitMessage(type, dispatched);
                if (isConfirmedDone(json)) {
                    finish("done");
                }
            }
            default -> emitMessage(type, dispatched);
        }
    }

    private synchronized void onClosed(Attempt source, int code, String reason) {
        if (source != attempt || source.finished) {
            return;
        }
        if (!source.sawReady) {
            handshakeFailed(source, closeCode(code), closeMessage(code, reason));
        } else {
            connectionLost(source, code, reason, "closed");
        }
    }

    private synchronized void onFailure(Attempt source, String reason) {
        if (source != attempt || source.finished) {
            return;
        }
        if (!source.sawReady) {
            handshakeFailed(source, "connect_failed",
                    "ASR model server is not reachable: " + reason);
        } else {
            // 1006 is the WebSocket abnormal-closure code. It is used because a transport failure
            // carries no close code.
            connectionLost(source, 1006, reason, "failure");
        }
    }

    private void onReady(Attempt source, JSONObject json, String originalText) {
        cancel(handshakeTask);
        source.sawReady = true;
        failuresInARow = 0;
        disconnectedAt = -1;
        connectedAt = scheduler.now();
        // This is read before everReady is set, so the first ready is not counted as a reconnect.
        boolean afterReconnect = everReady;
        everReady = true;
        ready = true;
        holdAudio = false;
        state = State.STREAMING;
        // The previous id is kept when the message omits recording_id. liveSessionId below resets
        // to empty instead.
        recordingId = json.optString("recording_id", recordingId);
        liveSessionId = json.optString("live_session_id", "");
        readyDurationSeconds = Math.max(0, json.optDouble("duration", 0));
        // Audio counters are per socket; the server's duration is the new base.
        socketFrames = 0;
        socketBytes = 0;

        // First emit `ready`, and only then `reconnected`.
        emitMessage("ready", originalText);
        if (afterReconnect) {
            reconnects++;
            emitState("reconnected");
        }

        scheduleHeartbeat();

        // The callback is cleared before the call, so onStarted fires at most once even if it
        // re-enters the engine.
        if (startCallback != null) {
            StartCallback callback = startCallback;
            startCallback = null;
            callback.onStarted(recordingId);
        }

        // A generation set before the first ready is stored but not sent on that ready. It goes
        // out on every later one.
        if (afterReconnect && audioSourceGeneration != null) {
            sendText("{\"type\":\"audio_source_changed\",\"generation\":"
                    + JSONObject.quote(audioSourceGeneration) + "}");
        }

        // === Pending control messages and catch-up of the local buffer ===
        if (stopRequested) {
            sendStop();
        } else if (paused) {
            sendText("{\"type\":\"pause\"}");
        }
        pump();
    }

    private void handshakeFailed(Attempt source, String code, String message) {
        source.finished = true;
        cancel(handshakeTask);
        if (source.connection != null) {
            source.connection.cancel();
        }
        lastError = message;

        // A forbidden close is terminal even after the first ready.
        if (CLOSE_FORBIDDEN_CODE.equals(code)) {
            fail(code, message);
            return;
        }

        // This applies only to a resume. An auth close on the initial connect falls through to URL
        // rotation and never triggers a refresh.
        if (CLOSE_AUTH_CODE.equals(code) && everReady && refreshToken != null) {
            // Refresh immediately; the reconnect scheduled below uses
            // whatever token is current when it fires.
            refreshTokenNow();
        }

        // With three URLs, the start makes three immediate dials without backoff and fails only
        // after the third.
        if (!everReady) {
            // Initial connect: try each URL once before failing the start.
            firstConnectTries++;
            if (firstConnectTries < config.urls.length) {
                urlIndex++;
                connect();
                return;
            }
            fail(code, message);
            return;
        }

        // failures is the count before this failure, because scheduleReconnect increments it.
        emitState("reconnect_failed", "failures", failuresInARow,
                "code", code, "message", message);
        // A failed reconnection attempt hints that the current URL is bad —
        // rotate to the next one before the next dial.
        urlIndex++;
        scheduleReconnect();
    }

    private void connectionLost(Attempt source, int code, String reason, String kind) {
        source.finished = true;
        if (source.connection != null) {
            source.connection.cancel();
        }
        ready = false;
        cancel(heartbeatTask);
        cancel(probeTask);
        // After ready, only a forbidden close is terminal. An auth close here goes through the
        // ordinary reconnect.
        if (code == CLOSE_FORBIDDEN) {
            fail(CLOSE_FORBIDDEN_CODE, closeMessage(code, reason));
            return;
        }
        if (disconnectedAt < 0) {
            disconnectedAt = scheduler.now();
        }
        // This is 0 when no ready ever set connectedAt.
        long lifetime = connectedAt < 0 ? 0 : scheduler.now() - connectedAt;
        state = State.RECONNECTING;
        lastError = "Socket closed: " + code + " " + reason;
        emitState("disconnected", "closeCode", code, "reason", reason, "kind", kind,
                "lifetimeMs", lifetime);
        scheduleReconnect();
    }

    /** Network change has priority over backoff once transmission stopped being certain. */
    private void reconnectAtOnce() {
        cancel(reconnectTask);
        cancel(handshakeTask);
        // Only an attempt still in its handshake is abandoned here; its later callbacks are then
        // ignored.
        if (attempt != null && !attempt.finished && !attempt.sawReady && attempt.connection != null) {
            attempt.finished = true;
            attempt.connection.cancel();
        }
        failuresInARow = 0;
        connect();
    }

    /** Asks whether a possibly-oneway socket still reaches the server. */
    private void probeConnection() {
        Attempt probed = attempt;
        // The pong count is captured before sending, so the timeout can tell whether any answer
        // arrived.
        int before = pongs;
        cancel(probeTask);
        sendText("{\"type\":\"ping\"}");
        probeTask = scheduler.schedule(() -> probeTimedOut(probed, before), PROBE_TIMEOUT_MS);
    }

    private synchronized void probeTimedOut(Attempt probed, int before) {
        // Any pong after the probe, including one answering a heartbeat ping, counts as an answer.
        // Only silence on the same ready attempt tears the socket down.
        if (probed != attempt || probed.finished || !ready || pongs != before) {
            return;
        }
        connectionLost(probed, 1006, "No answer after a network change", "failure");
    }

    private void scheduleReconnect() {
        // The outage clock starts at the first failure and is kept across retries, so repeated
        // failed dials cannot extend the window. Only onReady resets it.
        if (disconnectedAt < 0) {
            disconnectedAt = scheduler.now();
        }
        state = State.RECONNECTING;
        long outage = scheduler.now() - disconnectedAt;
        if (ReconnectPolicy.isExpired(outage)) {
            emitState("expired");
            finish("expired");
            return;
        }
        // This is counted before the delay is computed, so the first reconnect after a loss uses
        // delayMs(1). A ready or a network change resets it to 0.
        failuresInARow++;
        long delay = Math.min(ReconnectPolicy.delayMs(failuresInARow),
                ReconnectPolicy.GRACE_MS - outage);
        reconnectTask = scheduler.schedule(this::reconnectNow, delay);
    }

    private synchronized void reconnectNow() {
        connect();
    }

    private void fail(String reason, String message) {
        lastError = message;
        if (startCallback != null) {
            StartCallback callback = startCallback;
            startCallback = null;
            callback.onStartFailed(reason, message);
        }
        emitState("failed", "code", reason, "message", message);
        finish("failed");
    }

    private void finish(String reason) {
        if (state == State.FINISHED) {
            return;
        }
        // The state is set before any callback runs, so re-entrant calls from onStartFailed or
        // onFinished see FINISHED and return.
        state = State.FINISHED;
        ready = false;
        cancel(handshakeTask);
        cancel(reconnectTask);
        cancel(heartbeatTask);
        cancel(refreshTask);
        cancel(stopTask);
        cancel(probeTask);
        // A start that never reached ready is reported with the finish reason as its code and
        // lastError as its message, or a generic text if lastError is empty.
        if (startCallback != null) {
            StartCallback callback = startCallback;
            startCallback = null;
            callback.onStartFailed(reason, lastError.isEmpty()
                    ? "The live session was " + reason : lastError);
        }
        if (attempt != null) {
            attempt.finished = true;
            if (attempt.connection != null) {
                // Only done and aborted close with the normal code 1000.
                if ("done".equals(reason) || "aborted".equals(reason)) {
                    attempt.connection.close(1000, reason);
                } else {
                    // Any other outcome must be distinguishable from a normal
                    // close, so the socket is cancelled instead.
                    attempt.connection.cancel();
                }
            }
        }
        sink.onFinished(reason);
    }

    // --- sending --------------------------------------------------------------

    private void pump() {
        // While the provider is reconnecting or no socket is ready, frames stay in the bounded
        // FrameBuffer.
        if (!ready || holdAudio || attempt == null || attempt.connection == null) {
            return;
        }
        LiveTransport.Connection connection = attempt.connection;
        // The check runs before each frame, so the transport queue can exceed MAX_QUEUED_BYTES by
        // up to one frame. Frames left over stay buffered until the next pump. Once stop is
        // requested no frame is added, and the whole buffer goes out ahead of the stop.
        while (stopRequested || connection.queueSize() <= MAX_QUEUED_BYTES) {
            byte[] frame = buffer.poll();
            if (frame == null) {
                return;
            }
            // A refused frame is dropped; the socket's close callback
            // handles the reconnect.
            if (connection.sendBinary(frame, frame.length)) {
                socketFrames++;
                socketBytes += frame.length;
                framesSent++;
            }
        }
    }

    /** Flushes the buffer, reports the audio totals, then asks the server to stop. */
    private void sendStop() {
        pump();
        // Frames held while the provider reconnects go first: provider_reconnected or the next
        // ready sends the stop after them.
        if (buffer.size() > 0) {
            return;
        }
        sendAudioStats();
        sendText("{\"type\":\"stop\"}");
    }

    private void sendAudioStats() {
        // The counters reset on each ready, so these stats cover the current socket only.
        sendText("{\"type\":\"audio_stats\",\"frames\":" + socketFrames
                + ",\"bytes\":" + socketBytes + "}");
    }

    private void sendText(String text) {
        if (ready && attempt != null && attempt.connection != null) {
            attempt.connection.sendText(text);
        }
    }

    private void scheduleHeartbeat() {
        cancel(heartbeatTask);
        heartbeatTask = scheduler.schedule(this::heartbeat, HEARTBEAT_INTERVAL_MS);
    }

    private synchronized void heartbeat() {
        // The heartbeat is re-armed only while ready. After a loss, the next ready restarts it.
        if (!ready) {
            return;
        }
        sendText("{\"type\":\"ping\"}");
        sendAudioStats();
        scheduleHeartbeat();
    }

    // --- token refresh --------------------------------------------------------
    //
    // The refresh timer is independent of the WebSocket state: even while
    // disconnected, the next reconnect goes out with a fresh token.

    private void scheduleTokenRefresh(long delay) {
        cancel(refreshTask);
        // Without both a refresh URL and a refresh token, no timer is armed and no refresh ever
        // happens.
        if (config.refreshUrl == null || refreshToken == null) {
            return;
        }
        refreshTask = scheduler.schedule(this::refreshTokenNow, delay);
    }

    private synchronized void refreshTokenNow() {
        if (state == State.FINISHED || config.refreshUrl == null || refreshToken == null) {
            return;
        }
        // The callbacks run on the refresher's thread. Both handlers take the lock and ignore
        // results after FINISHED.
        refresher.refresh(config.refreshUrl, refreshToken, new TokenRefresher.Callback() {
            @Override
            public void onSuccess(String accessToken, String optionalNewRefreshToken) {
                onTokenRefreshed(accessToken, optionalNewRefreshToken);
            }

            @Override
            public void onFailure(String message) {
                onTokenRefreshFailed(message);
            }
        });
    }

    private synchronized void onTokenRefreshed(String token, String nextRefreshToken) {
        if (state == State.FINISHED) {
            return;
        }
        latestToken = token;
        // An absent or empty new refresh token keeps the current one.
        if (nextRefreshToken != null && !nextRefreshToken.isEmpty()) {
            refreshToken = nextRefreshToken;
        }
        // This is sent only on a ready socket. Otherwise the new token reaches the server in the
        // next connect URL.
        sendText("{\"type\":\"auth_refresh\",\"token\":" + JSONObject.quote(token) + "}");
        scheduleTokenRefresh(TOKEN_REFRESH_INTERVAL_MS);
    }

    private synchronized void onTokenRefreshFailed(String message) {
        if (state == State.FINISHED) {
            return;
        }
        lastError = "Token refresh failed: " + message;
        // Retry sooner than the regular interval.
        scheduleTokenRefresh(TOKEN_REFRESH_RETRY_MS);
    }

    // --- events & helpers ----------------------------------------------------

    /**
     * Emit a message from the server. {@code partial_segment} messages go
     * through {@link LiveEventLog#appendPartial}; everything else is logged
     * as a {@code message} event.
     */
    private void emitMessage(String type, String original) {
        long now = scheduler.wallTimeMs();
        LiveEventLog.Event event = "partial_segment".equals(type)
                ? log.appendPartial(original, now)
                : log.append("message", original, now);
        sink.onEvent(event);
    }

    private void emitState(String event, Object... attrs) {
        JSONObject o = new JSONObject();
        try {
            o.put("type", "native_state");
            o.put("state", event);
            // attrs are key/value pairs. Keys must be Strings, and an unpaired trailing key is
            // ignored.
            for (int i = 0; i + 1 < attrs.length; i += 2) {
                o.put((String) attrs[i], attrs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sink.onEvent(log.append("state", o.toString(), scheduler.wallTimeMs()));
    }

    private static void cancel(LiveScheduler.Task task) {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * The message counts as `done` (and moves us to FINISHED) iff:
     * <ol>
     *   <li>{@code status} is missing, empty, {@code done} or {@code error}
     *       (case-insensitive).</li>
     *   <li>{@code recording_id} is non-empty.</li>
     * </ol>
     * Otherwise the session stays in its current state.
     */
    private static boolean isConfirmedDone(JSONObject json) {
        // A missing status defaults to done, and a status of error also closes the session.
        String status = json.optString("status", "done").trim().toLowerCase();
        boolean statusOk = status.isEmpty() || status.equals("done") || status.equals("error");
        boolean hasId = !json.optString("recording_id").trim().isEmpty();
        return statusOk && hasId;
    }

    private static String errorMessage(JSONObject json) {
        // A positive error_code takes precedence over the message text.
        int code = json.optInt("error_code", 0);
        if (code > 0) {
            return "RECORDING_ERROR:" + code;
        }
        return json.optString("message", "Recording error");
    }

    private static String closeCode(int code) {
        if (code == CLOSE_AUTH_FAILED) {
            return CLOSE_AUTH_CODE;
        }
        if (code == CLOSE_FORBIDDEN) {
            return CLOSE_FORBIDDEN_CODE;
        }
        // Any other close before ready is treated as a plain connection failure.
        return "connect_failed";
    }

    private static String closeMessage(int code, String reason) {
        if (code == CLOSE_AUTH_FAILED) {
            return "Authentication failed — token expired, please refresh the page.";
        }
        if (code == CLOSE_FORBIDDEN) {
            return "Project not found or access denied.";
        }
        return "WebSocket closed before handshake (code " + code
                + (reason == null || reason.isEmpty() ? "" : ": " + reason) + ").";
    }

    /** Monitoring only: never used for buffering, gating or the wire. */
    private static double level(byte[] pcm, int length) {
        // An odd trailing byte is ignored, and fewer than two bytes yield 0.
        int samples = length / 2;
        if (samples == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            // This builds a little-endian 16-bit sample. Shifting the signed high byte
            // sign-extends it, and the cast to short keeps the low 16 bits. Bytes 0x00, 0x80 give
            // -32768.
            int value = (short) ((pcm[i * 2] & 0xFF) | (pcm[i * 2 + 1] << 8));
            sum += (double) value * value;
        }
        // This is RMS relative to full scale. A constant -32768 signal gives 1.0, and silence
        // gives 0.0.
        return Math.sqrt(sum / samples) / 32768.0;
    }

    /**
     * One physical WebSocket. Callbacks from an attempt this engine already
     * replaced are discarded by the handlers.
     */
    private final class Attempt implements LiveTransport.Listener {
        final int id;
        LiveTransport.Connection connection;
        boolean sawReady;
        boolean finished;

        Attempt(int id) {
            this.id = id;
        }

        @Override
        public void onText(String text) {
            LiveSessionEngine.this.onText(this, text);
        }

        @Override
        public void onClosed(int code, String reason) {
            LiveSessionEngine.this.onClosed(this, code, reason);
        }

        @Override
        public void onFailure(String reason) {
            LiveSessionEngine.this.onFailure(this, reason);
        }
    }
}
