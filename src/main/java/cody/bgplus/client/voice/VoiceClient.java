package cody.bgplus.client.voice;

import cody.bgplus.client.config.ModConfig;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Minimal voice-chat WebSocket client for the backend's {@code /voice} endpoint.
 *  <ul>
 *    <li>sends audio as raw <b>binary</b> frames; only binary frames received
 *        count as voice;</li>
 *    <li>joins with {@code {type:"join",channel,username,token}} after each
 *        connect, and {@link #ensure} reconnects and rejoins when the channel
 *        changes or the connection was lost;</li>
 *    <li>exposes the connection state through {@link #isConnected}.</li>
 *  </ul> */
@Environment(EnvType.CLIENT)
public final class VoiceClient {
    private VoiceClient() {}

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Shared between the caller's thread and WebSocket callback threads, hence volatile.
     */
    private static volatile WebSocket socket;
    private static volatile boolean connected = false;
    private static volatile boolean connecting = false;
    private static volatile long lastAttemptMs = 0;
    private static volatile String joinedChannel = null;
    /**
     * Defaults to a no-op so the listener can call it without a null check.
     */
    private static volatile Consumer<byte[]> onFrame = b -> {};

    public static void setFrameSink(Consumer<byte[]> sink) {
        // A null sink restores the no-op rather than leaving a null.
        onFrame = sink == null ? b -> {} : sink;
    }

    public static boolean isConnected() { return connected; }

    /** Make sure we're connected and joined to {@code channel} as {@code username}
     *  with backend {@code token}. Reconnects (sending a fresh join) whenever the
     *  channel changed or we're not connected. Connect attempts are throttled.
     *  Missing url, channel or token → clean disconnect. Safe to call every tick. */
    public static void ensure(String baseUrl, String channel, String username, String token) {
        // Blank url, channel OR no backend token → fully disconnect.
        if (baseUrl == null || baseUrl.isBlank() || channel == null || channel.isBlank()
                || token == null || token.isBlank()) { close(); return; }
        // The early returns must come in this order: a healthy socket in this channel wins, and an
        // in-flight connect is never doubled.
        if (connected && channel.equals(joinedChannel)) return;        // healthy & already in this channel
        if (connecting) return;                                        // a connect is in flight
        // Channel changed, or the connection was marked lost while still held → drop the old socket first.
        if (socket != null) close();
        // Throttle (re)connect attempts.
        long now = System.currentTimeMillis();
        // The timestamp is stored before trying, so failed attempts also wait 4000 ms; the initial
        // 0 lets the first call through.
        if (now - lastAttemptMs < 4000) return;
        lastAttemptMs = now;
        connecting = true;
        // A null username is sent as an empty string.
        final String chan = channel, user = username == null ? "" : username, tk = token;
        try {
            String wsUrl = baseUrl.replaceFirst("^http", "ws");
            // Only one trailing slash is removed before the path is appended.
            if (!wsUrl.endsWith("/voice")) wsUrl = wsUrl.replaceAll("/$", "") + "/voice";
            HTTP.newWebSocketBuilder()
                    .header("User-Agent", "BlockgamePlus")
                    .buildAsync(URI.create(wsUrl), new Listener(chan, user))
                    .whenComplete((ws, err) -> {
                        // Resetting connecting lets a later ensure retry once the throttle allows
                        // it.
                        if (err != null || ws == null) { connecting = false; connected = false; return; }
                        // The socket is published before the join, but connected stays false, so
                        // sendFrame sends no audio until the join has gone out.
                        socket = ws;
                        joinedChannel = chan;
                        // Join message carries channel, username and token.
                        String join = "{\"type\":\"join\",\"channel\":\"" + esc(chan)
                                + "\",\"username\":\"" + esc(user)
                                + "\",\"token\":\"" + esc(tk) + "\"}";
                        ws.sendText(join, true).whenComplete((w, e) -> {
                            if (e != null) {
                                // Only clear the state if no close() or newer socket has replaced
                                // this one.
                                if (socket == ws) { socket = null; joinedChannel = null; }
                                try { ws.abort(); } catch (Throwable ignored) { }
                            } else if (socket == ws) {
                                connected = true;
                            }
                            // Cleared after connected is set, so ensure never sees a joined socket as lost.
                            connecting = false;
                        });
                    });
        } catch (Throwable t) { connecting = false; connected = false; }
    }

    /** Send one encoded audio frame as raw binary. Silent no-op if not
     *  connected/joined. */
    public static void sendFrame(byte[] frame) {
        WebSocket ws = socket;
        if (ws == null || !connected || frame == null || frame.length == 0) return;
        try {
            ws.sendBinary(ByteBuffer.wrap(frame), true).whenComplete((w, e) -> {
                // Marking the client disconnected makes the next ensure build a fresh connection.
                if (e != null && socket == ws) { connected = false; ws.abort(); }
            });
        } catch (Throwable t) { if (socket == ws) { connected = false; ws.abort(); } }
    }

    public static void close() {
        WebSocket ws = socket;
        // State is cleared before sendClose, so this socket's later onClose or onError sees it as
        // stale and changes nothing. connecting and the throttle time are left alone.
        socket = null; connected = false; joinedChannel = null;
        if (ws != null) { try { ws.sendClose(1000, "bye"); } catch (Throwable ignored) { } }
    }

    /**
     * Escapes only backslash and double quote for the hand-built join JSON.
     */
    private static String esc(String s) { return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\""); }

    @Environment(EnvType.CLIENT)
    private static final class Listener implements WebSocket.Listener {
        private final String chan, user;
        /**
         * Per listener, so one connection's fragments never mix with another's.
         */
        private ByteArrayOutputStream partial = null;  // reassemble fragmented binary frames

        Listener(String chan, String user) { this.chan = chan; this.user = user; }

        /**
         * The JDK WebSocket delivers one message per request, so every handler below must request
         * the next one or receiving stops.
         */
        @Override public void onOpen(WebSocket ws) { ws.request(1); }

        @Override public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            try {
                // Stale messages are still acknowledged with request(1) so that socket keeps
                // draining.
                if (ws != socket) { ws.request(1); return null; }   // stale listener from a replaced socket — drop
                byte[] b = new byte[data.remaining()]; data.get(b);
                if (!last) {
                    if (partial == null) partial = new ByteArrayOutputStream(4096);
                    partial.write(b);
                } else {
                    if (partial != null) { partial.write(b); b = partial.toByteArray(); partial = null; }
                    // With voice chat disabled, frames are still consumed but discarded.
                    if (ModConfig.get().voiceChatEnabled) onFrame.accept(b);
                }
            } catch (Throwable ignored) { partial = null; }
            ws.request(1);
            return null;
        }

        /**
         * Text is consumed only to keep the request(1) cycle going.
         */
        @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // Text messages are ignored.
            ws.request(1);
            return null;
        }

        @Override public void onError(WebSocket ws, Throwable error) {
            if (ws == socket) { connected = false; socket = null; joinedChannel = null; }
        }

        @Override public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            if (ws == socket) { connected = false; socket = null; joinedChannel = null; }
            return null;
        }
    }
}
