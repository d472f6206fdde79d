package com.telderio.meetai;

/** One WebSocket dial per {@link #connect}; the listener hears the socket's messages and its end. */
interface LiveTransport {
    interface Listener {
        void onText(String text);

        void onClosed(int code, String reason);

        void onFailure(String reason);
    }

    interface Connection {
        boolean sendText(String text);

        boolean sendBinary(byte[] bytes, int length);

        /** Bytes queued for sending and not yet written to the socket. */
        long queueSize();

        void close(int code, String reason);

        void cancel();
    }

    Connection connect(String url, Listener listener);
}
