package com.telderio.meetai;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Production token refresh over OkHttp.
 *
 * <p>Errors are reported through the callback, never thrown.
 */
final class OkHttpTokenRefresher implements LiveSessionEngine.TokenRefresher {

    private final OkHttpClient client;

    OkHttpTokenRefresher(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public void refresh(String refreshUrl, String refreshToken, Callback callback) {
        // JSONObject.quote does proper JSON string escaping, so a token containing quotes or
        // backslashes cannot produce a malformed or structure-injected body.
        RequestBody body = RequestBody.create(
                "{\"refresh_token\":" + JSONObject.quote(refreshToken) + "}",
                MediaType.get("application/json"));
        // Asynchronous: the callback below runs on an OkHttp dispatcher thread, not the caller's.
        client.newCall(new Request.Builder().url(refreshUrl).post(body).build())
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        // Closing the response on every path releases its connection.
                        try (response) {
                            if (!response.isSuccessful()) {
                                // A non-2xx status reports only its code; the body is not read.
                                callback.onFailure("HTTP " + response.code());
                                return;
                            }
                            JSONObject json = new JSONObject(response.body().string());
                            callback.onSuccess(
                                    json.getString("access_token"),
                                    // A missing refresh_token is passed on as an empty string.
                                    json.optString("refresh_token", ""));
                        } catch (Exception e) {
                            // Also catches an unparsable body or a missing access_token, so the
                            // callback always hears exactly one outcome.
                            callback.onFailure(String.valueOf(e));
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // DNS failure, timeout, TLS error, canceled call.
                        callback.onFailure(String.valueOf(e));
                    }
                });
    }
}
