package com.telderio.meetai;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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

/**
 * Not a test: the host's part when the app runs under Robolectric (run-app.sh starts it through
 * JUnitCore). It starts LiveSessionService with the -Dapp.* options, plays -Dapp.mic (16 kHz mono
 * 16-bit WAV) into the microphone at real-time pace, writes what the speaker plays to -Dapp.out,
 * and turns each line typed on stdin into the user's action. It returns once the service stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final int MIC_BYTES_PER_SECOND = 32_000;
    private final LinkedBlockingQueue<String> typed = new LinkedBlockingQueue<>();
    private volatile boolean failNextRead;
    private volatile AudioRecord recorder;
    private byte[] mic = new byte[0];
    private long micServed;
    private long micStartNanos;
    private RandomAccessFile out;
    private int started = 1;

    @Test
    public void run() throws Exception {
        boolean verbose = Boolean.getBoolean("app.verbose");
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (verbose || !line.startsWith("V/")) {
                    super.println(line);
                }
            }
        };
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        if (System.getProperty("app.mic") != null) {
            mic = wavData(Files.readAllBytes(Paths.get(System.getProperty("app.mic"))));
        }
        ShadowAudioRecord.setSourceProvider(record -> {
            recorder = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    return readMic(data, offset, size);
                }
            };
        });
        if (System.getProperty("app.out") != null) {
            out = new RandomAccessFile(System.getProperty("app.out"), "rw");
            out.setLength(0);
            ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> play(bytes, format));
        }
        Intent start = new Intent(LiveSessionService.ACTION_START)
                .putExtra("urls", System.getProperty("app.urls", "").split(","))
                .putExtra("refreshUrl", System.getProperty("app.refreshUrl"))
                .putExtra("refreshToken", System.getProperty("app.refreshToken"))
                .putExtra("tts", System.getProperty("app.tts"));
        putDouble(start, "speed", System.getProperty("app.speed"));
        putDouble(start, "volume", System.getProperty("app.volume"));
        ServiceController<LiveSessionService> service =
                Robolectric.buildService(LiveSessionService.class, start).create().startCommand(0, started);
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    typed.add(line.trim());
                }
            } catch (IOException e) {
                System.out.println("stdin: " + e);
            }
        });
        reader.setDaemon(true);
        reader.start();
        while (!shadowOf(service.get()).isStoppedBySelf()) {
            String line = typed.poll(100, TimeUnit.MILLISECONDS);
            if (line != null && !line.isEmpty()) {
                handle(service.get(), line);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.destroy();
        if (out != null) {
            out.close();
        }
    }

    private void handle(LiveSessionService service, String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        Intent reading = new Intent(LiveSessionService.ACTION_READING);
        if (line.equals("network")) {
            ConnectivityManager connectivity = service.getSystemService(ConnectivityManager.class);
            shadowOf(connectivity).getNetworkCallbacks().forEach(c -> c.onAvailable(ShadowNetwork.newInstance(++started)));
        } else if (line.equals("mic error")) {
            failNextRead = true;
        } else if (line.equals("mic silenced") || line.equals("mic back")) {
            silence(service, line.equals("mic silenced"));
        } else if (words.length == 2 && (words[0].equals("speed") || words[0].equals("volume"))) {
            putDouble(reading, words[0], words[1]);
            service.onStartCommand(reading, 0, ++started);
        } else if (words.length == 2 && words[0].equals("tts")) {
            service.onStartCommand(reading.putExtra("tts", words[1]), 0, ++started);
        } else {
            Notification notification = shadowOf(service).getLastForegroundNotification();
            for (Notification.Action action : notification == null ? new Notification.Action[0] : notification.actions) {
                if (action.title.toString().equalsIgnoreCase(line)) {
                    // As the system does: the action's PendingIntent starts the service.
                    action.actionIntent.send();
                    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                    service.onStartCommand(intent, 0, ++started);
                    return;
                }
            }
            System.out.println("unknown: " + line);
        }
    }

    /** The system reports the recorder silenced, or given back. */
    private void silence(LiveSessionService service, boolean silenced) {
        AudioRecord current = recorder;
        if (current == null) {
            return;
        }
        AudioFormat format = current.getFormat();
        AudioRecordingConfiguration config = new AudioRecordingConfiguration(0, current.getAudioSessionId(),
                MediaRecorder.AudioSource.MIC, format, format, 0, "com.telderio.meetai", 0, silenced,
                MediaRecorder.AudioSource.MIC, null, null);
        shadowOf(service.getSystemService(AudioManager.class)).setActiveRecordingConfigurations(List.of(config), true);
    }

    /** The microphone: the WAV file's samples at real-time pace, then silence. */
    private int readMic(byte[] data, int offset, int size) {
        if (failNextRead) {
            failNextRead = false;
            return AudioRecord.ERROR_INVALID_OPERATION;
        }
        if (micStartNanos == 0) {
            micStartNanos = System.nanoTime();
        }
        long due = micStartNanos + (micServed + size) * 1_000_000_000L / MIC_BYTES_PER_SECOND;
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                TimeUnit.NANOSECONDS.sleep(wait);
            } catch (InterruptedException e) {
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        }
        for (int i = 0; i < size; i++) {
            long at = micServed + i;
            data[offset + i] = at < mic.length ? mic[(int) at] : 0;
        }
        micServed += size;
        return size;
    }

    /** Appends the speaker's PCM and keeps the WAV header's sizes current. */
    private synchronized void play(byte[] pcm, AudioFormat format) {
        try {
            if (out.length() == 0) {
                out.write(new byte[44]);
            }
            out.seek(out.length());
            out.write(pcm);
            int channels = format.getChannelCount();
            int rate = format.getSampleRate();
            int data = (int) out.length() - 44;
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                    .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(data);
            out.seek(0);
            out.write(header.array());
        } catch (IOException e) {
            System.out.println("speaker: " + e);
        }
    }

    private static byte[] wavData(byte[] wav) {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        for (int at = 12; at + 8 <= wav.length; at += 8 + in.getInt(at + 4)) {
            if (new String(wav, at, 4).equals("data")) {
                return java.util.Arrays.copyOfRange(wav, at + 8, Math.min(wav.length, at + 8 + in.getInt(at + 4)));
            }
        }
        throw new IllegalArgumentException("not a WAV file");
    }

    private static void putDouble(Intent intent, String name, String value) {
        if (value != null) {
            intent.putExtra(name, Double.parseDouble(value));
        }
    }
}
