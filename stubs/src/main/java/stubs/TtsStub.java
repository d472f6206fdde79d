/*
 * Builds the whole event stream in memory before answering. The espeak-ng rate is 175 words per
 * minute times speed, clamped to 80–500, so speed 2 gives 350 and speed 4 gives 500. A non-zero
 * exit, output shorter than a 44-byte WAV header, or an I/O or JSON failure yields one error event
 * instead of audio.
 */
package stubs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A working replacement for the TTS server: POST /v1/audio/speech with the key from ready answers
 * a server-sent event stream (metadata, audio in half-second PCM16LE chunks, done) of the speech
 * that Debian's espeak-ng makes from the input (language → voice, speed → words per minute).
 */
final class TtsStub {
    private static final int BASE_WORDS_PER_MINUTE = 175;
    final String apiKey = "tts-" + UUID.randomUUID();

    MockResponse speak(RecordedRequest request) {
        if (!("Bearer " + apiKey).equals(request.getHeader("Authorization"))) {
            System.out.println("tts <- request with a wrong key: 401");
            return new MockResponse().setResponseCode(401);
        }
        StringBuilder events = new StringBuilder();
        try {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            System.out.println("tts <- " + body);
            String voice = body.optString("language", "en").toLowerCase(Locale.ROOT);
            long words = Math.round(BASE_WORDS_PER_MINUTE * body.optDouble("speed", 1));
            Process espeak = new ProcessBuilder("espeak-ng", "--stdout", "-v", voice,
                    "-s", String.valueOf(Math.max(80, Math.min(500, words))), "--", body.optString("input"))
                    .start();
            byte[] wav = espeak.getInputStream().readAllBytes();
            String error = new String(espeak.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            int exit = espeak.waitFor();
            if (exit != 0 || wav.length < 44) {
                event(events, "error", new JSONObject().put("message",
                        error.isEmpty() ? "espeak-ng exited with " + exit : error));
            } else {
                writeAudio(events, wav);
            }
        } catch (IOException | JSONException e) {
            event(events, "error", new JSONObject().put("message", String.valueOf(e)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            event(events, "error", new JSONObject().put("message", "interrupted"));
        }
        return new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(events.toString());
    }

    /** espeak-ng's WAV: the fmt chunk gives the format, the data chunk runs to the end. */
    private static void writeAudio(StringBuilder events, byte[] wav) {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int sampleRate = 22050;
        int channels = 1;
        int offset = 12;
        while (offset + 8 <= wav.length) {
            String id = new String(wav, offset, 4, StandardCharsets.US_ASCII);
            int size = in.getInt(offset + 4);
            if (id.equals("fmt ")) {
                channels = in.getShort(offset + 10);
                sampleRate = in.getInt(offset + 12);
            } else if (id.equals("data")) {
                offset += 8;
                break;
            }
            offset += 8 + size;
        }
        event(events, "metadata", new JSONObject().put("sample_rate", sampleRate).put("channels", channels));
        int chunk = sampleRate * channels; // half a second of 16-bit samples
        for (int at = offset; at < wav.length; at += chunk) {
            byte[] pcm = Arrays.copyOfRange(wav, at, Math.min(wav.length, at + chunk));
            event(events, "audio", new JSONObject().put("audio", Base64.getEncoder().encodeToString(pcm)));
        }
        event(events, "done", new JSONObject());
    }

    private static void event(StringBuilder events, String name, JSONObject data) {
        events.append("event: ").append(name).append("\ndata: ").append(data).append("\n\n");
    }
}
