package cody.bgplus.client.help;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

/**
 * Keeps the guide current from the help server ({@link ModConfig#helpServerEnabled}): on the first
 * join of a session to an allowed server, {@code GET <mapServerUrl>/help/topics} answers a list of
 * {@link HelpEntry} that is laid over the shipped topics by id.
 */
@Environment(EnvType.CLIENT)
public final class HelpSync {
    private HelpSync() {}

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    private static volatile boolean synced;

    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> {
            if (!synced && ServerGuard.isAllowed()) sync();
        });
    }

    /** Fetches the server's topics in the background; the result is merged when it arrives. */
    static java.util.concurrent.CompletableFuture<Boolean> sync() {
        ModConfig c = ModConfig.get();
        if (!c.helpServerEnabled || !NetGuard.online() || c.mapServerUrl == null || c.mapServerUrl.isBlank())
            return java.util.concurrent.CompletableFuture.completedFuture(false);
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(c.mapServerUrl.trim().replaceAll("/+$", "") + "/help/topics"))
                    .header("User-Agent", "BlockgamePlus").timeout(Duration.ofSeconds(20)).GET().build();
            return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(resp -> {
                if (resp.statusCode() != 200) return false;
                List<HelpEntry> list = new Gson().fromJson(resp.body(), new TypeToken<List<HelpEntry>>() {}.getType());
                HelpContent.merge(list);
                synced = true;
                return true;
            }).exceptionally(e -> false);
        } catch (Exception e) {
            return java.util.concurrent.CompletableFuture.completedFuture(false);
        }
    }
}
