/*
 * Tests the three OkHttp-backed clients (live WebSocket transport, token refresher, TTS speech
 * client) against a MockWebServer on localhost. Each test first queues the server's answers, then
 * drives one client. Every client callback adds a tagged string to the shared queue `heard`, so
 * the asserts read events in the order they arrived. The server is shut down after each test.
 */
package com.telderio.meetai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** The three OkHttp clients against a real local HTTP server. */
public class OkHttpClientsTest {
    private final MockWebServer server = new MockWebServer();
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Callbacks arrive on OkHttp's threads while the test thread waits, so a blocking, thread-safe
     * queue carries events between them.
     */
    private final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String next() throws InterruptedException {
        // Gives null if nothing arrives within 5 seconds, so a missing callback fails the next
        // assertEquals instead of hanging the test.
        return heard.poll(5, TimeUnit.SECONDS);
    }

    private LiveTransport.Listener listener() {
        // Each event becomes a string led by the callback's name; a close with code 4001 and
        // reason "auth" becomes "closed:4001:auth".
        return new LiveTransport.Listener() {
            @Override
            public void onText(String text) {
                heard.add("text:" + text);
            }

            @Override
            public void onClosed(int code, String reason) {
                heard.add("closed:" + code + ":" + reason);
            }

            @Override
            public void onFailure(String reason) {
                heard.add("failure:" + reason);
            }
        };
    }

    @Test
    public void liveTransportCarriesFramesBothWaysAndReportsTheClose() throws Exception {
        // Server side: any binary frame is answered with its size as JSON, and any text frame
        // closes the socket with 4001 "auth".
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, ByteString bytes) {
                socket.send("{\"bytes\":" + bytes.size() + "}");
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                socket.close(4001, "auth");
            }
        }));
        LiveTransport.Connection connection = new OkHttpLiveTransport(client)
                .connect(server.url("/live").toString().replace("http", "ws"), listener());
        // Only 4 of the 10 bytes must go out, since the server answers with a size of 4: the count
        // argument bounds the frame, not the array length.
        assertTrue(connection.sendBinary(new byte[10], 4));
        assertEquals("text:{\"bytes\":4}", next());
        // This text frame makes the server close, and the close code and reason must reach
        // onClosed unchanged.
        connection.sendText("bye");
        assertEquals("closed:4001:auth", next());
    }

    @Test
    public void liveTransportAnswersACloseFrameWithoutAStatusCode() throws Exception {
        // The upgrade is answered by hand, so that a bare close frame (0x88, no payload) follows.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(101).setHeader("Connection", "Upgrade")
                        .setHeader("Upgrade", "websocket").setHeader("Sec-WebSocket-Accept",
                                ByteString.encodeUtf8(request.getHeader("Sec-WebSocket-Key")
                                        + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").sha1().base64())
                        .setBody(new Buffer().write(new byte[] {(byte) 0x88, 0}));
            }
        });
        new OkHttpLiveTransport(client).connect(server.url("/live").toString(), listener());
        // 1005 is RFC 6455's code for a close without a status, and the empty reason leaves a
        // trailing colon.
        assertEquals("closed:1005:", next());
    }

    @Test
    public void liveTransportReportsARejectedHandshake() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(403));
        new OkHttpLiveTransport(client).connect(server.url("/live").toString(), listener());
        // The handshake gets 403 instead of 101, which must reach onFailure; only the message's
        // start is checked.
        assertTrue(next().startsWith("failure:HTTP 403"));
    }

    private void refresh() {
        // The refresh token holds a double quote, so the request body is only valid JSON if the
        // refresher escapes it (checked in the next test).
        new OkHttpTokenRefresher(client).refresh(server.url("/refresh").toString(), "r\"1",
                new LiveSessionEngine.TokenRefresher.Callback() {
                    @Override
                    public void onSuccess(String accessToken, String optionalNewRefreshToken) {
                        heard.add(accessToken + "," + optionalNewRefreshToken);
                    }

                    @Override
                    public void onFailure(String message) {
                        heard.add("failure:" + message);
                    }
                });
    }

    @Test
    public void tokenRefresherPostsTheRefreshTokenAndReadsTheAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"access_token\":\"a2\"}"));
        server.enqueue(new MockResponse().setResponseCode(401));
        refresh();
        // The answer has no refresh_token, and "a2," shows the refresher then passes an empty
        // string, not null, as the new refresh token.
        assertEquals("a2,", next());
        // takeRequest returns the first recorded request, whose body must be a JSON object
        // carrying the escaped refresh token.
        assertEquals("{\"refresh_token\":\"r\\\"1\"}", server.takeRequest().getBody().readUtf8());
        // The second queued answer, 401, is served here and must turn into "HTTP 401".
        refresh();
        assertEquals("failure:HTTP 401", next());
    }

    private void speak() {
        new OkHttpTtsClient(client).start(
                new TtsPlayer.Job(server.url("").toString().replaceAll("/$", ""), "k", "Hallo", "de", "v"),
                1.5, new TtsSpeechClient.Callback() {
                    @Override
                    public void onMetadata(int sampleRate, int channels) {
                        heard.add("metadata:" + sampleRate + "/" + channels);
                    }

                    @Override
                    public void onAudio(byte[] pcm) {
                        heard.add("audio:" + pcm.length);
                    }

                    @Override
                    public void onDone() {
                        heard.add("done");
                    }

                    @Override
                    public void onError(String message) {
                        heard.add("error:" + message);
                    }
                });
    }

    @Test
    public void ttsClientStreamsServerSentEvents() throws Exception {
        // Six zero bytes in Base64; the audio callback must report the decoded length, 6.
        String audio = Base64.getEncoder().encodeToString(new byte[6]);
        // A server-sent event stream: each event has a name line and a data line and ends at a
        // blank line, and the name picks the callback.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
                "event: metadata\ndata: {\"sample_rate\":22050,\"channels\":1}\n\n"
                        + "event: audio\ndata: {\"audio\":\"" + audio + "\"}\n\n"
                        + "event: done\ndata: {}\n\n"));
        server.enqueue(new MockResponse().setResponseCode(401));
        speak();
        assertEquals("metadata:22050/1", next());
        assertEquals("audio:6", next());
        assertEquals("done", next());
        RecordedRequest request = server.takeRequest();
        assertEquals("/v1/audio/speech", request.getPath());
        assertEquals("Bearer k", request.getHeader("Authorization"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("Hallo/de/v/1.5", body.getString("input") + "/" + body.getString("language")
                + "/" + body.getString("voice") + "/" + body.getDouble("speed"));
        speak();
        // A non-2xx status on the speech request becomes an error callback, not an exception.
        assertEquals("error:TTS request failed (401).", next());
    }
}
