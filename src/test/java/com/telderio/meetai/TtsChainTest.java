/*
 * Drives TtsController, as the session engine would, with server messages given as JSON, through a
 * real TtsPlayer into fake speech and audio output. The tests check which text is spoken in which
 * language and voice, what the controller sends back to the server (collected in `sent`), and in
 * what order audio reaches the speaker. `configure` must come first in each test, because text is
 * only spoken after a config and a ready message naming the TTS server.
 */
package com.telderio.meetai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** TtsController as the engine's tap, through a real TtsPlayer to fake speech and speaker. */
public class TtsChainTest {
    private final Fakes.Scheduler clock = new Fakes.Scheduler();
    private final Fakes.Speech speech = new Fakes.Speech();
    private final Fakes.Output output = new Fakes.Output();
    private final List<String> sent = new ArrayList<>();
    private final TtsController controller = new TtsController(
            new TtsPlayer(speech, output, clock, state -> { }), new TtsEchoFilter(),
            new TtsDeltaTracker(100), clock, sent::add);

    private void configure(String json) throws JSONException {
        controller.setConfig(TtsConfig.fromJson(new JSONObject(json)));
        message("{\"type\":\"ready\",\"tts\":{\"configured\":true,\"base_url\":\"http://tts/\",\"api_key\":\"k\"}}");
    }

    private String message(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        // The return value is what the controller makes of the message; for an echo it is JSON
        // with a tts_echo flag.
        return controller.onServerMessage(data.getString("type"), data, json, "r1", "s1");
    }

    private String segment(String id, String lang, String translation, String text) throws JSONException {
        // Built by string concatenation, so the arguments must not contain quotes or backslashes.
        return message("{\"type\":\"segment\",\"id\":\"" + id + "\",\"translation_language\":\"" + lang
                + "\",\"translation_text\":\"" + translation + "\",\"text\":\"" + text + "\"}");
    }

    private List<String> spoken() {
        return speech.jobs.stream().map(j -> j.language + "/" + j.voice + ":" + j.text).toList();
    }

    @Test
    public void oneWaySpeaksOnlyTheNewPartOnceAndFlagsEchoes() throws JSONException {
        // The language is "DE" in upper case, yet German segments are spoken, so it matches
        // case-insensitively.
        configure("{\"enabled\":true,\"mode\":\"one_way\",\"language\":\"DE\",\"voice\":\"v1\"}");
        // Translated into French, not the configured language: not spoken.
        segment("a", "fr", "Bonjour", "hi");
        segment("a", "de", "Hallo Wel", "hello wor");
        // Only the new part is spoken, and it is "Welt.", not "t.", so the delta starts at a word
        // boundary; the identical repeat adds nothing.
        segment("a", "de", "Hallo Welt.", "hello world");
        segment("a", "de", "Hallo Welt.", "hello world");
        assertEquals(List.of("de/v1:Hallo Wel", "de/v1:Welt."), spoken());
        assertEquals("http://tts", speech.jobs.get(0).baseUrl);
        // Speaking was active, so the later final segments sent an overlap notice.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).contains("\"type\":\"tts_overlap\""));
        // A new ready clears the deltas, but the same segment is still not spoken twice.
        message("{\"type\":\"ready\",\"tts\":{\"configured\":true,\"base_url\":\"http://tts\",\"api_key\":\"k\"}}");
        segment("a", "de", "Hallo Welt.", "hello world");
        assertEquals(2, speech.jobs.size());
        // The microphone hearing the speaker: flagged, not spoken.
        String echo = segment("b", "de", "Neu", "Hallo, Welt!");
        // "Hallo, Welt!" differs from the spoken "Hallo Welt." only in punctuation, and is flagged
        // as an echo.
        assertTrue(new JSONObject(echo).getBoolean("tts_echo"));
        assertEquals(2, speech.jobs.size());
    }

    @Test
    public void twoWayReadsTheOtherSideOfThePair() throws JSONException {
        configure("{\"enabled\":true,\"mode\":\"two_way\",\"languageA\":\"en\",\"languageB\":\"de\","
                + "\"languageSettings\":{\"EN\":{\"enabled\":true,\"voice\":\"ve\"},\"de\":{\"enabled\":false}}}");
        // The source is German, so the other side of the pair, English, is read with the voice
        // under "EN", again matched ignoring case.
        message("{\"type\":\"segment\",\"id\":\"1\",\"source_language\":\"de\",\"translation_text\":\"Good day\"}");
        // Without source_language, "language" gives the source; the other side, German, is
        // disabled, so nothing is spoken.
        message("{\"type\":\"segment\",\"id\":\"2\",\"language\":\"en\",\"translation_text\":\"Guten Tag\"}");
        assertEquals(List.of("en/ve:Good day"), spoken());
    }

    @Test
    public void audioPlaysInQueueOrderWithAPauseAfterPunctuation() throws JSONException {
        configure("{\"enabled\":true,\"language\":\"de\",\"voice\":\"v\"}");
        segment("1", "de", "Erster Satz.", "");
        segment("2", "de", "Zweiter", "");
        // Both requests start at once, before any audio comes back.
        assertEquals(2, speech.callbacks.size());
        TtsSpeechClient.Callback first = speech.callbacks.get(0);
        TtsSpeechClient.Callback second = speech.callbacks.get(1);
        second.onMetadata(16000, 1);
        second.onAudio(new byte[3200]);
        second.onDone();
        // The second job is done, but nothing plays, because playback keeps queue order and the
        // first has not finished.
        assertTrue(output.written.isEmpty());
        first.onMetadata(16000, 1);
        first.onAudio(new byte[6400]);
        first.onDone();
        // The first job ends with a full stop, so a silence follows it; "Zweiter" has no
        // punctuation and gets none after it.
        assertEquals(List.of("pcm:6400", "silence:200", "pcm:3200"), output.written);
        // Reporting each write as played lets the player drain, after which the controller is
        // neither busy nor playing.
        output.onPlayed.forEach(Runnable::run);
        assertTrue(!controller.isBusy() && !controller.isPlaying());
    }
}
