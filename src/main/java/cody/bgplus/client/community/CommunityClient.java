package cody.bgplus.client.community;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.stats.LootRecord;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client for the community server at {@code ModConfig.communityEndpointUrl}.
 *
 * <p>Wire format: JSON over HTTP. A read is {@code GET <endpoint>/<path>}, a change is
 * {@code POST <endpoint>/<path>} with a JSON object body. Every request carries the community
 * token in {@code X-Bgplus-Token} (as the emote converter's requests do). A 2xx answer holds the
 * JSON result; any other status holds {@code {"error": "<message>"}}, the message possibly empty.
 *
 * <p>Everything is asynchronous: callbacks run on the HTTP client's threads, never the client
 * thread, so callers hand them to {@code mc.execute} before touching the game. How a failure
 * (no server, a refused token, an error answer) reaches each callback:
 * <ul>
 *   <li>actions answer a {@link Result} with {@code ok=false} and the server's message, or ""
 *       (callers then show their own text); {@code register} answers a failed {@link RegisterResult};
 *       the bulletin calls answer {@code false}; {@code createVoiceChannel} answers {@code null};</li>
 *   <li>the Stats screen's reads ({@code fetchCommunityData}, {@code fetchPlayerStats},
 *       {@code fetchBulletins}) answer {@code null}; the goblin leaderboard answers an empty list;</li>
 *   <li>the other reads call back only with a result, so a failed fetch leaves what the caller
 *       already has (image emotes, waypoints, voice members...) as it was.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class CommunityClient {
    private CommunityClient() {}

    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();

    // ---- Results ----

    /** Outcome of an action: {@code message} is the server's text, "" when it gave none. */
    public record Result(boolean ok, String message) {}

    /** Outcome of {@link #register}: the token to save and the account's role. */
    public static final class RegisterResult {
        private final boolean success;
        private final String token;
        private final String role;
        private final String message;

        RegisterResult(boolean success, String token, String role, String message) {
            this.success = success; this.token = token; this.role = role; this.message = message;
        }
        public boolean isSuccess() { return success; }
        public String token() { return token; }
        /** "admin" or "user"; "" on failure. */
        public String role() { return role; }
        public String message() { return message; }
    }

    public record ShopOrder(String id, String item, int amount, String buyer, String status) {}
    public record ShopOrders(boolean hasShop, List<ShopOrder> orders) {
        public ShopOrders { orders = orders == null ? List.of() : orders; }
    }
    public record Waypoint(String name, String dim, String by, int x, int y, int z) {}
    public record Friends(List<String> friends, List<String> incoming, List<String> outgoing) {
        public Friends {
            friends = friends == null ? List.of() : friends;
            incoming = incoming == null ? List.of() : incoming;
            outgoing = outgoing == null ? List.of() : outgoing;
        }
    }
    /** An approved image emote: {@code :name:} shows the image at {@code path} on the map server. */
    public record ImageEmote(String name, String path, String author) {}
    /** An image emote awaiting an admin's approval. */
    public record PendingImageEmote(int id, String name, String author, String path) {}
    public record Bulletin(int id, String message, String author) {}
    /** A direct message to or from this account; {@code attachment} may be null. */
    public record Dm(String from, String to, String message, String attachment, long timeMs) {}
    /** A goblin leaderboard row; {@code plunder} is "mantissa e exponent". */
    public record GoblinScore(String username, long layer, String plunder) {}
    /** {@code kind} is "profession", "proficiency" or "reputation". */
    public record SkillLevel(String name, String kind, int level) {}
    public record PlayerStats(String username, int classLevel, long coins, List<SkillLevel> skills) {
        public PlayerStats { skills = skills == null ? List.of() : skills; }
    }
    public record FishLeaderboardEntry(String username, int totalCatches, double biggestCm, int discoveries) {}
    /** One item over every chest recorded: {@code total} items found in {@code chests} chests. */
    public record CommunityLootItem(String id, String displayName, long total, int chests) {}
    public record CommunityLootSummary(List<CommunityLootItem> items, int chestCount) {
        public CommunityLootSummary { items = items == null ? List.of() : items; }
    }
    public record CommunityData(List<FishLeaderboardEntry> fishingLeaderboard, CommunityLootSummary lootSummary) {
        public CommunityData {
            fishingLeaderboard = fishingLeaderboard == null ? List.of() : fishingLeaderboard;
            lootSummary = lootSummary == null ? new CommunityLootSummary(List.of(), 0) : lootSummary;
        }
    }
    public record VoiceChannel(String id, String name, String visibility, List<String> members) {
        public VoiceChannel { members = members == null ? List.of() : members; }
    }
    /** The lowest and highest roll seen of one stat on one item (revision null = any). */
    public record ItemStatRange(String itemId, Integer revision, String stat, double min, double max) {}

    // ---- Account ----

    /** Signs {@code username} in: the answer carries the token that later calls send. */
    public static void register(String endpointUrl, String username, Consumer<RegisterResult> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        post(endpointUrl, "", "/register", body, r -> {
            if (!r.ok) { cb.accept(new RegisterResult(false, null, "", r.message)); return; }
            JsonObject o = r.json.getAsJsonObject();
            String token = str(o, "token");
            cb.accept(new RegisterResult(token != null && !token.isBlank(), token,
                    o.has("role") ? str(o, "role") : "", ""));
        });
    }

    // ---- Reads ----

    /** Start of the current resource-world (Myrk) cycle, epoch ms. */
    public static void fetchCycleStart(String endpointUrl, String token, Consumer<Long> cb) {
        get(endpointUrl, token, "/cycle", j -> j.getAsJsonObject().get("startMs").getAsLong(), cb, false, null);
    }

    public static void fetchShopOrders(String endpointUrl, String token, Consumer<ShopOrders> cb) {
        get(endpointUrl, token, "/shop/orders", j -> GSON.fromJson(j, ShopOrders.class), cb, false, null);
    }

    public static void fetchCustomWaypoints(String endpointUrl, String token, Consumer<List<Waypoint>> cb) {
        get(endpointUrl, token, "/waypoints", list(Waypoint.class), cb, false, null);
    }

    public static void fetchFriends(String endpointUrl, String token, Consumer<Friends> cb) {
        get(endpointUrl, token, "/friends", j -> GSON.fromJson(j, Friends.class), cb, false, null);
    }

    /** The direct messages this account sent or received, oldest first. */
    public static void fetchDms(String endpointUrl, String token, Consumer<List<Dm>> cb) {
        get(endpointUrl, token, "/dm", list(Dm.class), cb, false, null);
    }

    /** The approved image emotes. */
    public static void fetchImageEmotes(String endpointUrl, String token, Consumer<List<ImageEmote>> cb) {
        get(endpointUrl, token, "/emotes", list(ImageEmote.class), cb, false, null);
    }

    /** Image emotes awaiting approval (admins). */
    public static void fetchPendingImageEmotes(String endpointUrl, String token, Consumer<List<PendingImageEmote>> cb) {
        get(endpointUrl, token, "/emotes/pending", list(PendingImageEmote.class), cb, false, null);
    }

    /** Lines describing the Discord links and blocks (admins). */
    public static void fetchDiscordAdmin(String endpointUrl, String token, Consumer<List<String>> cb) {
        get(endpointUrl, token, "/discord/admin", list(String.class), cb, false, null);
    }

    public static void fetchBulletins(String endpointUrl, String token, Consumer<List<Bulletin>> cb) {
        get(endpointUrl, token, "/bulletins", list(Bulletin.class), cb, true, null);
    }

    public static void fetchCommunityData(String endpointUrl, String token, Consumer<CommunityData> cb) {
        get(endpointUrl, token, "/data", j -> GSON.fromJson(j, CommunityData.class), cb, true, null);
    }

    public static void fetchPlayerStats(String endpointUrl, String token, Consumer<List<PlayerStats>> cb) {
        get(endpointUrl, token, "/players", list(PlayerStats.class), cb, true, null);
    }

    /** Best goblin depths, deepest first; an empty list when it can't be had. */
    public static void fetchGoblinLeaderboard(String endpointUrl, String token, Consumer<List<GoblinScore>> cb) {
        get(endpointUrl, token, "/goblins", list(GoblinScore.class), cb, true, List.of());
    }

    public static void fetchVoiceChannels(String endpointUrl, String token, Consumer<List<VoiceChannel>> cb) {
        get(endpointUrl, token, "/voice/channels", list(VoiceChannel.class), cb, false, null);
    }

    /** The community's pooled roll ranges. */
    public static void fetchItemStats(String endpointUrl, String token, Consumer<List<ItemStatRange>> cb) {
        get(endpointUrl, token, "/items/stats", list(ItemStatRange.class), cb, false, null);
    }

    // ---- Actions ----

    public static void moderateImageEmote(String endpointUrl, String token, int id, String op, Consumer<Result> cb) {
        JsonObject b = new JsonObject();
        b.addProperty("id", id);
        b.addProperty("action", op);
        action(endpointUrl, token, "/emotes/moderate", b, cb);
    }

    /** Submits {@code path} (a link resolved on the map server) as {@code :name:}, for approval. */
    public static void submitImageEmote(String endpointUrl, String token, String username, String name,
                                        String path, Consumer<Result> cb) {
        JsonObject b = new JsonObject();
        b.addProperty("username", username);
        b.addProperty("name", name);
        b.addProperty("path", path);
        action(endpointUrl, token, "/emotes", b, cb);
    }

    public static void deleteImageEmote(String endpointUrl, String token, String username, String name,
                                        Consumer<Result> cb) {
        JsonObject b = new JsonObject();
        b.addProperty("username", username);
        b.addProperty("name", name);
        action(endpointUrl, token, "/emotes/delete", b, cb);
    }

    /** A direct message; {@code attachment} is an optional resolved media path (null for none). */
    public static void sendDm(String endpointUrl, String token, String from, String to, String message,
                              String attachment, Consumer<Result> cb) {
        JsonObject b = new JsonObject();
        b.addProperty("from", from);
        b.addProperty("to", to);
        b.addProperty("message", message);
        b.addProperty("attachment", attachment);
        action(endpointUrl, token, "/dm", b, cb);
    }

    /** Reserves one {@code item} (a rune key) at the rune shop of code {@code shop}. */
    public static void placeShopOrder(String endpointUrl, String token, String shop, String item, Consumer<Result> cb) {
        JsonObject b = new JsonObject();
        b.addProperty("shop", shop);
        b.addProperty("item", item);
        action(endpointUrl, token, "/shop/orders", b, cb);
    }

    /** Cancels this account's reserved order of {@code item} at the rune shop of code {@code shop}. */
    public static void cancelShopOrder(String endpointUrl, String token, String shop, String item, Consumer<Result> cb) {
        JsonObject b = new JsonObject();
        b.addProperty("shop", shop);
        b.addProperty("item", item);
        action(endpointUrl, token, "/shop/orders/cancel", b, cb);
    }

    /** Asks {@code to} to be friends. */
    public static void requestFriend(String endpointUrl, String token, String to, Consumer<Result> cb) {
        JsonObject b = new JsonObject();
        b.addProperty("to", to);
        action(endpointUrl, token, "/friends/request", b, cb);
    }

    /** Accepts the friend request {@code from} sent. */
    public static void acceptFriend(String endpointUrl, String token, String from, Consumer<Result> cb) {
        JsonObject b = new JsonObject();
        b.addProperty("from", from);
        action(endpointUrl, token, "/friends/accept", b, cb);
    }

    /** Links this account to the Discord account that was given {@code code} by {@code /link}. */
    public static void linkDiscord(String endpointUrl, String token, String code, Consumer<Result> cb) {
        JsonObject b = new JsonObject();
        b.addProperty("code", code);
        action(endpointUrl, token, "/discord/link", b, cb);
    }

    public static void unlinkDiscord(String endpointUrl, String token, Consumer<Result> cb) {
        action(endpointUrl, token, "/discord/unlink", new JsonObject(), cb);
    }

    public static void blockDiscord(String endpointUrl, String token, String target, Consumer<Result> cb) {
        JsonObject b = new JsonObject();
        b.addProperty("target", target);
        action(endpointUrl, token, "/discord/block", b, cb);
    }

    public static void unblockDiscord(String endpointUrl, String token, String target, Consumer<Result> cb) {
        JsonObject b = new JsonObject();
        b.addProperty("target", target);
        action(endpointUrl, token, "/discord/unblock", b, cb);
    }

    /** Posts to the bulletin board (admins); answers whether it was posted. */
    public static void submitBulletin(String endpointUrl, String token, String username, String message,
                                      Consumer<Boolean> cb) {
        JsonObject b = new JsonObject();
        b.addProperty("username", username);
        b.addProperty("message", message);
        action(endpointUrl, token, "/bulletins", b, r -> cb.accept(r.ok()));
    }

    /** Sends a suggestion or bug report ({@code kind}) in-game. */
    public static void submitFeedback(String endpointUrl, String token, String username, String kind, String message,
                                      Consumer<Result> cb) {
        JsonObject b = new JsonObject();
        b.addProperty("username", username);
        b.addProperty("kind", kind);
        b.addProperty("message", message);
        action(endpointUrl, token, "/feedback", b, cb);
    }

    public static void deleteBulletin(String endpointUrl, String token, int id, Consumer<Boolean> cb) {
        JsonObject b = new JsonObject();
        b.addProperty("id", id);
        action(endpointUrl, token, "/bulletins/delete", b, r -> cb.accept(r.ok()));
    }

    /** Creates a voice channel; answers its id, or null when it was not created. */
    public static void createVoiceChannel(String endpointUrl, String token, String username, String name,
                                          String visibility, Consumer<String> cb) {
        JsonObject b = new JsonObject();
        b.addProperty("username", username);
        b.addProperty("name", name);
        b.addProperty("visibility", visibility);
        post(endpointUrl, token, "/voice/channels", b, r -> {
            String id = null;
            if (r.ok && r.json.isJsonObject()) id = str(r.json.getAsJsonObject(), "id");
            cb.accept(id);
        });
    }

    public static void joinVoiceChannel(String endpointUrl, String token, String username, String channelId,
                                        Consumer<Result> cb) {
        JsonObject b = new JsonObject();
        b.addProperty("username", username);
        b.addProperty("id", channelId);
        action(endpointUrl, token, "/voice/join", b, cb);
    }

    public static void leaveVoiceChannel(String endpointUrl, String token, String username, String channelId,
                                         Consumer<Result> cb) {
        JsonObject b = new JsonObject();
        b.addProperty("username", username);
        b.addProperty("id", channelId);
        action(endpointUrl, token, "/voice/leave", b, cb);
    }

    // ---- Uploads (no answer needed) ----

    public static void submitGoblinScore(String endpointUrl, String token, String username, int deepestLayer,
                                         String lifetimePlunder) {
        JsonObject b = new JsonObject();
        b.addProperty("username", username);
        b.addProperty("layer", deepestLayer);
        b.addProperty("plunder", lifetimePlunder);
        post(endpointUrl, token, "/goblins/score", b, r -> {});
    }

    /** The save's export code and progress, for the server's anti-cheat check. */
    public static void submitGoblinState(String endpointUrl, String token, String username, String exportCode,
                                         int deepestLayer, String lifetimePlunder, boolean cheated) {
        JsonObject b = new JsonObject();
        b.addProperty("username", username);
        b.addProperty("code", exportCode);
        b.addProperty("layer", deepestLayer);
        b.addProperty("plunder", lifetimePlunder);
        b.addProperty("cheated", cheated);
        post(endpointUrl, token, "/goblins/state", b, r -> {});
    }

    /** This player's class level, coins and skill levels for the community leaderboards. */
    public static void submitPlayerStats(String endpointUrl, String token, String username, int classLevel, long coins,
                                         List<SkillLevel> skills) {
        JsonObject b = new JsonObject();
        b.addProperty("username", username);
        b.addProperty("classLevel", classLevel);
        b.addProperty("coins", coins);
        b.add("skills", GSON.toJsonTree(skills));
        post(endpointUrl, token, "/players/stats", b, r -> {});
    }

    /** This player's fishing totals for the community fishing leaderboard. */
    public static void submitFishingStats(String endpointUrl, String token, String username, int totalCatches,
                                          double biggestCm, int discoveries) {
        JsonObject b = new JsonObject();
        b.addProperty("username", username);
        b.addProperty("totalCatches", totalCatches);
        b.addProperty("biggestCm", biggestCm);
        b.addProperty("discoveries", discoveries);
        post(endpointUrl, token, "/fishing", b, r -> {});
    }

    /** Uploads one looted chest for the community loot tables. */
    public static void submitLootRecord(String endpointUrl, String token, String username, LootRecord record) {
        JsonObject b = new JsonObject();
        b.addProperty("username", username);
        b.add("record", GSON.toJsonTree(record));
        post(endpointUrl, token, "/loot", b, r -> {});
    }

    /** Adds locally seen roll ranges to the community pool. */
    public static void submitItemStats(String endpointUrl, String token, String username, List<ItemStatRange> ranges) {
        if (ranges == null || ranges.isEmpty()) return;
        JsonObject b = new JsonObject();
        b.addProperty("username", username);
        b.add("ranges", GSON.toJsonTree(ranges));
        post(endpointUrl, token, "/items/stats", b, r -> {});
    }

    /** A supply drop as the community shares it: where and when it landed, and who claimed it. */
    public record SupplyDropReport(int x, int y, int z, long landedMs, boolean collected, String collectedBy, long collectedMs) {}

    /** The supply drops players have shared. */
    public static void fetchSupplyDrops(String endpointUrl, String token, Consumer<List<SupplyDropReport>> cb) {
        get(endpointUrl, token, "/supply", list(SupplyDropReport.class), cb, false, null);
    }

    /** Shares a landing, or its claim when {@code drop.collected()}. */
    public static void reportSupplyDrop(String endpointUrl, String token, SupplyDropReport drop) {
        post(endpointUrl, token, "/supply", GSON.toJsonTree(drop).getAsJsonObject(), r -> {});
    }

    // ---- Transport ----

    /** One answer: ok with its JSON, or the failure's message ("" when none was given). */
    private record Reply(boolean ok, JsonElement json, String message) {}

    private static <T> Function<JsonElement, List<T>> list(Class<T> type) {
        Type t = TypeToken.getParameterized(List.class, type).getType();
        return j -> GSON.fromJson(j, t);
    }

    /** A read: {@code cb} gets the parsed result; on failure {@code fallback} if
     *  {@code callOnFailure}, else no call. */
    private static <T> void get(String endpointUrl, String token, String path, Function<JsonElement, T> parse,
                                Consumer<T> cb, boolean callOnFailure, T fallback) {
        send(endpointUrl, token, path, null, r -> {
            T value = null;
            if (r.ok) {
                try { value = parse.apply(r.json); } catch (RuntimeException ignored) { value = null; }
            }
            if (value != null) cb.accept(value);
            else if (callOnFailure) cb.accept(fallback);
        });
    }

    private static void action(String endpointUrl, String token, String path, JsonObject body, Consumer<Result> cb) {
        post(endpointUrl, token, path, body, r -> cb.accept(new Result(r.ok, r.ok ? "" : r.message)));
    }

    private static void post(String endpointUrl, String token, String path, JsonObject body, Consumer<Reply> cb) {
        send(endpointUrl, token, path, body, cb);
    }

    /** GET when {@code body} is null, else POST it. {@code cb} always runs once. */
    private static void send(String endpointUrl, String token, String path, JsonObject body, Consumer<Reply> cb) {
        HttpRequest req;
        try {
            if (!NetGuard.online()) { cb.accept(new Reply(false, null, "")); return; }
            String base = endpointUrl == null ? "" : endpointUrl.trim().replaceAll("/+$", "");
            if (base.isEmpty()) { cb.accept(new Reply(false, null, "")); return; }
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                    .header("User-Agent", "BlockgamePlus")
                    .header("X-Bgplus-Token", token == null ? "" : token.trim())
                    .timeout(Duration.ofSeconds(20));
            if (body == null) b.GET();
            else b.header("Content-Type", "application/json")
                  .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
            req = b.build();
        } catch (RuntimeException e) {
            // A malformed endpoint URL fails like an unreachable server.
            cb.accept(new Reply(false, null, ""));
            return;
        }
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            Reply r;
            if (err != null || resp == null) r = new Reply(false, null, "");
            else r = parse(resp.statusCode(), resp.body());
            cb.accept(r);
        });
    }

    private static Reply parse(int status, String body) {
        JsonElement json = null;
        try { json = JsonParser.parseString(body == null ? "" : body); } catch (RuntimeException ignored) {}
        if (status / 100 == 2) {
            if (json == null || json.isJsonNull()) return new Reply(false, null, "");
            return new Reply(true, json, "");
        }
        String msg = "";
        if (json != null && json.isJsonObject()) {
            String e = str(json.getAsJsonObject(), "error");
            if (e != null) msg = e;
        }
        return new Reply(false, json, msg);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
