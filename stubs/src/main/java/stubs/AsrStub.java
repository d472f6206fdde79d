/*
 * Accepts WebSocket upgrades, closing with 4003 for any path but /live and 4001 for a token
 * TokenStub rejects; otherwise it answers ready with a recording id (a resumed id keeps its byte
 * count), the duration so far in seconds, and the TTS address and key. Binary frames only add to
 * per-socket and per-recording byte totals, printing progress each time a total crosses a
 * 10-second boundary; text frames get pong (unless muted), auth_refreshed or a 4001 close, and
 * done on stop. The newest accepted socket is held in current, which console commands act on and
 * which is cleared when that socket ends.
 */
package stubs;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the speech-recognition WebSocket server (recognition and translation are not
 * rebuilt). It speaks the protocol that LiveSessionEngine reads and writes, counts the audio, and
 * sends the app whatever JSON the tester types (segments, partial_segment, provider_reconnecting,
 * error…), so every branch of the engine can be reached by hand.
 */
final class AsrStub {
    /** PCM16LE mono at 16 kHz. */
    private static final double BYTES_PER_SECOND = 32_000;
    private static final long REPORT_EVERY_BYTES = 10 * 32_000;

    private final TokenStub tokens;
    private final String ttsBaseUrl;
    private final String ttsKey;
    private final Map<String, Long> recordingBytes = new ConcurrentHashMap<>();
    private final AtomicInteger recordings = new AtomicInteger();
    private final AtomicInteger sessions = new AtomicInteger();
    private volatile Client current;
    private volatile boolean muted;

    AsrStub(TokenStub tokens, String ttsBaseUrl, String ttsKey) {
        this.tokens = tokens;
        this.ttsBaseUrl = ttsBaseUrl;
        this.ttsKey = ttsKey;
    }

    MockResponse open(RecordedRequest request) {
        return new MockResponse().withWebSocketUpgrade(new Client(request.getRequestUrl()));
    }

    /** One console line: JSON goes to the app as is, or a command. */
    void command(String line) {
        Client client = current;
        String[] words = line.split("\\s+", 3);
        if (line.equals("revoke")) {
            tokens.revoke();
        } else if (line.equals("mute") || line.equals("unmute")) {
            muted = line.equals("mute");
            System.out.println("asr: pings " + (muted ? "unanswered" : "answered"));
        } else if (client == null) {
            System.out.println("asr: no app connected");
        } else if (line.startsWith("{")) {
            client.socket.send(line);
            System.out.println("asr -> " + line);
        } else if (words[0].equals("close") && words.length > 1) {
            client.socket.close(Integer.parseInt(words[1]), words.length > 2 ? words[2] : null);
        } else if (line.equals("drop")) {
            // A server-side socket has no call to cancel; failing it cuts the connection with no
            // close frame.
            ((RealWebSocket) client.socket).failWebSocket(new IOException("dropped by the tester"), null);
        } else if (!line.isEmpty()) {
            System.out.println("asr: unknown command: " + line);
        }
    }

    private final class Client extends WebSocketListener {
        final HttpUrl url;
        WebSocket socket;
        String recordingId;
        long frames;
        long bytes;

        Client(HttpUrl url) {
            this.url = url;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            System.out.println("asr: connect " + url.encodedPath() + "?" + url.encodedQuery());
            if (!url.encodedPath().equals("/live")) {
                webSocket.close(4003, "forbidden");
                return;
            }
            if (!tokens.isValid(url.queryParameter("token"))) {
                webSocket.close(4001, "auth");
                return;
            }
            String resume = url.queryParameter("resume_recording_id");
            recordingId = resume != null ? resume : "rec-" + recordings.incrementAndGet();
            long received = recordingBytes.merge(recordingId, 0L, Long::sum);
            current = this;
            send(new JSONObject().put("type", "ready")
                    .put("recording_id", recordingId)
                    .put("live_session_id", "live-" + sessions.incrementAndGet())
                    .put("duration", received / BYTES_PER_SECOND)
                    .put("tts", new JSONObject().put("configured", true)
                            .put("base_url", ttsBaseUrl).put("api_key", ttsKey)));
        }

        private void send(JSONObject message) {
            socket.send(message.toString());
            System.out.println("asr -> " + message);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString audio) {
            frames++;
            bytes += audio.size();
            long total = recordingBytes.merge(recordingId, (long) audio.size(), Long::sum);
            if (total / REPORT_EVERY_BYTES != (total - audio.size()) / REPORT_EVERY_BYTES) {
                System.out.printf("asr <- audio: recording %s has %.1f s%n", recordingId, total / BYTES_PER_SECOND);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            System.out.println("asr <- " + text);
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                return;
            }
            switch (json.optString("type")) {
                case "ping" -> {
                    if (!muted) {
                        send(new JSONObject().put("type", "pong"));
                    }
                }
                case "auth_refresh" -> {
                    if (tokens.isValid(json.optString("token"))) {
                        send(new JSONObject().put("type", "auth_refreshed"));
                    } else {
                        webSocket.close(4001, "auth");
                    }
                }
                case "audio_stats" -> System.out.printf(
                        "asr: this socket received %d frames, %d bytes; recording %s has %.1f s%n",
                        frames, bytes, recordingId, recordingBytes.get(recordingId) / BYTES_PER_SECOND);
                case "stop" -> send(new JSONObject().put("type", "done").put("status", "done")
                        .put("recording_id", recordingId));
                default -> {
                    // pause, resume, audio_source_changed, tts_overlap: printed above.
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            System.out.println("asr: app closed the socket: " + code + " " + reason);
            webSocket.close(code, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            ended();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            System.out.println("asr: socket lost: " + t);
            ended();
        }

        private void ended() {
            if (current == this) {
                current = null;
            }
        }
    }
}
