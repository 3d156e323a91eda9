// Stand-in for the maker's community server: the JSON-over-HTTP API CommunityClient calls, kept in memory.
package standin.servers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The community API under {@code /community}: {@code GET /community/<path>} reads,
 * {@code POST /community/<path>} with a JSON object changes. The caller is the account whose token
 * is in {@code X-Bgplus-Token}; errors answer {@code {"error": "..."}} with a 4xx status.
 *
 * <p>Accounts: {@code POST /register {"username"}} gives the account's token (the same one on a
 * later register). The first account registered is the admin; the others are users. Image emotes
 * wait for an admin's approval. No token is issued or accepted whose hash passes the mod's owner gate.
 * A rune shop's code is its owner's account name: orders placed at it are the owner's to read.
 */
public final class CommunityServer {
    private static final Gson GSON = new Gson();
    /** The owner-token hash of the mod's DevKit gate: a token with this hash is never issued nor accepted. */
    private static final String OWNER_TOKEN_HASH = "e1f640c3383e20d81d2828e41a21adb7f13acc6ee4dd893f8db4f2d1095c8960";
    private final SecureRandom random = new SecureRandom();

    /** One account. */
    static final class Account {
        final String name;
        final String token;
        final String role;
        Account(String name, String token, String role) { this.name = name; this.token = token; this.role = role; }
        boolean admin() { return "admin".equals(role); }
    }

    /** An error answer. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private final Map<String, Account> byName = new LinkedHashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();

    private long cycleStartMs;
    private final List<JsonObject> bulletins = new ArrayList<>();
    private int nextBulletin = 1;
    private final List<JsonObject> emotes = new ArrayList<>();
    private int nextEmote = 1;
    private final Map<String, Set<String>> friends = new HashMap<>();
    private final Map<String, Set<String>> requests = new HashMap<>(); // to -> from
    private final List<JsonObject> dms = new ArrayList<>();
    private final Map<String, JsonObject> channels = new LinkedHashMap<>();
    private int nextChannel = 1;
    private final Map<String, JsonObject> goblins = new HashMap<>();
    private final Map<String, JsonObject> goblinStates = new HashMap<>();
    private final Map<String, List<JsonObject>> shopOrders = new HashMap<>();
    private int nextOrder = 1;
    private final List<JsonObject> waypoints = new ArrayList<>();
    private final Map<String, String> discordCodes = new HashMap<>(); // code -> discord user
    private final Map<String, String> discordLinks = new TreeMap<>(); // mc user -> discord user
    private final Set<String> discordBlocked = new LinkedHashSet<>();
    private final Map<String, JsonObject> playerStats = new TreeMap<>();
    private final Map<String, JsonObject> fishing = new TreeMap<>();
    private final Map<String, JsonObject> lootItems = new TreeMap<>();
    private int lootChests;
    private final Map<String, JsonObject> itemRanges = new LinkedHashMap<>();
    private final List<JsonObject> supplyDrops = new ArrayList<>();
    private final List<JsonObject> feedback = new ArrayList<>();
    private final JsonObject notifications = new JsonObject();

    /** @param cycleStartMs the resource-world cycle start {@code /cycle} answers */
    public CommunityServer(long cycleStartMs) {
        this.cycleStartMs = cycleStartMs;
        notifications.addProperty("latestVersion", "");
        notifications.add("notes", new JsonArray());
    }

    /** The account a token belongs to, or null (used by the relay and the map server too). */
    public synchronized Account account(String token) {
        if (token == null || token.isBlank() || ownerHash(token.trim())) return null;
        return byToken.get(token.trim());
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/community", "");
        if (path.isEmpty()) path = "/";
        String method = ex.getRequestMethod();
        int status = 200;
        JsonElement out;
        try {
            JsonObject body = new JsonObject();
            if ("POST".equals(method)) {
                String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonElement e = raw.isBlank() ? new JsonObject() : JsonParser.parseString(raw);
                if (!e.isJsonObject()) throw new Fail(400, "expected a JSON object");
                body = e.getAsJsonObject();
            }
            String token = ex.getRequestHeaders().getFirst("X-Bgplus-Token");
            synchronized (this) { out = route(method, path, body, token); }
        } catch (Fail f) {
            status = f.status;
            JsonObject o = new JsonObject();
            o.addProperty("error", f.getMessage() == null ? "" : f.getMessage());
            out = o;
        } catch (RuntimeException e) {
            status = 400;
            JsonObject o = new JsonObject();
            o.addProperty("error", "bad request");
            out = o;
        }
        byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private JsonElement route(String method, String path, JsonObject b, String token) {
        if (method.equals("POST") && path.equals("/register")) return register(str(b, "username"));
        if (method.equals("GET") && path.equals("/notifications")) return notifications;
        Account me = account(token);
        if (me == null) throw new Fail(401, "Invalid or expired token - reconnect in Settings.");
        switch (method + " " + path) {
            case "GET /cycle": { JsonObject o = new JsonObject(); o.addProperty("startMs", cycleStartMs); return o; }
            case "POST /cycle": { admin(me); cycleStartMs = b.get("startMs").getAsLong(); return ok(); }

            case "GET /bulletins": { JsonArray a = new JsonArray(); for (int i = bulletins.size() - 1; i >= 0; i--) a.add(bulletins.get(i)); return a; }
            case "POST /bulletins": {
                admin(me);
                String msg = str(b, "message");
                if (msg == null || msg.isBlank()) throw new Fail(400, "Empty message");
                JsonObject o = new JsonObject();
                o.addProperty("id", nextBulletin++); o.addProperty("message", msg); o.addProperty("author", me.name);
                bulletins.add(o);
                return o;
            }
            case "POST /bulletins/delete": {
                admin(me);
                int id = b.get("id").getAsInt();
                if (!bulletins.removeIf(o -> o.get("id").getAsInt() == id)) throw new Fail(404, "No bulletin #" + id);
                return ok();
            }

            case "GET /emotes": {
                JsonArray a = new JsonArray();
                for (JsonObject e : emotes) if (e.get("approved").getAsBoolean()) a.add(emoteView(e));
                return a;
            }
            case "GET /emotes/pending": {
                admin(me);
                JsonArray a = new JsonArray();
                for (JsonObject e : emotes) if (!e.get("approved").getAsBoolean()) a.add(e);
                return a;
            }
            case "POST /emotes": {
                String name = str(b, "name"), imagePath = str(b, "path");
                if (name == null || !name.matches("[a-z0-9_]{2,24}")) throw new Fail(400, "Emote name must be 2-24 chars: a-z, 0-9, underscore.");
                if (imagePath == null || imagePath.isBlank()) throw new Fail(400, "No image path");
                for (JsonObject e : emotes) if (e.get("name").getAsString().equals(name)) throw new Fail(409, "An emote named :" + name + ": already exists");
                JsonObject o = new JsonObject();
                o.addProperty("id", nextEmote++); o.addProperty("name", name); o.addProperty("author", me.name);
                o.addProperty("path", imagePath); o.addProperty("approved", false);
                emotes.add(o);
                return ok();
            }
            case "POST /emotes/delete": {
                String name = str(b, "name");
                JsonObject found = null;
                for (JsonObject e : emotes) if (e.get("name").getAsString().equals(name)) found = e;
                if (found == null) throw new Fail(404, "No emote :" + name + ":");
                if (!me.admin() && !found.get("author").getAsString().equals(me.name)) throw new Fail(403, "Only its author or an admin can remove it");
                emotes.remove(found);
                return ok();
            }
            case "POST /emotes/moderate": {
                admin(me);
                int id = b.get("id").getAsInt();
                String action = str(b, "action");
                JsonObject found = null;
                for (JsonObject e : emotes) if (e.get("id").getAsInt() == id && !e.get("approved").getAsBoolean()) found = e;
                if (found == null) throw new Fail(404, "No pending emote #" + id);
                if ("approve".equals(action)) found.addProperty("approved", true);
                else if ("reject".equals(action)) emotes.remove(found);
                else throw new Fail(400, "Unknown action");
                return ok();
            }

            case "GET /friends": {
                JsonObject o = new JsonObject();
                o.add("friends", names(friends.getOrDefault(me.name, Set.of())));
                o.add("incoming", names(requests.getOrDefault(me.name, Set.of())));
                Set<String> outgoing = new LinkedHashSet<>();
                for (var e : requests.entrySet()) if (e.getValue().contains(me.name)) outgoing.add(e.getKey());
                o.add("outgoing", names(outgoing));
                return o;
            }
            case "POST /friends/request": {
                Account to = named(str(b, "to"));
                if (to.name.equals(me.name)) throw new Fail(400, "That's you");
                requests.computeIfAbsent(to.name, k -> new LinkedHashSet<>()).add(me.name);
                return ok();
            }
            case "POST /friends/accept": {
                Account from = named(str(b, "from"));
                if (!requests.getOrDefault(me.name, Set.of()).remove(from.name)) throw new Fail(404, "No request from " + from.name);
                friends.computeIfAbsent(me.name, k -> new LinkedHashSet<>()).add(from.name);
                friends.computeIfAbsent(from.name, k -> new LinkedHashSet<>()).add(me.name);
                return ok();
            }

            case "POST /dm": {
                Account to = named(str(b, "to"));
                String msg = str(b, "message");
                if (msg == null || msg.isBlank()) throw new Fail(400, "Empty message");
                JsonObject o = new JsonObject();
                o.addProperty("from", me.name); o.addProperty("to", to.name); o.addProperty("message", msg);
                o.addProperty("attachment", str(b, "attachment")); o.addProperty("timeMs", System.currentTimeMillis());
                dms.add(o);
                return ok();
            }
            case "GET /dm": {
                JsonArray a = new JsonArray();
                for (JsonObject d : dms) if (d.get("to").getAsString().equals(me.name) || d.get("from").getAsString().equals(me.name)) a.add(d);
                return a;
            }

            case "GET /voice/channels": { JsonArray a = new JsonArray(); for (JsonObject c : channels.values()) a.add(channelView(c)); return a; }
            case "POST /voice/channels": {
                String name = str(b, "name");
                if (name == null || name.isBlank()) throw new Fail(400, "Channel name required");
                for (JsonObject c : channels.values())
                    if (c.get("name").getAsString().equalsIgnoreCase(name)) throw new Fail(409, "A channel named " + name + " exists");
                JsonObject c = new JsonObject();
                String id = "c" + nextChannel++;
                c.addProperty("id", id); c.addProperty("name", name);
                c.addProperty("visibility", str(b, "visibility") == null ? "public" : str(b, "visibility"));
                c.addProperty("owner", me.name); c.add("members", new JsonArray());
                for (JsonObject other : channels.values()) removeMember(other, me.name);
                c.getAsJsonArray("members").add(me.name);
                channels.put(id, c);
                JsonObject o = new JsonObject(); o.addProperty("id", id); return o;
            }
            case "POST /voice/join": {
                JsonObject c = channels.get(str(b, "id"));
                if (c == null) throw new Fail(404, "That voice channel is gone");
                if ("private".equals(c.get("visibility").getAsString()) && !c.get("owner").getAsString().equals(me.name)
                        && !friends.getOrDefault(c.get("owner").getAsString(), Set.of()).contains(me.name))
                    throw new Fail(403, "That channel is private");
                for (JsonObject other : channels.values()) removeMember(other, me.name);
                c.getAsJsonArray("members").add(me.name);
                return ok();
            }
            case "POST /voice/leave": {
                JsonObject c = channels.get(str(b, "id"));
                if (c == null) throw new Fail(404, "That voice channel is gone");
                removeMember(c, me.name);
                return ok();
            }

            case "GET /goblins": {
                List<JsonObject> l = new ArrayList<>(goblins.values());
                l.sort((x, y) -> {
                    int c = Long.compare(y.get("layer").getAsLong(), x.get("layer").getAsLong());
                    return c != 0 ? c : Double.compare(sci(y.get("plunder").getAsString()), sci(x.get("plunder").getAsString()));
                });
                JsonArray a = new JsonArray(); l.forEach(a::add); return a;
            }
            case "POST /goblins/score": {
                JsonObject o = new JsonObject();
                o.addProperty("username", me.name); o.addProperty("layer", b.get("layer").getAsLong());
                o.addProperty("plunder", str(b, "plunder"));
                JsonObject old = goblins.get(me.name);
                if (old == null || old.get("layer").getAsLong() <= o.get("layer").getAsLong()) goblins.put(me.name, o);
                return ok();
            }
            case "POST /goblins/state": {
                b.addProperty("username", me.name);
                goblinStates.put(me.name, b);
                if (b.has("cheated") && b.get("cheated").getAsBoolean()) goblins.remove(me.name);
                return ok();
            }

            case "GET /shop/orders": {
                JsonObject o = new JsonObject();
                List<JsonObject> l = shopOrders.get(me.name);
                o.addProperty("hasShop", l != null);
                JsonArray a = new JsonArray(); if (l != null) l.forEach(a::add);
                o.add("orders", a);
                return o;
            }
            case "POST /shop/orders": {
                Account shop = named(str(b, "shop"));
                JsonObject o = new JsonObject();
                o.addProperty("id", "o" + nextOrder++); o.addProperty("item", str(b, "item"));
                o.addProperty("amount", b.has("amount") ? b.get("amount").getAsInt() : 1);
                o.addProperty("buyer", me.name); o.addProperty("status", "reserved");
                shopOrders.computeIfAbsent(shop.name, k -> new ArrayList<>()).add(o);
                return o;
            }
            case "POST /shop/orders/cancel": {
                for (JsonObject o : shopOrders.getOrDefault(named(str(b, "shop")).name, List.of()))
                    if (me.name.equals(str(o, "buyer")) && "reserved".equals(str(o, "status")) && str(o, "item").equals(str(b, "item"))) {
                        o.addProperty("status", "cancelled");
                        return o;
                    }
                throw new Fail(404, "No reserved order of that item.");
            }

            case "GET /waypoints": { JsonArray a = new JsonArray(); waypoints.forEach(a::add); return a; }
            case "POST /waypoints": {
                JsonObject o = new JsonObject();
                o.addProperty("name", str(b, "name")); o.addProperty("dim", str(b, "dim")); o.addProperty("by", me.name);
                o.addProperty("x", b.get("x").getAsInt()); o.addProperty("y", b.get("y").getAsInt()); o.addProperty("z", b.get("z").getAsInt());
                waypoints.add(o);
                return ok();
            }

            case "POST /discord/code": {
                // What the Discord bot's /link does: a one-time code for that Discord user.
                admin(me);
                String code = Integer.toString(100000 + random.nextInt(900000));
                discordCodes.put(code, str(b, "discordUser"));
                JsonObject o = new JsonObject(); o.addProperty("code", code); return o;
            }
            case "POST /discord/link": {
                String discordUser = discordCodes.remove(str(b, "code"));
                if (discordUser == null) throw new Fail(404, "Unknown or used code - run /link in Discord again");
                discordLinks.put(me.name, discordUser);
                return ok();
            }
            case "POST /discord/unlink": discordLinks.remove(me.name); return ok();
            case "POST /discord/block": { admin(me); discordBlocked.add(str(b, "target")); return ok(); }
            case "POST /discord/unblock": {
                admin(me);
                if (!discordBlocked.remove(str(b, "target"))) throw new Fail(404, str(b, "target") + " is not blocked");
                return ok();
            }
            case "GET /discord/admin": {
                admin(me);
                JsonArray a = new JsonArray();
                discordLinks.forEach((mc, dc) -> a.add(mc + " <-> " + dc));
                for (String x : discordBlocked) a.add("blocked: " + x);
                return a;
            }

            case "GET /players": { JsonArray a = new JsonArray(); playerStats.values().forEach(a::add); return a; }
            case "POST /players/stats": { b.addProperty("username", me.name); playerStats.put(me.name, b); return ok(); }
            case "POST /fishing": { b.addProperty("username", me.name); fishing.put(me.name, b); return ok(); }
            case "POST /loot": { addLoot(b.getAsJsonObject("record")); return ok(); }
            case "GET /data": {
                JsonObject o = new JsonObject();
                List<JsonObject> fish = new ArrayList<>(fishing.values());
                fish.sort((x, y) -> Integer.compare(y.get("totalCatches").getAsInt(), x.get("totalCatches").getAsInt()));
                JsonArray fa = new JsonArray(); fish.forEach(fa::add);
                o.add("fishingLeaderboard", fa);
                List<JsonObject> items = new ArrayList<>(lootItems.values());
                items.sort((x, y) -> Long.compare(y.get("total").getAsLong(), x.get("total").getAsLong()));
                JsonArray ia = new JsonArray(); items.forEach(ia::add);
                JsonObject ls = new JsonObject(); ls.add("items", ia); ls.addProperty("chestCount", lootChests);
                o.add("lootSummary", ls);
                return o;
            }

            case "POST /feedback": {
                if (str(b, "message") == null || str(b, "message").isBlank()) throw new Fail(400, "Write something first.");
                b.addProperty("username", me.name);
                feedback.add(b);
                return ok();
            }
            case "GET /feedback": { admin(me); JsonArray a = new JsonArray(); feedback.forEach(a::add); return a; }
            case "GET /supply": { JsonArray a = new JsonArray(); supplyDrops.forEach(a::add); return a; }
            case "POST /supply": {
                // One drop per spot and landing: a later report of it (its claim) replaces the first.
                supplyDrops.removeIf(d -> d.get("x").getAsInt() == b.get("x").getAsInt() && d.get("y").getAsInt() == b.get("y").getAsInt()
                        && d.get("z").getAsInt() == b.get("z").getAsInt() && d.get("landedMs").getAsLong() == b.get("landedMs").getAsLong());
                supplyDrops.add(b);
                return ok();
            }
            case "GET /items/stats": { JsonArray a = new JsonArray(); itemRanges.values().forEach(a::add); return a; }
            case "POST /items/stats": {
                for (JsonElement e : b.getAsJsonArray("ranges")) {
                    JsonObject r = e.getAsJsonObject();
                    String key = str(r, "itemId") + "|" + (r.has("revision") ? r.get("revision") : "") + "|" + str(r, "stat");
                    JsonObject cur = itemRanges.get(key);
                    if (cur == null) itemRanges.put(key, r.deepCopy());
                    else {
                        cur.addProperty("min", Math.min(cur.get("min").getAsDouble(), r.get("min").getAsDouble()));
                        cur.addProperty("max", Math.max(cur.get("max").getAsDouble(), r.get("max").getAsDouble()));
                    }
                }
                return ok();
            }

            case "POST /notifications": {
                admin(me);
                notifications.addProperty("latestVersion", str(b, "version"));
                JsonObject note = new JsonObject();
                note.addProperty("version", str(b, "version")); note.addProperty("title", str(b, "title")); note.addProperty("text", str(b, "text"));
                JsonArray notes = new JsonArray(); notes.add(note); notes.addAll(notifications.getAsJsonArray("notes"));
                notifications.add("notes", notes);
                return ok();
            }
            default: throw new Fail(404, "Unknown call " + method + " " + path);
        }
    }

    /** True when the Discord user may speak on the chat bridge. */
    public synchronized boolean discordAllowed(String discordUser) { return !discordBlocked.contains(discordUser); }

    /** The name a Discord user's bridge lines show: the account linked to it, else the Discord name. */
    public synchronized String discordName(String discordUser) {
        for (Map.Entry<String, String> l : discordLinks.entrySet()) if (l.getValue().equals(discordUser)) return l.getKey();
        return discordUser;
    }

    private JsonElement register(String username) {
        if (username == null || username.isBlank()) throw new Fail(400, "A username is required");
        String name = username.trim();
        Account a = byName.get(name.toLowerCase(Locale.ROOT));
        if (a == null) {
            String token;
            do { token = newToken(); } while (ownerHash(token) || byToken.containsKey(token));
            a = new Account(name, token, byName.isEmpty() ? "admin" : "user");
            byName.put(name.toLowerCase(Locale.ROOT), a);
            byToken.put(token, a);
        }
        JsonObject o = new JsonObject();
        o.addProperty("token", a.token);
        o.addProperty("role", a.role);
        o.addProperty("username", a.name);
        return o;
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static boolean ownerHash(String token) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return OWNER_TOKEN_HASH.equalsIgnoreCase(sb.toString());
        } catch (Exception e) {
            return true;
        }
    }

    private void addLoot(JsonObject rec) {
        if (rec == null) throw new Fail(400, "No record");
        lootChests++;
        Set<String> seen = new HashSet<>();
        if (rec.has("items")) for (JsonElement e : rec.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject();
            String id = str(it, "id");
            if (id == null) continue;
            JsonObject cur = lootItems.computeIfAbsent(id, k -> {
                JsonObject n = new JsonObject();
                n.addProperty("id", k); n.addProperty("displayName", str(it, "displayName"));
                n.addProperty("total", 0L); n.addProperty("chests", 0);
                return n;
            });
            cur.addProperty("total", cur.get("total").getAsLong() + (it.has("count") ? it.get("count").getAsInt() : 1));
            if (seen.add(id)) cur.addProperty("chests", cur.get("chests").getAsInt() + 1);
        }
    }

    private static void removeMember(JsonObject c, String name) {
        JsonArray m = c.getAsJsonArray("members");
        for (int i = m.size() - 1; i >= 0; i--) if (m.get(i).getAsString().equals(name)) m.remove(i);
    }

    private static JsonObject channelView(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.get("id").getAsString()); o.addProperty("name", c.get("name").getAsString());
        o.addProperty("visibility", c.get("visibility").getAsString()); o.add("members", c.get("members").deepCopy());
        return o;
    }

    private static JsonObject emoteView(JsonObject e) {
        JsonObject o = new JsonObject();
        o.addProperty("name", e.get("name").getAsString()); o.addProperty("path", e.get("path").getAsString());
        o.addProperty("author", e.get("author").getAsString());
        return o;
    }

    private Account named(String name) {
        Account a = name == null ? null : byName.get(name.trim().toLowerCase(Locale.ROOT));
        if (a == null) throw new Fail(404, "No community player named " + name);
        return a;
    }

    private static void admin(Account me) {
        if (!me.admin()) throw new Fail(403, "Admins only");
    }

    private static JsonObject ok() { JsonObject o = new JsonObject(); o.addProperty("ok", true); return o; }

    private static JsonArray names(Set<String> s) { JsonArray a = new JsonArray(); s.forEach(a::add); return a; }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** "1.2e87" as a comparable magnitude (log10). */
    private static double sci(String s) {
        try {
            int i = s.indexOf('e');
            if (i < 0) return Math.log10(Math.max(1e-300, Double.parseDouble(s)));
            return Math.log10(Math.max(1e-300, Double.parseDouble(s.substring(0, i)))) + Long.parseLong(s.substring(i + 1));
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
