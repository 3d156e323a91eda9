package cody.bgplus.client.community;

import cody.bgplus.client.NetGuard;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Resolves a gif/image link on the map server ({@code POST <base>/gif/resolve {"url"}} →
 * {@code {"path","w","h"}}, token in {@code X-Bgplus-Token}), off the client thread. Also keeps
 * the gifs shown in chat by id, so one can be saved later.
 */
@Environment(EnvType.CLIENT)
public final class GifResolveClient {
    private GifResolveClient() {}

    /** A resolved gif: its media path on the map server and its size. */
    @Environment(EnvType.CLIENT)
    public record Res(String path, int w, int h) {}

    /** A gif shown in chat: the link it came from and what it resolved to. */
    @Environment(EnvType.CLIENT)
    public static final class Entry {
        public final String src;
        public final Res result;
        Entry(String src, Res result) { this.src = src; this.result = result; }
    }

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    private static final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger(1);

    /** Resolve {@code url}; {@code cb} gets the result, or null on any failure (on a background thread). */
    public static void resolveAsync(String base, String token, String url, Consumer<Res> cb) {
        if (base == null || base.isBlank() || token == null || token.isBlank() || url == null || !NetGuard.online()) {
            cb.accept(null);
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("url", url);
        HttpRequest req = HttpRequest.newBuilder(URI.create(base.trim() + "/gif/resolve"))
                .header("User-Agent", "BlockgamePlus")
                .header("X-Bgplus-Token", token)
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(20))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).handle((resp, err) -> {
            Res r = null;
            try {
                if (err == null && resp.statusCode() == 200) {
                    JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
                    if (o.has("path") && !o.get("path").getAsString().isBlank())
                        r = new Res(o.get("path").getAsString(), o.get("w").getAsInt(), o.get("h").getAsInt());
                }
            } catch (Exception ignored) {}
            cb.accept(r);
            return null;
        });
    }

    /** Keep a gif shown in chat; returns its id. */
    public static String register(String src, Res result) {
        String id = Integer.toString(nextId.getAndIncrement());
        entries.put(id, new Entry(src, result));
        return id;
    }

    /** A gif shown in chat by id, or null. */
    public static Entry entry(String id) {
        return id == null ? null : entries.get(id);
    }
}
