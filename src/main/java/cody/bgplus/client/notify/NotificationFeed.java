package cody.bgplus.client.notify;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * The "What's New" feed: the mod's own version, and the notes the community server publishes at
 * {@code <communityEndpointUrl>/notifications} as
 * {@code {"latestVersion": "...", "notes": [{"version", "title", "text"}, ...]}} (newest first).
 *
 * <p>Fetched on every server join; a note the player has not seen yet
 * ({@link ModConfig#lastSeenNotificationVersion}) is announced once in chat while
 * {@link ModConfig#notificationsEnabled} is on.
 */
@Environment(EnvType.CLIENT)
public final class NotificationFeed {
    private NotificationFeed() {}

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    private static String current;
    /** Latest released version the server named, "" until fetched. */
    private static volatile String latest = "";
    /** Version and title of the newest note, "" until fetched. */
    private static volatile String newestNote = "";
    private static volatile String newestTitle = "";
    /** The note version already announced in chat this session. */
    private static volatile String announced = "";

    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (ServerGuard.isAllowed()) refresh();
        });
    }

    /** The running mod's version, from its {@code fabric.mod.json}. */
    public static synchronized String currentVersion() {
        if (current == null) {
            current = "unknown";
            try (InputStream in = NotificationFeed.class.getResourceAsStream("/fabric.mod.json")) {
                if (in != null) {
                    JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (o.has("version")) current = o.get("version").getAsString();
                }
            } catch (Exception ignored) {}
        }
        return current;
    }

    /** The newest released version, or the running one until the feed has been read. */
    public static String latestVersion() {
        return latest.isBlank() ? currentVersion() : latest;
    }

    public static boolean updateAvailable() {
        return compare(latestVersion(), currentVersion()) > 0;
    }

    /** True while the newest note is one the player has not read. */
    public static boolean hasUnseen() {
        return !newestNote.isBlank() && !newestNote.equals(ModConfig.get().lastSeenNotificationVersion);
    }

    /** Reads the feed in the background and announces an unseen note. */
    private static void refresh() {
        ModConfig c = ModConfig.get();
        if (!NetGuard.online() || c.communityEndpointUrl == null || c.communityEndpointUrl.isBlank()) return;
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(c.communityEndpointUrl.trim().replaceAll("/+$", "") + "/notifications"))
                    .header("User-Agent", "BlockgamePlus")
                    .header("X-Bgplus-Token", c.communityToken == null ? "" : c.communityToken.trim())
                    .timeout(Duration.ofSeconds(20)).GET().build();
            HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(resp -> {
                if (resp.statusCode() != 200) return;
                try { apply(JsonParser.parseString(resp.body()).getAsJsonObject()); } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    private static void apply(JsonObject o) {
        if (o.has("latestVersion")) latest = o.get("latestVersion").getAsString();
        if (o.has("notes") && o.get("notes").isJsonArray() && !o.getAsJsonArray("notes").isEmpty()) {
            JsonElement n = o.getAsJsonArray("notes").get(0);
            JsonObject note = n.getAsJsonObject();
            newestNote = note.has("version") ? note.get("version").getAsString() : "";
            newestTitle = note.has("title") ? note.get("title").getAsString() : "";
        }
        if (ModConfig.get().notificationsEnabled && hasUnseen() && !newestNote.equals(announced)) {
            announced = newestNote;
            String title = newestTitle;
            class_310 mc = class_310.method_1551();
            mc.execute(() -> {
                if (mc.field_1724 != null)
                    mc.field_1724.method_7353(class_2561.method_43470(
                            "§b[Blockgame+] §fWhat's new: §e" + title + " §7(/bgplus news)"), false);
            });
        }
    }

    /** Compares dotted numeric versions ("1.10.0" > "1.9.2"); a non-number part counts as 0. */
    private static int compare(String a, String b) {
        String[] x = a.split("[.+-]"), y = b.split("[.+-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }
}
