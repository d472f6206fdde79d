package com.telderio.meetai;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSource;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Streams synthesised speech from the TTS server's {@code /v1/audio/speech} endpoint and hands
 * decoded audio chunks to a {@link TtsSpeechClient.Callback} as they arrive.
 *
 * <p>{@link #start} enqueues the request on OkHttp's dispatcher and returns immediately; the
 * server-sent event stream is then read on the dispatcher thread.
 */
final class OkHttpTtsClient implements TtsSpeechClient {

    private final OkHttpClient client;

    OkHttpTtsClient(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public TtsSpeechClient.Request start(TtsPlayer.Job job, double speed, TtsSpeechClient.Callback callback) {
        Call call;
        // A malformed base URL makes the builder throw IllegalArgumentException; that is reported
        // through the callback before start returns.
        try {
            String body = new JSONObject()
                    .put("input", job.text)
                    .put("language", job.language)
                    .put("voice", job.voice)
                    .put("normalize_text", true)
                    .put("speed", speed)
                    .put("stream", true)
                    .put("cache", true)
                    .toString();
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(job.baseUrl + "/v1/audio/speech")
                    .header("Authorization", "Bearer " + job.apiKey)
                    .post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8")))
                    .build();
            call = client.newCall(request);
        } catch (JSONException | IllegalArgumentException e) {
            callback.onError(String.valueOf(e));
            // Nothing was enqueued, so cancelling has nothing to stop.
            return () -> { };
        }

        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call c, Response response) {
                try (response) {
                    if (!response.isSuccessful()) {
                        callback.onError("TTS request failed (" + response.code() + ").");
                        return;
                    }
                    readSse(response.body().source(), c, callback);
                } catch (IOException | JSONException | RuntimeException e) {
                    // A caller's cancel makes the blocking read throw; that is not reported as an
                    // error.
                    if (!c.isCanceled()) {
                        callback.onError(String.valueOf(e));
                    }
                }
            }

            @Override
            public void onFailure(Call c, IOException e) {
                // A canceled call also lands here; it must not report a failure.
                if (!c.isCanceled()) {
                    callback.onError(String.valueOf(e));
                }
            }
        });

        // Cancelling may come from any thread; both callbacks above stay silent once the call is
        // canceled.
        return call::cancel;
    }

    private static void readSse(BufferedSource source, Call call, TtsSpeechClient.Callback callback)
            throws IOException, JSONException {
        TtsSseParser parser = new TtsSseParser();
        String line;
        // Blocks the dispatcher thread until a line arrives; null means the stream ended.
        while ((line = source.readUtf8Line()) != null) {
            if (dispatch(parser.acceptLine(line), call, callback)) {
                return;
            }
        }
        // Flush any event still pending when the stream ends.
        if (dispatch(parser.finish(), call, callback)) {
            return;
        }
        // A stream that ends without a done or error event still ends in exactly one callback.
        callback.onError("TTS stream ended before the done event.");
    }

    /**
     * @return {@code true} once this event ends the stream (done or error), so {@link #readSse} can
     *     stop reading.
     */
    private static boolean dispatch(TtsSseParser.Event event, Call call, TtsSpeechClient.Callback callback) {
        if (event == null) {
            return false;
        }
        switch (event.name) {
            case "metadata":
                // A missing sample_rate is passed on as 0 and missing channels as 1.
                callback.onMetadata(event.data.optInt("sample_rate", 0), event.data.optInt("channels", 1));
                return false;
            case "audio":
                // Invalid base64 decodes to null, and that chunk is skipped without an error.
                ByteString audio = ByteString.decodeBase64(event.data.optString("audio", ""));
                if (audio != null) {
                    callback.onAudio(audio.toByteArray());
                }
                return false;
            case "done":
                // Read no further once the server reports completion.
                call.cancel();
                callback.onDone();
                return true;
            case "error":
                call.cancel();
                callback.onError(event.data.optString("message", "TTS generation failed."));
                return true;
            default:
                // Unknown event names are ignored and reading continues.
                return false;
        }
    }
}
