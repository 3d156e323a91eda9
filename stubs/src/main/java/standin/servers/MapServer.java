// Stand-in for the maker's map server: emote conversion and gif link resolving, in memory.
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
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The map server's calls, gated on a community token in {@code X-Bgplus-Token} (403 otherwise):
 * <ul>
 *   <li>{@code POST /emote/convert}: body an Emotecraft emote ({@code {"name", "emote": {"moves":
 *       [{"tick", "<part>": {"<axis>": value}}]}}}) or an emote already in the mod's form
 *       ({@code clip.keyframes}); answers the mod's emote form {@code {"id", "name", "clip":
 *       {"duration", "loop", "keyframes": [{"time", "pose": {"bodyYaw", "joints"}, "easing"}]}}},
 *       or {@code {"error"}} with 422;</li>
 *   <li>{@code POST /gif/resolve {"url"}}: files the link and answers {@code {"path", "w", "h"}};
 *       {@code GET <path>} serves the image (the stand-in fetches nothing from outside, so every
 *       resolved link is the same 1x1 gif).</li>
 *   <li>{@code GET /help/topics}: the guide topics in {@link #helpTopics} (open to all).</li>
 * </ul>
 */
public final class MapServer {
    private static final Gson GSON = new Gson();
    /** A 1x1 transparent gif. */
    private static final byte[] PIXEL = java.util.Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");
    private final CommunityServer community;
    private final Map<String, String> resolved = new ConcurrentHashMap<>();
    /** Guide topics the help server hands out ({@code GET /help/topics}, no token needed). */
    public final JsonArray helpTopics = new JsonArray();

    public MapServer(CommunityServer community) { this.community = community; }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (ex.getRequestMethod().equals("GET") && path.startsWith("/media/") && resolved.containsKey(path)) {
            send(ex, 200, "image/gif", PIXEL);
            return;
        }
        if (ex.getRequestMethod().equals("GET") && path.equals("/help/topics")) {
            synchronized (helpTopics) { json(ex, 200, helpTopics); }
            return;
        }
        if (community.account(ex.getRequestHeaders().getFirst("X-Bgplus-Token")) == null) {
            json(ex, 403, error("token not accepted"));
            return;
        }
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject in;
        try { in = JsonParser.parseString(raw).getAsJsonObject(); }
        catch (RuntimeException e) { json(ex, 400, error("body is not a JSON object")); return; }
        if (ex.getRequestMethod().equals("POST") && path.equals("/emote/convert")) {
            JsonObject out = convert(in);
            if (out == null) json(ex, 422, error("not an Emotecraft emote (no moves)"));
            else json(ex, 200, out);
        } else if (ex.getRequestMethod().equals("POST") && path.equals("/gif/resolve")) {
            String url = in.has("url") ? in.get("url").getAsString() : "";
            if (url.isBlank()) { json(ex, 400, error("no url")); return; }
            String p = "/media/" + Integer.toHexString(url.hashCode() & 0x7fffffff) + ".gif";
            resolved.put(p, url);
            JsonObject o = new JsonObject();
            o.addProperty("path", p); o.addProperty("w", 1); o.addProperty("h", 1);
            json(ex, 200, o);
        } else {
            json(ex, 404, error("unknown call"));
        }
    }

    /** Emotecraft part names to the mod's joints; "bend" on a limb turns its forearm or shin. */
    private static final Map<String, String[]> PARTS = Map.of(
            "head", new String[]{"head", "head"}, "torso", new String[]{"body", "body"}, "body", new String[]{"body", "body"},
            "rightArm", new String[]{"rightArm", "rightForearm"}, "leftArm", new String[]{"leftArm", "leftForearm"},
            "rightLeg", new String[]{"rightLeg", "rightShin"}, "leftLeg", new String[]{"leftLeg", "leftShin"});

    /**
     * Emotecraft moves to the mod's emote form ({@code clip: {duration, loop, keyframes: [{time,
     * pose: {bodyYaw, joints: {joint: [x, y, z]}}, easing}]}}), one key per tick that moves
     * something, each carrying the earlier ticks' values forward; null when there is nothing to
     * convert. An emote already in the mod's form is answered as it is.
     */
    static JsonObject convert(JsonObject in) {
        if (in.has("clip") && in.getAsJsonObject("clip").has("keyframes")
                && !in.getAsJsonObject("clip").getAsJsonArray("keyframes").isEmpty()) return in;
        if (!in.has("emote") || !in.getAsJsonObject("emote").has("moves")) return null;
        JsonObject emote = in.getAsJsonObject("emote");
        TreeMap<Integer, java.util.List<JsonObject>> byTick = new TreeMap<>();
        for (JsonElement e : emote.getAsJsonArray("moves")) {
            JsonObject m = e.getAsJsonObject();
            byTick.computeIfAbsent(m.has("tick") ? m.get("tick").getAsInt() : 0, t -> new java.util.ArrayList<>()).add(m);
        }
        Map<String, double[]> joints = new TreeMap<>();
        JsonArray keys = new JsonArray();
        for (var tick : byTick.entrySet()) {
            boolean moved = false;
            for (JsonObject m : tick.getValue()) {
                for (var part : m.entrySet()) {
                    String[] j = PARTS.get(part.getKey());
                    if (j == null || !part.getValue().isJsonObject()) continue;
                    for (var axis : part.getValue().getAsJsonObject().entrySet()) {
                        if (!axis.getValue().isJsonPrimitive() || !axis.getValue().getAsJsonPrimitive().isNumber()) continue;
                        double v = axis.getValue().getAsDouble();
                        switch (axis.getKey()) {
                            case "pitch" -> joints.computeIfAbsent(j[0], k -> new double[3])[0] = v;
                            case "yaw" -> joints.computeIfAbsent(j[0], k -> new double[3])[1] = v;
                            case "roll" -> joints.computeIfAbsent(j[0], k -> new double[3])[2] = v;
                            case "bend" -> joints.computeIfAbsent(j[1], k -> new double[3])[0] = v;
                            default -> { continue; }
                        }
                        moved = true;
                    }
                }
            }
            if (!moved) continue;
            JsonObject pose = new JsonObject();
            pose.addProperty("bodyYaw", 0);
            JsonObject js = new JsonObject();
            joints.forEach((k, v) -> { JsonArray a = new JsonArray(); for (double d : v) a.add(d); js.add(k, a); });
            pose.add("joints", js);
            JsonObject k = new JsonObject();
            k.addProperty("time", tick.getKey() / 20.0);
            k.add("pose", pose);
            k.addProperty("easing", "LINEAR");
            keys.add(k);
        }
        if (keys.isEmpty()) return null;
        int end = emote.has("endTick") ? emote.get("endTick").getAsInt() : byTick.lastKey();
        JsonObject clip = new JsonObject();
        clip.addProperty("duration", end / 20.0);
        clip.addProperty("loop", emote.has("isLoop") && emote.get("isLoop").getAsString().equals("true"));
        clip.add("keyframes", keys);
        JsonObject out = new JsonObject();
        out.addProperty("id", "");
        out.addProperty("name", in.has("name") ? in.get("name").getAsString() : "");
        out.add("clip", clip);
        return out;
    }

    private static JsonObject error(String msg) { JsonObject o = new JsonObject(); o.addProperty("error", msg); return o; }

    private static void json(HttpExchange ex, int status, JsonElement o) throws IOException {
        send(ex, status, "application/json", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
