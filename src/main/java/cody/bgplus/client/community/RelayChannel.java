/*
 * Keeps one client WebSocket to the relay for a named channel. ensure opens it asynchronously and,
 * once the handshake completes, sends a hello with token, username and channel before storing the
 * socket, so send cannot run on a socket that has not introduced itself. Incoming text frames are
 * buffered until the last fragment, parsed as JSON and handed to the consumer. close, a failed
 * send, and a close or error on the current socket all clear it, so the next ensure may reconnect.
 */
package cody.bgplus.client.community;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One WebSocket to the party relay on a shared channel: a hello with the community token on
 * connect, then JSON messages both ways (the relay hands each to the channel's other members with
 * the sender's username). Used by the emote and gif relays.
 */
@Environment(EnvType.CLIENT)
final class RelayChannel {
    private static final Gson GSON = new Gson();
    private final String channel;
    private final Consumer<JsonObject> onMessage;
    /**
     * Null means not connected. It is set only after the hello went out, and cleared by close, a
     * failed send, or a close or error on this same socket.
     */
    private volatile WebSocket socket;
    private volatile boolean connecting;
    private volatile long lastAttemptMs;

    RelayChannel(String channel, Consumer<JsonObject> onMessage) {
        this.channel = channel;
        this.onMessage = onMessage;
    }

    boolean connected() { return socket != null; }

    /** Start connecting unless connected, connecting, or tried in the last 5 s. */
    void ensure(String url, String token, String username) {
        if (socket != null || connecting) return;
        if (url == null || url.isBlank() || token == null || token.isBlank()) return;
        long now = System.currentTimeMillis();
        // Throttle: after an attempt at t=10 000 ms, calls until t=14 999 return here and the
        // first call at 15 000 or later tries again, whether or not the earlier attempt worked.
        if (now - lastAttemptMs < 5_000L) return;
        lastAttemptMs = now;
        connecting = true;
        try {
            HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(url.trim()), new Listener())
                    .whenComplete((ws, err) -> {
                        // Cleared before the outcome is checked, so a failed handshake still
                        // allows another attempt once the throttle window passes.
                        connecting = false;
                        if (err != null || ws == null) return;
                        JsonObject hello = new JsonObject();
                        hello.addProperty("type", "hello");
                        hello.addProperty("token", token.trim());
                        hello.addProperty("username", username == null ? "" : username);
                        hello.addProperty("channel", channel);
                        // The join waits for the hello to be sent before the socket is stored, so
                        // no send can go ahead of it.
                        ws.sendText(GSON.toJson(hello), true).join();
                        socket = ws;
                    });
        } catch (Exception e) {
            // URI.create or the builder can throw right away, for example on a malformed URL;
            // without this reset, every later ensure would return early.
            connecting = false;
        }
    }

    /** Send a message; false when not connected or the send fails. */
    boolean send(JsonObject o) {
        WebSocket s = socket;
        if (s == null) return false;
        try {
            s.sendText(GSON.toJson(o), true).join();
            return true;
        } catch (Exception e) {
            // Dropping the socket here lets the next ensure reconnect.
            socket = null;
            return false;
        }
    }

    void close() {
        WebSocket s = socket;
        socket = null;
        if (s != null) try { s.sendClose(WebSocket.NORMAL_CLOSURE, "bye"); } catch (Exception ignored) {}
    }

    private final class Listener implements WebSocket.Listener {
        /**
         * Holds the fragments of one message across onText calls until a call arrives with last
         * set.
         */
        private final StringBuilder buf = new StringBuilder();

        /**
         * Requests an unbounded number of messages, so onText keeps being called without a request
         * per message.
         */
        @Override public void onOpen(WebSocket ws) { ws.request(Long.MAX_VALUE); }

        @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            buf.append(data);
            if (last) {
                String msg = buf.toString();
                buf.setLength(0);
                try {
                    JsonObject o = GSON.fromJson(msg, JsonObject.class);
                    // Malformed JSON and non-object JSON are dropped silently; a null parse result
                    // (empty text) is skipped.
                    if (o != null) onMessage.accept(o);
                } catch (Exception ignored) {}
            }
            // Returning null lets the WebSocket reuse data at once, which is fine because it was
            // already copied into buf.
            return null;
        }

        /**
         * Clears only when the closing socket is the current one, so a late close from an older
         * socket doesn't drop a newer connection.
         */
        @Override public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) { if (socket == ws) socket = null; return null; }

        @Override public void onError(WebSocket ws, Throwable error) { if (socket == ws) socket = null; }
    }
}
