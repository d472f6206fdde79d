package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Starts the stand-ins for the three servers the app talks to, on one port of 127.0.0.1:
 * the ASR WebSocket server (/live, {@link AsrStub}), the token endpoint (/refresh,
 * {@link TokenStub}) and the TTS server (/v1/audio/speech, {@link TtsStub}). Console lines go to
 * the ASR stand-in. Usage: {@code StubServers [--port 8765]}.
 */
public final class StubServers {
    private StubServers() {}

    public static void main(String[] args) throws Exception {
        int port = 8765;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        // Quiet: a dropped socket makes its reader log a crash.
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.OFF);
        String base = "http://127.0.0.1:" + port;
        TokenStub tokens = new TokenStub();
        TtsStub tts = new TtsStub();
        AsrStub asr = new AsrStub(tokens, base, tts.apiKey);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                if (path.equals("/refresh")) {
                    return tokens.refresh(request);
                }
                if (path.equals("/v1/audio/speech")) {
                    return tts.speak(request);
                }
                if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                    return asr.open(request);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        System.out.println("ASR WebSocket:  ws://127.0.0.1:" + port + "/live?token=" + tokens.firstAccessToken);
        System.out.println("token refresh:  " + base + "/refresh  refresh token " + tokens.firstRefreshToken);
        System.out.println("TTS:            " + base + "/v1/audio/speech (its key goes out in ready)");
        System.out.println("Type a JSON message to send it to the app, or: close CODE [reason] | drop | revoke"
                + " | mute | unmute");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            asr.command(line.trim());
        }
        // End of input: keep serving until the process is stopped.
        Thread.currentThread().join();
    }
}
