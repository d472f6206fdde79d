/*
 * Runs LiveSessionService under Robolectric against a MockWebServer that serves both the live
 * WebSocket and the speech endpoint, with a fake microphone and a listener that counts bytes
 * written to AudioTrack. The dispatcher puts each socket open, text frame and binary frame into
 * the received queue, which await reads in order. The engine's side is seen through the
 * LiveSession log tag. Tests start the service with an intent, press notification actions by
 * sending their intents back into onStartCommand, and fire network and audio-focus callbacks
 * through Robolectric shadows. Server threads and real sleeps are involved, so every wait polls
 * with a timeout.
 */
package com.telderio.meetai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

/** The app as Android starts it, with MockWebServer as the ASR server and the TTS server. */
@RunWith(RobolectricTestRunner.class)
public class LiveSessionServiceTest {
    /**
     * Reading is enabled with language de and voice v1, and the segments below carry
     * translation_language de to match it.
     */
    private static final String TTS = "{\"enabled\":true,\"language\":\"de\",\"voice\":\"v1\"}";
    private final MockWebServer server = new MockWebServer();
    /**
     * The server's threads fill this queue and the test thread takes from it, so await can block
     * until the next item arrives.
     */
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final List<String> speechRequests = new CopyOnWriteArrayList<>();
    private final AtomicInteger playedBytes = new AtomicInteger();
    /**
     * This field is volatile because it is set on a server thread in onOpen and read on the test
     * thread.
     */
    private volatile WebSocket socket;
    private ServiceController<LiveSessionService> service;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Speech requests are recorded, and the reply is a server-sent event stream:
                // metadata with a 16000 Hz sample rate, one audio chunk, then done.
                if (request.getPath().equals("/v1/audio/speech")) {
                    speechRequests.add(request.getBody().readUtf8());
                    return new MockResponse().setBody("event: metadata\ndata: {\"sample_rate\":16000}\n\n"
                            + "event: audio\ndata: {\"audio\":\"AAAAAAAAAAAA\"}\n\nevent: done\ndata: {}\n\n");
                }
                // Every other path is treated as a live socket dial; the recorded path includes
                // the query, so await can match the exact dial URL.
                received.add("open:" + request.getPath());
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        socket = webSocket;
                        // The ready message points the TTS settings back at this same server, so
                        // speech requests reach the dispatcher.
                        webSocket.send("{\"type\":\"ready\",\"recording_id\":\"rec1\",\"tts\":{\"configured\":true,"
                                + "\"base_url\":\"" + server.url("/") + "\",\"api_key\":\"k\"}}");
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        received.add(text);
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, ByteString bytes) {
                        received.add("<binary>");
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        // Echoing the close lets the client's close handshake complete.
                        webSocket.close(code, null);
                    }
                });
            }
        });
        server.start();
        // The fake microphone fills each read after 20 ms, so frames flow at a steady real-time
        // pace.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                sleep(20);
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> playedBytes.addAndGet(bytes.length));
    }

    @After
    public void tearDown() throws Exception {
        // service is set only in start, so each test must call start before tearDown runs.
        service.destroy();
        server.shutdown();
    }

    private void start(String tts) {
        // The http URL becomes a ws URL by replacing the scheme prefix, and the speed of 1.5
        // appears later in the speech request body.
        Intent intent = new Intent(LiveSessionService.ACTION_START)
                .putExtra("urls", new String[] {server.url("/live?token=t").toString().replace("http", "ws")})
                .putExtra("tts", tts)
                .putExtra("speed", 1.5);
        service = Robolectric.buildService(LiveSessionService.class, intent).create().startCommand(0, 1);
        // Start is complete once the socket has opened and the service has logged the ready
        // recording.
        await("open:/live?token=t");
        waitFor(() -> logged("started: recording rec1"));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void await(String expected) {
        try {
            // Items other than the expected one, such as binary frames, are skipped. Each poll
            // waits up to 10 s, and the test fails only when nothing arrives within that time.
            for (String next; (next = received.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (next.equals(expected)) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        fail("never received " + expected);
    }

    private static void waitFor(BooleanSupplier condition) {
        // The condition is polled up to 500 times, 20 ms apart (about 10 s), and the final assert
        // reports a timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean logged(String part) {
        return ShadowLog.getLogsForTag("LiveSession").stream().anyMatch(l -> l.msg.contains(part));
    }

    private Notification.Action action(String title) {
        // An action is looked up by its title in the latest foreground notification, and the
        // result is null while that notification has no such action.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(title)) {
                return action;
            }
        }
        return null;
    }

    /** Presses a notification action as the system does: its PendingIntent starts the service. */
    private void press(String title) throws Exception {
        waitFor(() -> action(title) != null);
        action(title).actionIntent.send();
        // Robolectric records the intent started by the PendingIntent instead of running it, so
        // the test passes that intent to the running service with start id 2.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.get().onStartCommand(intent, 0, 2);
    }

    /** Sends a message, then one more, and waits for the later one to be delivered. */
    private void sendAndSettle(String segment) {
        socket.send(segment);
        // nanoTime makes each marker unique, so the log check cannot match an earlier marker; the
        // sleep afterwards gives work that follows delivery, such as a speech request, time to
        // happen before the test asserts.
        String marker = "{\"type\":\"marker\",\"n\":" + System.nanoTime() + "}";
        socket.send(marker);
        waitFor(() -> logged(marker));
        sleep(300);
    }

    private static String segment(String id, String text) {
        return "{\"type\":\"segment\",\"id\":\"" + id + "\",\"translation_language\":\"de\",\"translation_text\":\""
                + text + "\"}";
    }

    @Test
    public void meetingStreamsMicrophoneAudioAndDeliversServerMessages() {
        start(null);
        await("<binary>");
        socket.send("{\"type\":\"partial_segment\",\"text\":\"hel\"}");
        waitFor(() -> logged("\"partial_segment\""));
    }

    @Test
    public void notificationActionsPauseAndStopTheMeeting() throws Exception {
        start(null);
        press("Pause meeting");
        await("{\"type\":\"pause\"}");
        press("Stop meeting");
        String stats = received.poll(5, TimeUnit.SECONDS);
        // Microphone frames can still be queued after the stop press, so they are skipped; the
        // first text frame must be the stats, followed by stop.
        while (stats.equals("<binary>")) {
            stats = received.poll(5, TimeUnit.SECONDS);
        }
        assertTrue(stats, stats.startsWith("{\"type\":\"audio_stats\""));
        await("{\"type\":\"stop\"}");
        // A done with the matching recording id lets the service stop itself.
        socket.send("{\"type\":\"done\",\"recording_id\":\"rec1\"}");
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void networkChangeProbesAndRedialsTheSameRecording() {
        start(null);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Each registered network callback is told a new network is available, which makes the
        // engine send a ping probe.
        shadowOf(connectivity).getNetworkCallbacks().forEach(c -> c.onAvailable(ShadowNetwork.newInstance(7)));
        await("{\"type\":\"ping\"}");
        // The stand-in never answers the probe, so the socket is replaced.
        await("open:/live?token=t&resume_recording_id=rec1");
        waitFor(() -> logged("\"reconnected\""));
    }

    @Test
    public void translationIsReadAloudOnceUntilReadingIsPaused() throws Exception {
        start(TTS);
        socket.send(segment("s1", "Hallo Welt"));
        // Playback is seen through the AudioTrack listener once bytes from the single audio chunk
        // are written.
        waitFor(() -> playedBytes.get() >= 9);
        assertEquals(1, speechRequests.size());
        String request = speechRequests.get(0);
        assertTrue(request, request.contains("\"input\":\"Hallo Welt\"") && request.contains("\"voice\":\"v1\"")
                && request.contains("\"speed\":1.5"));
        // Resending s1 with the same text, and later sending s2 while reading is paused, both
        // leave the count at one request.
        sendAndSettle(segment("s1", "Hallo Welt"));
        press("Pause reading");
        // Waiting for the button to switch ensures the pause has taken effect before s2 arrives.
        waitFor(() -> action("Resume reading") != null);
        sendAndSettle(segment("s2", "Noch etwas"));
        assertEquals(1, speechRequests.size());
    }

    @Test
    public void delayedAudioFocusHoldsReadingUntilTheGain() {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The next focus request is answered as delayed, so no speech request goes out until focus
        // is gained through the listener of that last request.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        start(TTS);
        sendAndSettle(segment("s1", "Hallo Welt"));
        assertTrue(speechRequests.isEmpty());
        shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener()
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> speechRequests.size() == 1);
    }
}
