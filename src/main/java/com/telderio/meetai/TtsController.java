package com.telderio.meetai;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live-TTS controller: watches server messages as they flow past, flags likely echoes, reports
 * overlaps, and decides which translated text to read aloud through the {@link TtsPlayer}, speaking
 * only the new part of each item and never the same segment twice.
 *
 * <p>Methods that read or change controller state are {@code synchronized} on {@code this}, so
 * calls arriving from different threads (server messages, audio-focus changes, UI actions) cannot
 * interleave.
 */
final class TtsController implements LiveSessionEngine.MessageTap {

    /** Sends a text message to the server. */
    interface Sender {
        boolean send(String message);
    }

    /** Requests audio focus; kept as a seam so this class stays Android-free for unit testing. */
    interface Focus {
        AudioFocusHelper.Result request();
    }

    private final TtsPlayer player;
    private final TtsEchoFilter echo;
    private final TtsDeltaTracker tracker;
    private final LiveScheduler clock;
    private final Sender sender;
    private final Focus focus;

    /**
     * Bounds the dedup memory; past 2000 keys the oldest is forgotten, so a very old segment
     * delivered again could be spoken again.
     */
    private static final int REMEMBERED_KEYS = 2000;
    /**
     * spokenKeys answers lookups and spokenKeyOrder keeps insertion order for eviction; both
     * always hold the same keys.
     */
    private final Set<String> spokenKeys = new HashSet<>();
    private final ArrayDeque<String> spokenKeyOrder = new ArrayDeque<>();

    private TtsConfig config = TtsConfig.DISABLED;
    private boolean runtimeConfigured;
    private String baseUrl = "";
    private String apiKey = "";
    /**
     * Set when playback was paused because of audio focus rather than by the user, so that
     * regaining focus resumes it without undoing a user-initiated pause.
     */
    private boolean pausedByFocus;

    TtsController(TtsPlayer player, TtsEchoFilter echo, TtsDeltaTracker tracker,
                  LiveScheduler clock, Sender sender, Focus focus) {
        this.player = player;
        this.echo = echo;
        this.tracker = tracker;
        this.clock = clock;
        this.sender = sender;
        this.focus = focus;
    }

    /** Uses a focus that is always granted. */
    TtsController(TtsPlayer player, TtsEchoFilter echo, TtsDeltaTracker tracker,
                  LiveScheduler clock, Sender sender) {
        this(player, echo, tracker, clock, sender, () -> AudioFocusHelper.Result.GRANTED);
    }

    /** Applies a new config (null disables TTS), clearing tracked deltas and stopping playback. */
    synchronized void setConfig(TtsConfig ttsConfig) {
        // A null config falls back to DISABLED.
        this.config = ttsConfig == null ? TtsConfig.DISABLED : ttsConfig;
        tracker.clear();
        player.stop();
    }

    /** Manual pause; clears any focus-caused pause. */
    synchronized void pause() { pausedByFocus = false; player.pause(); }

    /** Manual resume; clears any focus-caused pause. */
    synchronized void resume() { pausedByFocus = false; player.resume(); }

    /** Stops playback and clears any focus-caused pause. */
    synchronized void stop() { pausedByFocus = false; player.stop(); }

    /**
     * Pauses playback on loss of audio focus unless already paused. Only a transient loss is
     * remembered, so that {@link #onFocusGained} resumes it.
     */
    synchronized void onFocusLost(boolean permanent) {
        // An existing pause, manual or not, is left alone and pausedByFocus keeps its value, so a
        // user pause is never resumed by a focus gain.
        if (player.state().paused) return;
        // After a permanent loss the pause stays until the user resumes.
        pausedByFocus = !permanent;
        player.pause();
    }

    /** Resumes playback only if it was paused by a focus change. */
    synchronized void onFocusGained() {
        if (!pausedByFocus) return;
        pausedByFocus = false;
        player.resume();
    }

    synchronized boolean isPausedByFocus() { return pausedByFocus; }

    /**
     * Not synchronized: these delegate straight to the player and read no controller state.
     */
    void setSpeed(double speed) { player.setSpeed(speed); }

    void setVolume(double volume) { player.setVolume(volume); }

    TtsPlayer.State state() { return player.state(); }

    /** Whether the current config enables TTS. */
    synchronized boolean isEnabled() { return config.enabled; }

    boolean isPlaying() { return player.isPlaying(); }

    boolean isBusy() { return player.isBusy(); }

    /**
     * Inspects one server message and returns the text to pass on: {@code raw} unchanged, or for a
     * likely echo the message re-serialized with {@code tts_echo} set. A {@code ready} message
     * updates the runtime TTS endpoint; segment messages may be read aloud. Not wrapped in
     * try/catch.
     */
    @Override
    public synchronized String onServerMessage(String type, JSONObject data, String raw,
                                               String recordingId, String liveSessionId) {
        if ("ready".equals(type)) {
            // A ready without a tts object resets the runtime endpoint, which stops speaking until
            // a later ready carries one.
            applyRuntime(data.optJSONObject("tts"));
            // Deltas from before this ready no longer apply.
            tracker.clear();
            return raw;
        }
        boolean partial = "partial_segment".equals(type);
        // Every other message type passes through untouched.
        if (!"segment".equals(type) && !partial) return raw;

        // Another recording's segment must never be spoken aloud as part of this one.
        if (isOtherSession(data, recordingId, liveSessionId)) return raw;

        // One timestamp serves the overlap check, the echo check and the echo memory, so they
        // agree.
        final long time = clock.wallTimeMs();

        String itemId = segmentId(data);
        // Only final segments trigger the overlap notice; partial ones never do.
        if ("segment".equals(type) && echo.isRecentlyActive(player.isPlaying(), time)) {
            // Fire-and-forget overlap notice; does not gate speaking below.
            sender.send(overlapMessage(itemId));
        }

        // A likely echo is flagged and never spoken.
        if (echo.isLikelyEcho(data.optString("text", ""), time)) return flagAsEcho(data, raw);

        speak(data, itemId, recordingId, time);
        return raw;
    }

    private void applyRuntime(JSONObject ttsJson) {
        runtimeConfigured = ttsJson != null && ttsJson.optBoolean("configured", false);
        // The endpoint path is appended with its own leading slash; only one trailing slash is
        // removed here.
        baseUrl = ttsJson == null ? "" : stripTrailingSlash(ttsJson.optString("base_url", ""));
        apiKey = ttsJson == null ? "" : ttsJson.optString("api_key", "");
    }

    /** Selects a language and voice for the segment's translation and queues its new text. */
    private void speak(JSONObject data, String itemId, String recordingId, long time) {
        // A missing or non-string translation_text counts as empty, and then nothing is spoken.
        final String text = data.has("translation_text")
                && data.opt("translation_text") instanceof String
                ? TtsText.trim(data.optString("translation_text"))
                : "";
        String targetLang = stringOrNull(data, "translation_language");
        String sourceLang = stringOrNull(data, "source_language");
        // Falls back to the language field when source_language is absent or not a string.
        if (sourceLang == null) sourceLang = stringOrNull(data, "language");

        TtsConfig.Selection selection = config.select(targetLang, sourceLang);
        if (text.isEmpty() || selection == null) return;
        if (!runtimeConfigured || baseUrl.isEmpty() || apiKey.isEmpty() || selection.voice.isEmpty()) return;

        // The player gets the full current text on every update, even when nothing new is queued
        // below.
        player.setLatest(new TtsPlayer.Job(
                baseUrl, apiKey, text, selection.language, selection.voice));

        // Only the part not yet pushed for this item and language is spoken.
        String incremental = tracker.push(itemId + ":" + selection.language, text);
        if (incremental.isEmpty()) return;
        // The tracker has already consumed the new part, so text arriving while paused is not
        // spoken after resume.
        if (player.state().paused) return;

        // Focus not available yet: hold playback until it is regained.
        if (focus.request() == AudioFocusHelper.Result.DELAYED) {
            // Marked as a focus pause so that onFocusGained resumes; the new part is dropped, just
            // as when paused.
            pausedByFocus = true;
            player.pause();
            return;
        }

        // A segment delivered again with the same recording, item, language and text is not
        // spoken twice.
        String dedupKey = "owner-live:" + recordingId + ":" + itemId + ":" + selection.language + ":" + text;
        if (!rememberKey(dedupKey)) return;
        echo.remember(text, time);          // pairs with isLikelyEcho above

        // Only the new part is queued.
        player.enqueue(new TtsPlayer.Job(baseUrl, apiKey, incremental, selection.language, selection.voice));
    }

    // Whether the message names a recording or live session that is set on both sides and differs
    // from ours; an absent or non-string field counts as belonging to this session.
    private static boolean isOtherSession(JSONObject data, String recordingId, String liveSessionId) {
        Object dataRecording = data.opt("recording_id");
        // An empty recordingId on our side accepts any recording.
        if (dataRecording instanceof String && !recordingId.isEmpty()
                && !dataRecording.equals(recordingId)) {
            return true;
        }
        Object dataSession = data.opt("live_session_id");
        return dataSession instanceof String && !liveSessionId.isEmpty()
                && !dataSession.equals(liveSessionId);
    }

    /**
     * Records a spoken key, keeping only the most recent {@link #REMEMBERED_KEYS}; returns
     * {@code false} if the key was already remembered.
     */
    private boolean rememberKey(String key) {
        if (!spokenKeys.add(key)) return false;
        spokenKeyOrder.addLast(key);
        // Evicts the oldest keys first.
        while (spokenKeyOrder.size() > REMEMBERED_KEYS) {
            spokenKeys.remove(spokenKeyOrder.removeFirst());
        }
        return true;
    }

    /** The segment's {@code id}, else its {@code item_id}, else a {@code start-end} positional
     * fallback so updates for one segment remain one item. */
    private static String segmentId(JSONObject data) {
        String id = data.optString("id", "");
        if (!id.isEmpty()) return id;
        String itemId = data.optString("item_id", "");
        if (!itemId.isEmpty()) return itemId;
        // A missing start or end counts as 0.
        return TtsText.jsNumber(data.opt("start") == null ? 0 : data.opt("start")) + "-"
                + TtsText.jsNumber(data.opt("end") == null ? 0 : data.opt("end"));
    }

    /** The {@code tts_overlap} notice for a segment that arrived while TTS was recently active. */
    private static String overlapMessage(String segmentId) {
        try {
            return new JSONObject()
                    .put("type", "tts_overlap")
                    .put("segment_id", segmentId)
                    .put("tts_context_state", "native")
                    .put("audio_session_type", "native")
                    .toString();
        } catch (JSONException e) {
            // put throws only for a null key or a non-finite number, and neither can occur with
            // these values.
            throw new IllegalStateException(e);
        }
    }

    private static String flagAsEcho(JSONObject data, String raw) {
        try {
            // Adds tts_echo to the parsed message in place; the result is re-serialized, so it may
            // differ from raw in key order and spacing.
            return data.put("tts_echo", true).toString();
        } catch (JSONException e) {
            // Falls back to the unflagged raw text.
            return raw;
        }
    }

    /** The field's value if it is a JSON string, otherwise null ({@code optString} would turn an
     * explicit JSON null into the text "null"). */
    private static String stringOrNull(JSONObject data, String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    private static String stripTrailingSlash(String value) {
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }
}
