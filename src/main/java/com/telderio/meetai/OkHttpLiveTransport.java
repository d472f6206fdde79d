package com.telderio.meetai;

import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/** OkHttp-backed live WebSocket transport. */
final class OkHttpLiveTransport implements LiveTransport {
    private static final String TAG = "LiveSession";
    private final OkHttpClient client;

    OkHttpLiveTransport() {
        // Pings every 20 s keep the idle socket alive and let a dead peer be detected, since reads
        // never time out.
        this(new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                // No read timeout: the socket is long-lived and may sit idle.
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build());
    }

    OkHttpLiveTransport(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Connection connect(String url, Listener listener) {
        // Guards the listener so it hears exactly one of onClosed or onFailure, whichever of the
        // socket's close and failure callbacks arrives first.
        AtomicBoolean ended = new AtomicBoolean();
        WebSocket socket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // A listener exception is logged and dropped here, so one bad message does not
                // escape into OkHttp's reader.
                try {
                    listener.onText(text);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Failed to handle a server message", e);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answer the peer's close frame so the closing handshake completes; the listener
                // is told now rather than after onClosed. A close frame without a status code
                // arrives as 1005, which may not be sent, so it is answered with 1000.
                webSocket.close(code == 1005 ? 1000 : code, reason);
                if (ended.compareAndSet(false, true)) {
                    listener.onClosed(code, reason);
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                if (ended.compareAndSet(false, true)) {
                    listener.onClosed(code, reason);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
                // A rejected handshake arrives here with its HTTP response; include the status
                // so the listener can see why the connect failed.
                if (!ended.compareAndSet(false, true)) {
                    return;
                }
                listener.onFailure(response == null ? String.valueOf(throwable) : "HTTP " + response.code() + " " + throwable);
            }
        });

        return new Connection() {
            @Override
            public boolean sendText(String text) {
                // Returns false once the socket is closing or closed, or when the outgoing queue
                // is over its limit.
                return socket.send(text);
            }

            @Override
            public boolean sendBinary(byte[] bytes, int length) {
                // Sends only the first length bytes; length must not exceed bytes.length.
                return socket.send(ByteString.of(bytes, 0, length));
            }

            @Override
            public long queueSize() {
                return socket.queueSize();
            }

            @Override
            public void close(int code, String reason) {
                socket.close(code, reason);
            }

            @Override
            public void cancel() {
                // Drops the socket at once, without a closing handshake.
                socket.cancel();
            }
        };
    }
}
