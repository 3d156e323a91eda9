package cody.bgplus.client.community;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.notify.NotificationFeed;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * "Show who's online" presence client.
 *
 * <p>A dedicated WebSocket to the party relay on the shared channel
 * {@code bgplus-presence}, so roster updates reach every client on it.
 *
 * <p>Lifecycle: opens when the setting is ON (and we're on Blockgame), closes
 * when it's OFF / we leave the server. Sends a hello on connect; the relay
 * answers with a snapshot of the roster and broadcasts join/leave messages.
 */
@Environment(EnvType.CLIENT)
public final class PresenceClient {
    private PresenceClient() {}

    /** Shared channel name for the roster. */
    private static final String CHANNEL = "bgplus-presence";
    private static final Gson GSON = new Gson();

    /**
     * Connection state is written from the WebSocket callback threads and read on the client tick,
     * so every field is volatile.
     */
    private static volatile WebSocket socket;
    private static volatile boolean connected = false;
    private static volatile boolean connecting = false;
    private static volatile long lastAttemptMs = 0L;
    private static volatile boolean helloed = false;
    private static volatile String selfUser = "";
    /**
     * Zero means the idle clock has not started, and update() skips the timeout check until it
     * has.
     */
    private static volatile long lastRxMs = 0L;

    // Keepalive. A ping goes out every HEARTBEAT_MS, and update() retires the
    // link if nothing arrived within LINK_TIMEOUT_MS.
    private static volatile long lastPingSentMs = 0L;
    private static final long HEARTBEAT_MS = 7_000L;
    /**
     * Five missed heartbeats. With the last frame at t=0, the first tick after t=35,000 retires
     * the link.
     */
    private static final long LINK_TIMEOUT_MS = 35_000L;

    // Online set, keyed by lowercased name; display holds the original casing.
    private static final Set<String> online = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Map<String, String> display = new ConcurrentHashMap<>();
    // lowercased username -> mod version, learned from snapshot + join messages.
    private static final Map<String, String> versions = new ConcurrentHashMap<>();

    public static boolean isConnected() { return connected; }

    public static List<String> onlineNames() {
        // This is a copy, so callers can sort or iterate it while the roster changes.
        List<String> out = new ArrayList<>(display.values());
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /** Print who's online to the player's own chat.
     *  Explains why the list can be empty instead of failing silently. */
    public static void showOnline(class_310 mc) {
        // With no player there is no chat to print into.
        if (mc.field_1724 == null) return;
        ModConfig c = ModConfig.get();
        String msg;
        if (!c.presenceEnabled) {
            msg = "§e[Blockgame+] Presence is off. Enable §fShow who's online§e in Settings -> Community.";
        } else if (!isConnected()) {
            msg = "§e[Blockgame+] Presence is connecting... try again in a moment.";
        } else {
            List<String> names = onlineNamesVersioned();
            msg = names.isEmpty()
                ? "§7[Blockgame+] No Blockgame+ players online right now."
                : "§e[Blockgame+] Online (§f" + names.size() + "§e): " + String.join("§7, ", names);
        }
        mc.field_1724.method_7353(class_2561.method_43470(msg), false);
    }

    /** Call every client tick. Opens the connection when the setting is on
     *  and we have everything needed, and closes it otherwise. */
    public static void update(String token, String username) {
        ModConfig c = ModConfig.get();
        boolean want = c.presenceEnabled && ServerGuard.onBlockgame() && NetGuard.online()
            && c.partyRelayUrl != null && !c.partyRelayUrl.isBlank()
            && token != null && !token.isBlank()
            && username != null && !username.isBlank();

        if (!want) {
            // The roster is cleared here as well, so switching off or leaving the server never
            // leaves stale names behind.
            if (socket != null || connected || connecting) disconnect();   // setting off / left server
            return;
        }

        selfUser = username;

        if (connected) {
            // Socket reads as open, but if the relay has gone idle for too
            // long the link is dead — retire it and allow an immediate reconnect.
            long now = System.currentTimeMillis();
            // The link can still read as open while the relay sends nothing, so silence is the
            // only sign that it has died.
            if (lastRxMs != 0L && now - lastRxMs > LINK_TIMEOUT_MS) {
                markDead();
                // Resetting the throttle lets the next tick reconnect at once instead of waiting 5
                // seconds.
                lastAttemptMs = 0L;
                return;
            }
            if (now - lastPingSentMs > HEARTBEAT_MS) {
                lastPingSentMs = now;
                WebSocket s = socket;
                if (s != null) {
                    try {
                        // The empty ping draws a pong, which refreshes lastRxMs through the
                        // listener.
                        s.sendPing(ByteBuffer.allocate(0)).whenComplete((r, err) -> { if (err != null) markDead(); });
                    } catch (Exception e) { markDead(); }
                }
            }
            if (!helloed) {                  // connected but hello not sent yet — send it now
                // The flag is set before sending so that later ticks never send the hello twice on
                // the same socket.
                helloed = true;
                sendHello(token, username);
            }
            return;
        }
        // A build is still pending; opening another socket now would race it.
        if (connecting) return;

        // Open a fresh socket at most once every 5 seconds.
        long now = System.currentTimeMillis();
        // With lastAttemptMs at 0, the first attempt and the one after a timeout always pass.
        if (now - lastAttemptMs < 5_000) return;
        lastAttemptMs = now;
        connect(c.partyRelayUrl, token, username);
    }

    private static void connect(String url, String token, String username) {
        connecting = true;
        try {
            HttpClient client = HttpClient.newHttpClient();
            // This completes on an HttpClient thread, not the client tick.
            client.newWebSocketBuilder().buildAsync(URI.create(url), new Listener())
                .whenComplete((ws, err) -> {
                    // This is cleared on both outcomes, so a failed build falls back to the
                    // 5-second retry.
                    connecting = false;
                    if (err != null || ws == null) { connected = false; socket = null; return; }
                    socket = ws;
                    connected = true;
                    // This is set before the hello so the tick branch does not send a second one.
                    helloed = true;              // we will send the hello now, so the keepalive may run
                    long t = System.currentTimeMillis();
                    lastRxMs = t;                // start the idle clock from connect
                    lastPingSentMs = t;          // first keepalive ping a full HEARTBEAT_MS out
                    sendHello(token, username);
                });
        } catch (Exception e) {
            // A malformed relay URL throws from URI.create. Clearing the flag keeps retries going
            // every 5 seconds.
            connecting = false;
            connected = false;
        }
    }

    public static void disconnect() {
        WebSocket s = socket;
        // The reference is detached before closing, so the listener's close callback sees the
        // state already reset.
        socket = null;
        connected = false;
        connecting = false;
        helloed = false;
        lastRxMs = 0L;
        lastPingSentMs = 0L;
        online.clear();
        display.clear();
        versions.clear();
        if (s != null) { try { s.sendClose(WebSocket.NORMAL_CLOSURE, "bye"); } catch (Exception ignored) {} }
    }

    /** A link has died (a send failed or the keepalive window lapsed) —
     *  clear the live state and abort the socket so update() reconnects. */
    private static void markDead() {
        // Unlike disconnect(), this keeps the roster. The next snapshot after reconnecting
        // replaces it.
        WebSocket s = socket;
        connected = false;
        socket = null;
        helloed = false;
        // The socket is aborted rather than closed, because a dead link may never complete a close
        // handshake.
        if (s != null) { try { s.abort(); } catch (Exception ignored) {} }
    }

    private static void sendHello(String token, String username) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "hello");
        o.addProperty("token", token);
        o.addProperty("username", username);
        o.addProperty("channel", CHANNEL);
        o.addProperty("version", NotificationFeed.currentVersion());
        // The relay answers with a snapshot, which refills the roster.
        send(o);
    }

    private static void send(JsonObject o) {
        WebSocket s = socket;
        if (s == null) return;
        try {
            // The hello is sent as one complete message (last = true).
            s.sendText(GSON.toJson(o), true).whenComplete((r, err) -> { if (err != null) markDead(); });
        } catch (Exception e) { markDead(); }
    }

    @Environment(EnvType.CLIENT)
    private static final class Listener implements WebSocket.Listener {
        /**
         * A text message may arrive split over several frames, so parts are collected until the
         * last one.
         */
        private final StringBuilder buf = new StringBuilder();

        /**
         * Unbounded demand means the listener is never paused for lack of requested messages.
         */
        @Override public void onOpen(WebSocket ws) { lastRxMs = System.currentTimeMillis(); ws.request(Long.MAX_VALUE); }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // This also refreshes the idle clock on partial frames.
            lastRxMs = System.currentTimeMillis();      // any frame = link alive
            buf.append(data);
            if (last) {
                String msg = buf.toString();
                buf.setLength(0);
                // A malformed message is dropped. The buffer was already reset, so the next
                // message starts clean.
                try { handle(msg); } catch (Exception ignored) {}
            }
            return null;
        }

        /**
         * Pongs count as traffic, so replies to the keepalive pings hold the link open while no
         * roster changes arrive.
         */
        @Override public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) { lastRxMs = System.currentTimeMillis(); return null; }

        @Override public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // The roster is kept; the snapshot after reconnecting replaces it.
            // A callback from an older socket leaves the current connection alone.
            if (socket != ws) return null;
            connected = false; socket = null; helloed = false;
            return null;
        }

        @Override public void onError(WebSocket ws, Throwable error) {
            if (socket != ws) return;
            connected = false; socket = null; helloed = false;
        }
    }

    private static void handle(String msg) {
        JsonObject o = GSON.fromJson(msg, JsonObject.class);
        if (o == null || !o.has("type")) {
            return;
        }
        switch (o.get("type").getAsString()) {
            case "snapshot" -> {
                if (o.has("members") && o.get("members").isJsonArray()) {
                    // A snapshot replaces the whole roster, but only when it carries a members
                    // array.
                    online.clear();
                    display.clear();
                    versions.clear();
                    for (JsonElement el : o.getAsJsonArray("members")) addUser(el.getAsString());
                }
                // Versions are applied after the members, so the clear above does not drop them.
                if (o.has("versions") && o.get("versions").isJsonObject()) {
                    for (var e : o.getAsJsonObject("versions").entrySet())
                        setVersion(e.getKey(), e.getValue().getAsString());
                }
            }
            case "join" -> {
                if (o.has("username")) {
                    String u = o.get("username").getAsString();
                    boolean isNew = addUser(u);
                    if (o.has("version")) setVersion(u, o.get("version").getAsString());
                    // Only names not already online are announced, and never our own name.
                    if (isNew && !u.equalsIgnoreCase(selfUser))
                        announce("§a[Blockgame+] §f" + u + " §7is now online.");
                }
            }
            case "leave" -> {
                if (o.has("username")) {
                    String u = o.get("username").getAsString();
                    // Keys are lowercased, so a leave matches a join that used different casing.
                    boolean removed = online.remove(u.toLowerCase());
                    display.remove(u.toLowerCase());
                    versions.remove(u.toLowerCase());
                    if (removed && !u.equalsIgnoreCase(selfUser))
                        announce("§7[Blockgame+] §f" + u + " §7went offline.");
                }
            }
            default -> {
            }
        }
    }

    /** @return true if this name was newly added to the set (not already online). */
    private static boolean addUser(String name) {
        if (name == null || name.isBlank()) return false;
        // The latest casing wins for display.
        display.put(name.toLowerCase(), name);
        return online.add(name.toLowerCase());
    }

    private static void setVersion(String name, String version) {
        if (name == null || name.isBlank() || version == null || version.isBlank()) return;
        versions.put(name.toLowerCase(), version);
    }

    /** Known mod version for a username, or "" if we haven't learned one. */
    public static String versionOf(String name) {
        // The lookup ignores case, like the roster keys.
        return name == null ? "" : versions.getOrDefault(name.toLowerCase(), "");
    }

    /** Names paired with their version where known, e.g. "name (version)". */
    public static List<String> onlineNamesVersioned() {
        List<String> out = new ArrayList<>();
        for (String n : onlineNames()) {
            String v = versionOf(n);
            out.add(v.isEmpty() ? "§f" + n : "§f" + n + " §8(§7" + v + "§8)");
        }
        return out;
    }

    /** Run a chat line on the client thread (we may be on the WS thread). */
    private static void announce(String text) {
        // This may run on the socket thread, so the chat line is handed to the client thread. The
        // player is checked there because it can be gone by then.
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            if (mc.field_1724 != null)
                mc.field_1724.method_7353(class_2561.method_43470(text), false);
        });
    }
}
