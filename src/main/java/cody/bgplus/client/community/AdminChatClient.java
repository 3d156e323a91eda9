/*
 * Holds one shared WebSocket in volatile statics. sendChat sends on the live socket or calls
 * ensureConnected, which builds the socket asynchronously and sends a hello once it opens. A
 * failed send, a close or an error clears the socket and the connected flag, and the next sendChat
 * starts a reconnect. The listener reassembles incoming frames, keeps only adminchat messages and
 * shows them on the client thread.
 */
package cody.bgplus.client.community;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionStage;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Admin ("mod") chat: a private channel {@code bgplus-admin} on the community relay
 * ({@link ModConfig#partyRelayUrl}) between admins.
 *
 * <p>Like {@link BridgeRelayClient} it speaks JSON text frames: a {@code hello} with the token,
 * then {@code {"type":"adminchat","msg":...}} out and {@code {"type":"adminchat","user":...,"msg":...}}
 * in, shown in chat as {@code [Mod Chat]}. The link opens the first time an admin sends; until it
 * is up {@link #sendChat} answers false.
 */
@Environment(EnvType.CLIENT)
public final class AdminChatClient {
    private AdminChatClient() {}

    private static final String CHANNEL = "bgplus-admin";
    private static final Gson GSON = new Gson();

    private static volatile WebSocket socket;
    private static volatile boolean connected = false;
    /**
     * Stops a second handshake from starting while one is in flight; every completion path clears
     * it.
     */
    private static volatile boolean connecting = false;
    private static volatile long lastAttemptMs = 0;

    /** Sends one line to the other admins; false (and a connect starts) while the link is down. */
    public static boolean sendChat(String message) {
        if (message == null || message.isBlank()) return false;
        WebSocket s = socket;
        // The message is dropped, not queued, so the caller must send it again once the link is
        // up.
        if (!connected || s == null) { ensureConnected(); return false; }
        JsonObject o = new JsonObject();
        o.addProperty("type", "adminchat");
        o.addProperty("msg", message);
        send(s, o);
        return true;
    }

    private static void ensureConnected() {
        ModConfig c = ModConfig.get();
        // A connect needs every one of these: the admin chat setting on, the role "admin" (any
        // case), the network switch on, and a non-blank relay URL and token. If any is missing,
        // nothing happens.
        boolean want = c.adminChatEnabled && "admin".equalsIgnoreCase(c.communityRole) && NetGuard.online()
                && c.partyRelayUrl != null && !c.partyRelayUrl.isBlank()
                && c.communityToken != null && !c.communityToken.isBlank();
        if (!want || connecting) return;
        long now = System.currentTimeMillis();
        // At most one attempt per 5000 ms, as the other relay clients.
        if (now - lastAttemptMs < 5000) return;
        lastAttemptMs = now;
        connecting = true;
        // Token and username are captured now, so the hello carries the values from the moment of
        // the attempt even if the settings change before the socket opens.
        String token = c.communityToken.trim(), username = c.communityUsername;
        try {
            HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create(c.partyRelayUrl), new Listener())
                    .whenComplete((ws, err) -> {
                        connecting = false;
                        // A failed handshake clears the link, but lastAttemptMs keeps its value,
                        // so the next attempt still waits out the 5000 ms.
                        if (err != null || ws == null) { connected = false; socket = null; return; }
                        socket = ws;
                        connected = true;
                        JsonObject hello = new JsonObject();
                        hello.addProperty("type", "hello");
                        hello.addProperty("token", token);
                        hello.addProperty("username", username);
                        hello.addProperty("channel", CHANNEL);
                        send(ws, hello);
                    });
        } catch (Exception e) { connecting = false; connected = false; }
    }

    private static void send(WebSocket s, JsonObject o) {
        try {
            // A send that fails asynchronously drops the link, so the next sendChat answers false
            // and starts a reconnect.
            s.sendText(GSON.toJson(o), true).whenComplete((r, e) -> { if (e != null) { connected = false; socket = null; } });
        } catch (Exception e) { connected = false; socket = null; }
    }

    @Environment(EnvType.CLIENT)
    private static final class Listener implements WebSocket.Listener {
        private final StringBuilder buf = new StringBuilder();

        /**
         * Asks for an unbounded number of messages up front, so the listener never has to call
         * request again after each frame.
         */
        @Override public void onOpen(WebSocket ws) { ws.request(Long.MAX_VALUE); }

        @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            buf.append(data);
            if (last) {
                // A message can arrive in several parts; only the last part triggers handling, and
                // the buffer is then emptied for the next message.
                String m = buf.toString(); buf.setLength(0);
                // Malformed JSON or a field of the wrong type is swallowed here, so a bad message
                // is simply ignored.
                try { handle(m); } catch (Exception ignored) {}
            }
            return null;
        }

        @Override public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            connected = false; socket = null; return null;
        }

        @Override public void onError(WebSocket ws, Throwable error) { connected = false; socket = null; }
    }

    private static void handle(String msg) {
        JsonObject o = GSON.fromJson(msg, JsonObject.class);
        if (o == null || !o.has("type") || !"adminchat".equals(o.get("type").getAsString())) return;
        // A missing sender shows as "?" and a missing text as an empty line.
        String user = o.has("user") ? o.get("user").getAsString() : "?";
        String text = o.has("msg") ? o.get("msg").getAsString() : "";
        class_310 mc = class_310.method_1551();
        // Listener callbacks run off the client thread, so the line is posted through execute and
        // skipped while field_1724 is null.
        mc.execute(() -> { if (mc.field_1724 != null)
            mc.field_1724.method_7353(class_2561.method_43470("§c[Mod Chat] §f" + user + "§7: §f" + text), false); });
    }
}
