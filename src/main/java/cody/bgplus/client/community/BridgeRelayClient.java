package cody.bgplus.client.community;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Chat-bridge client: streams in-game chat lines up to the community relay (for the Discord bridge)
 * and shows messages posted in Discord back in the player's chat.
 *
 * <p>Like {@link PartyRelayClient} it uses the JDK WebSocket and authenticates with the community token.
 * It is opt-in ({@link ModConfig#chatBridgeEnabled}).
 *
 * <p>All I/O is off the main thread; inbound chat is marshalled to the client thread before touching
 * the player.
 */
@Environment(EnvType.CLIENT)
public final class BridgeRelayClient {
    private BridgeRelayClient() {}

    private static final String CHANNEL = "bgplus-bridge";
    private static final Gson GSON = new Gson();

    /**
     * All state is static and volatile because update runs on the caller's thread while the
     * connect callback and the Listener write these fields from HttpClient threads.
     */
    private static volatile WebSocket socket;
    private static volatile boolean connected = false;
    private static volatile boolean connecting = false;
    private static volatile boolean helloed = false;
    private static volatile long lastAttemptMs = 0;
    /** Tail of the outgoing text sends; each send starts only after the previous one completes. */
    private static CompletableFuture<?> sendChain = CompletableFuture.completedFuture(null);

    // Half-open-link watchdog (mirrors PartyRelayClient): ping every HEARTBEAT_MS; if nothing is
    // heard back within LINK_TIMEOUT_MS, force a reconnect.
    private static volatile long lastRxMs = 0;
    private static volatile long lastPingSentMs = 0;
    /**
     * 35000 / 7000 means about five heartbeats can go unanswered before the link counts as dead.
     * Both limits are only checked when update is called, so detection can lag by up to one call
     * interval.
     */
    private static final long HEARTBEAT_MS = 7000;
    private static final long LINK_TIMEOUT_MS = 35000;

    public static boolean isConnected() { return connected; }

    /** Opens the bridge while the feature is on and the player is on Blockgame; keeps it alive. */
    public static void update(String token, String username) {
        ModConfig c = ModConfig.get();
        // Every condition is rechecked on each call. If any one fails, a live or pending link is
        // torn down rather than just left idle.
        boolean want = c.chatBridgeEnabled && ServerGuard.onBlockgame() && NetGuard.online()
                && c.partyRelayUrl != null && !c.partyRelayUrl.isBlank()
                && token != null && !token.isBlank() && username != null && !username.isBlank();
        if (!want) {
            if (socket != null || connected || connecting) disconnect();
            return;
        }
        if (connected) {
            long now = System.currentTimeMillis();
            // Half-open watchdog first: if the server went silent, a sendHello against the dead socket
            // would silently drop and we'd never reconnect.
            if (lastRxMs != 0 && now - lastRxMs > LINK_TIMEOUT_MS) { markDead(); lastAttemptMs = 0; return; }
            // Strict > means a ping goes out on the first call more than 7000 ms after the
            // previous one. A ping that throws or completes with an error marks the link dead.
            if (now - lastPingSentMs > HEARTBEAT_MS) {
                lastPingSentMs = now;
                WebSocket s = socket;
                if (s != null) try { s.sendPing(ByteBuffer.allocate(0))
                        .whenComplete((r, e) -> { if (e != null) markDead(); }); } catch (Exception e) { markDead(); }
            }
            if (!helloed) { helloed = true; sendHello(token, username); }
            return;
        }
        if (connecting) return;
        long now = System.currentTimeMillis();
        // At most one connect attempt per 5000 ms. A watchdog trip resets lastAttemptMs to 0, so
        // the next call reconnects at once instead of waiting out the throttle.
        if (now - lastAttemptMs < 5000) return;
        lastAttemptMs = now;
        connect(c.partyRelayUrl, token, username);
    }

    /** Forward an in-game chat line out to Discord via the relay (no-op if the bridge is down). */
    public static void sendGameChat(String user, String msg, String chan) {
        // There is no queue, so lines sent while the bridge is down or reconnecting are dropped.
        if (!connected || user == null || msg == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", "gamechat");
        o.addProperty("user", user);
        o.addProperty("msg", msg);
        o.addProperty("chan", chan);
        send(o);
    }

    private static void connect(String url, String token, String username) {
        connecting = true;
        try {
            // Each attempt builds a new HttpClient. connecting stays true until the future
            // completes, so update starts no second attempt meanwhile.
            HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create(url), new Listener())
                    .whenComplete((ws, err) -> {
                        connecting = false;
                        if (err == null && ws != null) {
                            // helloed is set before sendHello, so update does not send a second
                            // hello on this connection.
                            socket = ws; connected = true; helloed = true;
                            // Seed the heartbeat clocks so the watchdog doesn't fire before the first frame.
                            long t = System.currentTimeMillis(); lastRxMs = t; lastPingSentMs = t;
                            synchronized (BridgeRelayClient.class) { sendChain = CompletableFuture.completedFuture(null); }
                            sendHello(token, username);
                        } else { connected = false; socket = null; }
                    });
        } catch (Exception e) { connecting = false; connected = false; }
    }

    public static void disconnect() {
        // The socket is read into a local before the field is cleared, so the close goes to the
        // link being dropped. Zeroed clocks keep the watchdog idle until connect seeds them again.
        WebSocket s = socket; socket = null; connected = false; connecting = false; helloed = false;
        lastRxMs = 0; lastPingSentMs = 0;
        if (s != null) try { s.sendClose(WebSocket.NORMAL_CLOSURE, "bye"); } catch (Exception ignored) {}
    }

    /** Mark the link dead and tear it down so the retry logic reconnects (mirrors PartyRelayClient). */
    private static void markDead() {
        // Unlike disconnect, this aborts instead of closing and leaves connecting and the clocks
        // alone. A later successful connect reseeds them.
        WebSocket s = socket;
        connected = false; socket = null; helloed = false;
        if (s != null) try { s.abort(); } catch (Exception ignored) {}
    }

    private static void sendHello(String token, String username) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "hello");
        o.addProperty("token", token);
        o.addProperty("username", username);
        o.addProperty("channel", CHANNEL);
        send(o);
    }

    private static void send(JsonObject o) {
        WebSocket s = socket;
        if (s == null) return;
        // A failed async send marks the link dead, and update reconnects once the 5000 ms throttle
        // allows.
        try {
            String text = GSON.toJson(o);
            synchronized (BridgeRelayClient.class) {
                sendChain = sendChain.handle((r, e) -> null)
                        .thenCompose(v -> s.sendText(text, true))
                        .whenComplete((r, e) -> { if (e != null && socket == s) markDead(); });
            }
        }
        catch (Exception e) { markDead(); }
    }

    @Environment(EnvType.CLIENT)
    private static final class Listener implements WebSocket.Listener {
        /**
         * Holds the fragments of one text message until last is true. Each connect creates a new
         * Listener, so fragments never mix across links.
         */
        private final StringBuilder buf = new StringBuilder();
        /**
         * Requesting Long.MAX_VALUE lets frames keep arriving without further request calls. Open
         * and every text frame refresh lastRxMs for the watchdog.
         */
        @Override public void onOpen(WebSocket ws) { lastRxMs = System.currentTimeMillis(); ws.request(Long.MAX_VALUE); }
        @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            lastRxMs = System.currentTimeMillis();
            buf.append(data);
            if (last) {
                String m = buf.toString(); buf.setLength(0);
                try { handle(m); } catch (Exception ignored) {}
            }
            return null;
        }
        @Override public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
            lastRxMs = System.currentTimeMillis();
            return null;
        }
        @Override public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // Close and error leave connecting and the clocks untouched. update reconnects under
            // the normal 5000 ms throttle.
            if (socket == ws) { connected = false; socket = null; helloed = false; }
            return null;
        }
        @Override public void onError(WebSocket ws, Throwable error) {
            if (socket == ws) { connected = false; socket = null; helloed = false; }
        }
    }

    private static void handle(String msg) {
        JsonObject o = GSON.fromJson(msg, JsonObject.class);
        if (o == null || !o.has("type")) return;
        if ("discordchat".equals(o.get("type").getAsString())) {
            // A missing user shows as "?" and a missing msg as empty text. A non-primitive value
            // makes getAsString throw, and the catch in onText drops the message.
            final String user = o.has("user") ? o.get("user").getAsString() : "?";
            final String text = o.has("msg") ? o.get("msg").getAsString() : "";
            class_310 mc = class_310.method_1551();
            // The null check runs when the queued task runs, so a message arriving while
            // field_1724 is null is dropped, not held. The § sequences are Minecraft colour codes.
            mc.execute(() -> { if (mc.field_1724 != null)
                mc.field_1724.method_7353(class_2561.method_43470("§9[Discord] §b" + user + "§7: §f" + text), false); });
        }
        // Other message types (such as the hello ack) are ignored.
    }
}
