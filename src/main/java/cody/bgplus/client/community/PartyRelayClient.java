package cody.bgplus.client.community;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.PartyTracker;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client for the party relay. Connects to the configured WebSocket server, joins the party's channel,
 * and shares/receives health, pings and buffs so party members can see each other on the HUD.
 *
 * <p>Uses the JDK {@code java.net.http.WebSocket}. All I/O happens off the main thread; the HUD reads
 * only the in-memory maps.
 */
@Environment(EnvType.CLIENT)
public final class PartyRelayClient {
    private PartyRelayClient() {}

    private static final Gson GSON = new Gson();

    private static volatile WebSocket socket;
    private static volatile boolean connected = false;
    private static volatile boolean connecting = false;
    private static volatile long lastAttemptMs = 0;
    /**
     * Compared with the requested channel on each update. A mismatch sends a new hello on the same
     * socket instead of reconnecting.
     */
    private static volatile String helloedChannel = null; // channel we've sent hello for, per connection

    // Half-open-link watchdog. A severed socket can stay open while nothing flows, so no drop/reconnect
    // event fires. We ping on a cadence and note the time of any inbound frame; silence past the
    // timeout is treated as a dead link and forces a reconnect.
    private static volatile long lastRxMs = 0;
    private static volatile long lastPingSentMs = 0;
    private static final long HEARTBEAT_MS = 7000;
    private static final long LINK_TIMEOUT_MS = 35000;

    public static boolean isConnected() { return connected; }

    // health keyed by lowercase username: [hp, maxHp, alive(1/0), lastSeenMs]
    private static final Map<String, double[]> health = new ConcurrentHashMap<>();

    /**
     * Latest shared ping per lowercase username. Entries never expire client-side; they are removed
     * only by an inactive ping, a leave, or disconnect().
     */
    @Environment(EnvType.CLIENT)
    public static final class PingMsg {
        /**
         * username keeps the sender's case while the map key is lowercased. ts is the local
         * receive time, not the sender's.
         */
        public final String username; public final int x, y, z; public final String dim, block; public final long ts;
        PingMsg(String username, int x, int y, int z, String dim, String block, long ts) {
            this.username = username; this.x = x; this.y = y; this.z = z; this.dim = dim; this.block = block; this.ts = ts;
        }
    }
    /**
     * pings() returns this live map, so callers see puts and removals as they happen.
     */
    private static final Map<String, PingMsg> pings = new ConcurrentHashMap<>();
    /**
     * Active buff/debuff effects per username (lowercase). Each item is the raw JSON text of one
     * effect as relayed by the server.
     */
    private static final Map<String, List<String>> buffs = new ConcurrentHashMap<>();

    public static List<String> getBuffs(String username) {
        // Every store path lowercases keys, so lookups must too. A null username throws here.
        // Unknown users get an immutable empty list.
        List<String> b = buffs.get(username.toLowerCase());
        return b != null ? b : List.of();
    }

    public static double[] getHealth(String username) { return health.get(username.toLowerCase()); }

    /**
     * A shallow copy. storeHealth always puts a new array and never mutates one, so arrays in a
     * snapshot do not change afterwards.
     */
    public static Map<String, double[]> healthSnapshot() { return new HashMap<>(health); }

    public static Map<String, PingMsg> pings() { return pings; }

    /** Open the session socket if we aren't yet and keep it alive (safe to call repeatedly). */
    public static void update(String channel, String token, String username) {
        ModConfig c = ModConfig.get();
        // Unlike the chat bridge, this does not require being on Blockgame or a non-blank
        // username.
        boolean want = c.partyRelayEnabled && NetGuard.online() && c.partyRelayUrl != null && !c.partyRelayUrl.isBlank()
                && channel != null && token != null && !token.isBlank();
        if (!want) {
            if (socket != null || connected || connecting) disconnect();
            return;
        }
        // While connected, the order is watchdog, then heartbeat, then the channel check.
        if (connected) {
            long now = System.currentTimeMillis();
            // Half-open watchdog (see LINK_TIMEOUT_MS note): if the server has gone silent for too long,
            // tear the link down and let the reconnect logic below bring it back.
            if (lastRxMs != 0 && now - lastRxMs > LINK_TIMEOUT_MS) { markDead(); lastAttemptMs = 0; return; }
            if (now - lastPingSentMs > HEARTBEAT_MS) {
                lastPingSentMs = now;
                WebSocket s = socket;
                if (s != null) try { s.sendPing(ByteBuffer.allocate(0))
                        .whenComplete((r, e) -> { if (e != null) markDead(); }); } catch (Exception e) { markDead(); }
            }
            // join (or rejoin) the current party channel — fires on connect AND when the party changes.
            if (!channel.equals(helloedChannel)) { helloedChannel = channel; sendHello(channel, token, username); }
            return;
        }
        if (connecting) return;
        long now = System.currentTimeMillis();
        if (now - lastAttemptMs < 5000) return; // throttle retries
        lastAttemptMs = now;
        connect(c.partyRelayUrl, channel, token, username);
    }

    private static void connect(String url, String channel, String token, String username) {
        connecting = true;
        try {
            HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create(url), new Listener())
                    .whenComplete((ws, err) -> {
                        connecting = false;
                        if (err == null && ws != null) {
                            // The channel captured at connect time is marked as helloed. If the
                            // party changed meanwhile, the next update sees the mismatch and sends
                            // another hello.
                            socket = ws; connected = true; helloedChannel = channel;
                            // Seed the heartbeat clocks so the watchdog doesn't fire before the first frame.
                            long t = System.currentTimeMillis(); lastRxMs = t; lastPingSentMs = t;
                            sendHello(channel, token, username);
                        } else { connected = false; socket = null; }
                    });
        } catch (Exception e) { connecting = false; connected = false; }
    }

    public static void disconnect() {
        WebSocket s = socket; socket = null; connected = false; connecting = false; helloedChannel = null;
        lastRxMs = 0; lastPingSentMs = 0;
        // Only disconnect clears party data. markDead, onClose and onError keep it, so the HUD
        // shows the last values across a reconnect. A later snapshot only overwrites the users it
        // lists.
        health.clear(); pings.clear(); buffs.clear();
        if (s != null) try { s.sendClose(WebSocket.NORMAL_CLOSURE, "bye"); } catch (Exception ignored) {}
    }

    /**
     * Mark the link dead and tear it down so {@link #update} reconnects on its next tick. Used when a
     * send fails or the inbound-silence watchdog trips; we abort and let the retry logic (throttled to
     * 5s) establish a fresh connection and re-send {@code hello} for the current party.
     */
    private static void markDead() {
        WebSocket s = socket;
        // Clearing helloedChannel means no hello is skipped once a new link is up.
        connected = false; socket = null; helloedChannel = null;
        if (s != null) try { s.abort(); } catch (Exception ignored) {}
    }

    private static void sendHello(String channel, String token, String username) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "hello"); o.addProperty("token", token);
        o.addProperty("username", username); o.addProperty("channel", channel);
        send(o);
    }

    public static void sendHealth(int hp, int max, boolean alive) {
        // No queue: a value sent while disconnected is lost, and the next call after reconnect
        // carries fresh data.
        if (!connected) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", "health"); o.addProperty("hp", hp); o.addProperty("max", max); o.addProperty("alive", alive);
        send(o);
    }

    /**
     * Broadcast my position for navigation, including a block name. {@code active=false} stops
     * sharing the ping.
     */
    public static void sendPing(int x, int y, int z, String dim, String block, boolean active) {
        if (!connected) return;
        JsonObject o = new JsonObject(); o.addProperty("type", "ping");
        // An inactive ping carries only active:false. A null block is sent as an empty string.
        if (active) { o.addProperty("x", x); o.addProperty("y", y); o.addProperty("z", z);
            o.addProperty("dim", dim); o.addProperty("block", block != null ? block : ""); o.addProperty("active", true); }
        else o.addProperty("active", false);
        send(o);
    }

    /** Broadcast my active effects as a JSON array of items. */
    public static void sendBuffs(JsonArray items) {
        if (!connected) return;
        JsonObject o = new JsonObject(); o.addProperty("type", "buffs"); o.add("items", items);
        send(o);
    }

    private static void send(JsonObject o) {
        WebSocket s = socket;
        if (s == null) return;
        try { s.sendText(GSON.toJson(o), true)
                .whenComplete((r, e) -> { if (e != null) markDead(); }); }
        catch (Exception e) { markDead(); }
    }

    @Environment(EnvType.CLIENT)
    private static final class Listener implements WebSocket.Listener {
        private final StringBuilder buf = new StringBuilder();
        @Override public void onOpen(WebSocket ws) { lastRxMs = System.currentTimeMillis(); ws.request(Long.MAX_VALUE); }
        @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            lastRxMs = System.currentTimeMillis();
            buf.append(data);
            if (last) {
                String msg = buf.toString(); buf.setLength(0);
                try { handle(msg); } catch (Exception ignored) {}
            }
            return null;
        }
        @Override public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
            lastRxMs = System.currentTimeMillis(); // a pong proves the link is alive even when nothing else arrives
            return null;
        }
        @Override public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // This leaves the party maps in place, unlike disconnect.
            if (socket == ws) { connected = false; socket = null; helloedChannel = null; }
            return null;
        }
        @Override public void onError(WebSocket ws, Throwable error) {
            if (socket == ws) { connected = false; socket = null; helloedChannel = null; }
        }
    }

    private static void handle(String msg) {
        JsonObject o = GSON.fromJson(msg, JsonObject.class);
        if (o == null || !o.has("type")) return;
        long now = System.currentTimeMillis();
        switch (o.get("type").getAsString()) {
            case "health" -> {
                if (o.has("username")) storeHealth(o.get("username").getAsString(), o, now);
            }
            case "ping" -> {
                if (o.has("username")) {
                    String u = o.get("username").getAsString();
                    // A missing active field counts as active. Only an explicit false removes the
                    // ping.
                    if (o.has("active") && !o.get("active").getAsBoolean()) pings.remove(u.toLowerCase());
                    else storePing(u, o, now);
                }
            }
            case "buffs" -> {
                if (o.has("username")) storeBuffs(o.get("username").getAsString(), o);
            }
            case "snapshot" -> { // seed everyone already in the channel
                // Each section is optional and must be an object. An entry that is not an object
                // throws, which abandons the rest of the snapshot in onText's catch.
                if (o.has("health") && o.get("health").isJsonObject()) {
                    JsonObject hm = o.getAsJsonObject("health");
                    for (String u : hm.keySet()) storeHealth(u, hm.getAsJsonObject(u), now);
                }
                if (o.has("pings") && o.get("pings").isJsonObject()) {
                    JsonObject pm = o.getAsJsonObject("pings");
                    for (String u : pm.keySet()) storePing(u, pm.getAsJsonObject(u), now);
                }
                if (o.has("buffs") && o.get("buffs").isJsonObject()) {
                    JsonObject bm = o.getAsJsonObject("buffs");
                    for (String u : bm.keySet()) storeBuffs(u, bm.getAsJsonObject(u));
                }
            }
            case "leave" -> {
                if (o.has("username")) {
                    String u = o.get("username").getAsString().toLowerCase();
                    health.remove(u); pings.remove(u); buffs.remove(u);
                }
            }
            case "join" -> // someone joined the party — schedule a roster refresh
                PartyTracker.refreshDueMs = now + 300;
            default -> { } // "hello" ack ignored
        }
    }

    private static void storeBuffs(String user, JsonObject o) {
        List<String> list = new ArrayList<>();
        if (o.has("items") && o.get("items").isJsonArray()) {
            // Items are stored as JSON text. Missing or non-array items store an empty list, which
            // clears that user's buffs.
            for (JsonElement el : o.getAsJsonArray("items")) list.add(el.toString());
        }
        buffs.put(user.toLowerCase(), list);
    }

    private static void storePing(String user, JsonObject o, long now) {
        // Missing coordinates default to 0 and missing strings to empty.
        int x = o.has("x") ? o.get("x").getAsInt() : 0;
        int y = o.has("y") ? o.get("y").getAsInt() : 0;
        int z = o.has("z") ? o.get("z").getAsInt() : 0;
        String dim = o.has("dim") ? o.get("dim").getAsString() : "";
        String block = o.has("block") ? o.get("block").getAsString() : "";
        pings.put(user.toLowerCase(), new PingMsg(user, x, y, z, dim, block, now));
    }

    private static void storeHealth(String user, JsonObject h, long now) {
        float hp = h.has("hp") ? h.get("hp").getAsFloat() : 0f;
        float max = h.has("max") ? h.get("max").getAsFloat() : 0f;
        // A missing alive field counts as alive. A missing hp or max becomes 0.
        boolean alive = !h.has("alive") || h.get("alive").getAsBoolean();
        health.put(user.toLowerCase(), new double[]{hp, max, alive ? 1 : 0, now});
    }
}
