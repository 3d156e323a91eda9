/*
 * A screen that requests the notes asynchronously when first initialised, parses the reply on the
 * HTTP client's thread, then passes the list (or null on any failure) to the client thread, where
 * show updates the screen and the config. Each frame draws the status line and every note's title
 * and wrapped text, shifted up by the scroll offset. Closing returns to the screen it was opened
 * from.
 */
package cody.bgplus.client.notify;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * "What's New": the notes the community server publishes at {@code <communityEndpointUrl>/notifications}
 * ({@code {"latestVersion", "notes": [{"version", "title", "text"}]}}, newest first), read when the
 * screen opens. Once they are shown, the newest note counts as read
 * ({@link ModConfig#lastSeenNotificationVersion}).
 */
@Environment(EnvType.CLIENT)
public class NewsScreen extends class_437 {
    /** One note as shown. */
    public record Note(String version, String title, String text) {}

    /**
     * One client shared by every instance: 8 s to connect, while each request has its own 20 s
     * overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    private final class_437 parent;
    /**
     * Null until show receives a list; render copies it to a local once per frame.
     */
    private volatile List<Note> notes = null;
    /**
     * The initial "Loading…" also marks "no fetch result yet"; any other value stops init from
     * fetching again.
     */
    private volatile String status = "Loading…";
    /**
     * Pixels scrolled, kept at zero or above by the scroll handler.
     */
    private int scroll = 0;

    public NewsScreen() { this(null); }
    public NewsScreen(class_437 parent) {
        super(class_2561.method_43470("What's New"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Init can run more than once for the same screen; this guard limits fetching to while
        // nothing has been shown.
        if (notes == null && "Loading…".equals(status)) fetch();
    }

    private void fetch() {
        ModConfig c = ModConfig.get();
        // Offline or with no endpoint, only the status changes and no request is made.
        if (!NetGuard.online() || c.communityEndpointUrl == null || c.communityEndpointUrl.isBlank()) {
            status = "News is unavailable offline.";
            return;
        }
        try {
            // Trailing slashes are trimmed first, so an endpoint ending "/api//" becomes
            // ".../api/notifications".
            HttpRequest req = HttpRequest.newBuilder(URI.create(c.communityEndpointUrl.trim().replaceAll("/+$", "") + "/notifications"))
                    .header("User-Agent", "BlockgamePlus")
                    .header("X-Bgplus-Token", c.communityToken == null ? "" : c.communityToken.trim())
                    .timeout(Duration.ofSeconds(20)).GET().build();
            // An error, a non-200 reply or a parse failure all leave list null, which show turns
            // into the failure message.
            HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
                List<Note> list = null;
                if (err == null && resp.statusCode() == 200) {
                    try { list = parse(JsonParser.parseString(resp.body()).getAsJsonObject()); } catch (Exception ignored) {}
                }
                List<Note> got = list;
                // show writes fields and saves the config, so it is handed to the client thread
                // rather than run here.
                class_310.method_1551().execute(() -> show(got));
            });
        } catch (Exception e) {
            // Reached when building the request throws, e.g. URI.create on a malformed endpoint.
            status = "Couldn't read the news.";
        }
    }

    /**
     * Missing or non-array "notes" gives an empty list; a non-object element throws, which the
     * caller's catch turns into a failed read.
     */
    static List<Note> parse(JsonObject o) {
        List<Note> out = new ArrayList<>();
        if (o.has("notes") && o.get("notes").isJsonArray()) for (JsonElement e : o.getAsJsonArray("notes")) {
            JsonObject n = e.getAsJsonObject();
            out.add(new Note(str(n, "version"), str(n, "title"), str(n, "text")));
        }
        return out;
    }

    private static String str(JsonObject o, String k) {
        // A missing key or JSON null gives "", so records never hold null strings.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /** Shows the notes (null: the read failed) and marks the newest one read. */
    void show(List<Note> list) {
        if (list == null) { status = "Couldn't read the news."; return; }
        notes = list;
        status = list.isEmpty() ? "No news yet." : "";
        // Only the first (newest) note is compared; a blank version never marks anything read.
        if (!list.isEmpty() && !list.get(0).version().isBlank()) {
            ModConfig c = ModConfig.get();
            // Saving only on change keeps a reopened screen from rewriting the config each time.
            if (!list.get(0).version().equals(c.lastSeenNotificationVersion)) {
                c.lastSeenNotificationVersion = list.get(0).version();
                AutoConfig.getConfigHolder(ModConfig.class).save();
            }
        }
    }

    /** The backdrop is drawn first by render below, so the base render draws none over the content. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {}

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // Draws the backdrop here because the method_25420 override is empty.
        super.method_25420(g, mx, my, delta);
        // Content is at most 420 px wide with 16 px margins: a 300 px screen gives w = 268, x =
        // 16.
        int w = Math.min(420, field_22789 - 32), x = (field_22789 - w) / 2;
        g.method_51433(field_22793, "§l● What's New", x, 12, 0xFFFFD479, true);
        g.method_51433(field_22793, "§8Esc to close", x + w - field_22793.method_1727("Esc to close"), 12, 0xFF808080, false);
        // The status line and the first note share this start; the status is blank whenever notes
        // are drawn, except when the list is empty.
        int y = 32 - scroll;
        if (!status.isEmpty()) g.method_51433(field_22793, "§7" + status, x, y, 0xFFAAAAAA, false);
        List<Note> list = notes;
        if (list != null) for (Note n : list) {
            g.method_51433(field_22793, "§e" + n.title() + (n.version().isBlank() ? "" : " §8v" + n.version()), x, y, 0xFFFFFFFF, true);
            // Title line plus 3 px, each wrapped text line plus 1 px, and 8 px between notes.
            y += field_22793.field_2000 + 3;
            for (class_5481 line : field_22793.method_1728(class_2561.method_43470(n.text()), w)) {
                g.method_51430(field_22793, line, x, y, 0xFFD8D8D8, false);
                y += field_22793.field_2000 + 1;
            }
            y += 8;
        }
        // Runs last so the base render's widgets draw over the content.
        super.method_25394(g, mx, my, delta);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // Each wheel step moves 20 px whatever its size; scrolling up lowers the offset, e.g.
        // scroll 10 with dy = 1 gives max(0, -10) = 0.
        scroll = Math.max(0, scroll - (int) Math.signum(dy) * 20);
        return true;
    }

    /**
     * The no-argument constructor leaves parent null.
     */
    @Override
    public void method_25419() { field_22787.method_1507(parent); }

    @Override
    public boolean method_25421() { return false; }
}
