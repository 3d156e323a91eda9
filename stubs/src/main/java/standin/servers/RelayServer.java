// Stand-in for the maker's WebSocket relay: party, presence, chat bridge, admin chat on /party and voice on /voice.
package standin.servers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * One WebSocket server on 127.0.0.1. On {@code /party} every socket first sends
 * {@code {"type":"hello","token","username","channel"}}; its channel decides the rest:
 * <ul>
 *   <li>{@code bgplus-presence}: the newcomer gets a {@code snapshot} of members and versions, the
 *       others a {@code join}; a closed socket is a {@code leave};</li>
 *   <li>{@code bgplus-bridge}: game chat is kept in a log; {@link #discordSay} sends Discord lines
 *       in as {@code discordchat}; over HTTP (the stand-ins' HTTP port), {@code POST /bridge/say
 *       {"user","text"}} says a Discord line and {@code GET /bridge/log} lists the log;</li>
 *   <li>{@code bgplus-admin}: admins only; an {@code adminchat} goes to every admin on it;</li>
 *   <li>any other channel is a party: {@code health}, {@code ping}, {@code buffs} (and any other
 *       message) go to the channel's other members with the sender's {@code username}; the last
 *       health, ping and buffs of each member make the {@code snapshot} a newcomer gets; members
 *       see {@code join} and {@code leave}.</li>
 * </ul>
 * On {@code /voice} the first text frame is {@code {"type":"join","channel","username","token"}};
 * each binary frame then goes to the other sockets joined to the same channel, never back.
 * A hello or join with a refused token is answered with an error and the socket closed.
 */
public final class RelayServer extends WebSocketServer {
    private static final Gson GSON = new Gson();
    private final CommunityServer community;
    /** Released once the server listens. */
    final java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);

    /** One socket's place. */
    private static final class Session {
        final boolean voice;
        volatile String channel;
        volatile String user = "";
        volatile String version = "";
        Session(boolean voice) { this.voice = voice; }
    }

    private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();
    /** Party channel -> member -> last health / ping / buffs messages. */
    private final Map<String, Map<String, JsonObject>> health = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JsonObject>> pings = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JsonObject>> buffs = new ConcurrentHashMap<>();
    /** Game chat lines sent up the bridge, "user: msg". */
    private final List<String> bridgeLog = new ArrayList<>();

    public RelayServer(int port, CommunityServer community) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.community = community;
        setReuseAddr(true);
    }

    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        sessions.put(conn, new Session(path != null && path.startsWith("/voice")));
    }

    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session s = sessions.remove(conn);
        if (s != null && !s.voice && s.channel != null) leave(conn, s);
    }

    @Override public void onMessage(WebSocket conn, String message) {
        Session s = sessions.get(conn);
        if (s == null) return;
        JsonObject o;
        try { o = JsonParser.parseString(message).getAsJsonObject(); } catch (RuntimeException e) { return; }
        String type = o.has("type") ? o.get("type").getAsString() : "";
        if (s.voice) {
            if (!type.equals("join")) return;
            CommunityServer.Account a = community.account(str(o, "token"));
            if (a == null) { refuse(conn); return; }
            s.user = a.name;
            s.channel = str(o, "channel");
            return;
        }
        if (type.equals("hello")) { hello(conn, s, o); return; }
        if (s.channel == null) return;
        o.addProperty("username", s.user);
        switch (s.channel) {
            case "bgplus-presence" -> { }
            case "bgplus-bridge" -> {
                if (type.equals("gamechat")) synchronized (bridgeLog) { bridgeLog.add(str(o, "user") + ": " + str(o, "msg")); }
            }
            case "bgplus-admin" -> {
                if (!type.equals("adminchat")) return;
                JsonObject out = new JsonObject();
                out.addProperty("type", "adminchat"); out.addProperty("user", s.user); out.addProperty("msg", str(o, "msg"));
                sendAll(s.channel, null, out);
            }
            default -> {
                String ch = s.channel;
                switch (type) {
                    case "health" -> health.computeIfAbsent(ch, k -> new ConcurrentHashMap<>()).put(s.user, o);
                    case "ping" -> {
                        if (o.has("active") && !o.get("active").getAsBoolean()) pings.getOrDefault(ch, Map.of()).remove(s.user);
                        else pings.computeIfAbsent(ch, k -> new ConcurrentHashMap<>()).put(s.user, o);
                    }
                    case "buffs" -> buffs.computeIfAbsent(ch, k -> new ConcurrentHashMap<>()).put(s.user, o);
                    default -> { }
                }
                sendAll(ch, conn, o);
            }
        }
    }

    @Override public void onMessage(WebSocket conn, ByteBuffer message) {
        Session s = sessions.get(conn);
        if (s == null || !s.voice || s.channel == null) return;
        byte[] frame = new byte[message.remaining()];
        message.get(frame);
        for (var e : sessions.entrySet()) {
            Session o = e.getValue();
            if (e.getKey() != conn && o.voice && s.channel.equals(o.channel) && e.getKey().isOpen()) e.getKey().send(frame);
        }
    }

    @Override public void onError(WebSocket conn, Exception ex) { }

    @Override public void onStart() { started.countDown(); }

    /** What Discord users said arrives in game under the linked account's name, else the Discord name: every bridge socket gets it, unless the user is blocked. */
    public void discordSay(String discordUser, String msg) {
        if (!community.discordAllowed(discordUser)) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", "discordchat"); o.addProperty("user", community.discordName(discordUser)); o.addProperty("msg", msg);
        sendAll("bgplus-bridge", null, o);
    }

    /** The game chat lines the bridge has carried up, oldest first. */
    public List<String> bridgeLog() { synchronized (bridgeLog) { return new ArrayList<>(bridgeLog); } }

    /** The Discord side played from outside: {@code POST /bridge/say {"user","text"}}, {@code GET /bridge/log}. */
    void handleBridge(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        int status = 200;
        JsonElement out;
        try {
            if (route.equals("POST /bridge/say")) {
                JsonObject b = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                discordSay(b.get("user").getAsString(), b.get("text").getAsString());
                JsonObject ok = new JsonObject(); ok.addProperty("ok", true); out = ok;
            } else if (route.equals("GET /bridge/log")) {
                out = GSON.toJsonTree(bridgeLog());
            } else {
                status = 404;
                JsonObject e = new JsonObject(); e.addProperty("error", "no such route: " + route); out = e;
            }
        } catch (RuntimeException e) {
            status = 400;
            JsonObject o = new JsonObject(); o.addProperty("error", "expected {\"user\",\"text\"}"); out = o;
        }
        byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private void hello(WebSocket conn, Session s, JsonObject o) {
        CommunityServer.Account a = community.account(str(o, "token"));
        String channel = str(o, "channel");
        if (a == null || channel == null || channel.isBlank()) { refuse(conn); return; }
        if (channel.equals("bgplus-admin") && !a.admin()) { refuse(conn); return; }
        if (s.channel != null && !s.channel.equals(channel)) leave(conn, s);
        boolean fresh = !channel.equals(s.channel);
        s.user = a.name;
        s.version = o.has("version") ? str(o, "version") : "";
        s.channel = channel;
        if (!fresh) return;
        switch (channel) {
            case "bgplus-presence" -> {
                JsonObject snap = new JsonObject();
                com.google.gson.JsonArray members = new com.google.gson.JsonArray();
                JsonObject versions = new JsonObject();
                for (Session x : sessions.values()) if (!x.voice && channel.equals(x.channel)) {
                    members.add(x.user);
                    if (x.version != null && !x.version.isBlank()) versions.addProperty(x.user, x.version);
                }
                snap.addProperty("type", "snapshot"); snap.add("members", members); snap.add("versions", versions);
                conn.send(GSON.toJson(snap));
                JsonObject join = new JsonObject();
                join.addProperty("type", "join"); join.addProperty("username", s.user); join.addProperty("version", s.version);
                sendAll(channel, conn, join);
            }
            case "bgplus-bridge", "bgplus-admin" -> { }
            default -> {
                JsonObject snap = new JsonObject();
                snap.addProperty("type", "snapshot");
                snap.add("health", section(health.get(channel), "hp", "max", "alive"));
                snap.add("pings", section(pings.get(channel), "x", "y", "z", "dim", "block"));
                snap.add("buffs", section(buffs.get(channel), "items"));
                conn.send(GSON.toJson(snap));
                JsonObject join = new JsonObject();
                join.addProperty("type", "join"); join.addProperty("username", s.user);
                sendAll(channel, conn, join);
            }
        }
    }

    private void leave(WebSocket conn, Session s) {
        String ch = s.channel;
        for (var m : List.of(health, pings, buffs)) { Map<String, JsonObject> x = m.get(ch); if (x != null) x.remove(s.user); }
        if (ch.equals("bgplus-bridge") || ch.equals("bgplus-admin")) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", "leave"); o.addProperty("username", s.user);
        sendAll(ch, conn, o);
    }

    private static JsonObject section(Map<String, JsonObject> m, String... keys) {
        JsonObject out = new JsonObject();
        if (m == null) return out;
        m.forEach((user, msg) -> {
            JsonObject e = new JsonObject();
            for (String k : keys) if (msg.has(k)) e.add(k, msg.get(k));
            out.add(user, e);
        });
        return out;
    }

    private void sendAll(String channel, WebSocket except, JsonObject o) {
        String text = GSON.toJson(o);
        for (var e : sessions.entrySet())
            if (e.getKey() != except && !e.getValue().voice && channel.equals(e.getValue().channel) && e.getKey().isOpen())
                e.getKey().send(text);
    }

    private static void refuse(WebSocket conn) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "error"); o.addProperty("error", "invalid token");
        conn.send(GSON.toJson(o));
        conn.close(1008, "invalid token");
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
