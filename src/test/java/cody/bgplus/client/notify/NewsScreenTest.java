/*
 * Checks NewsScreen against a community server started for each test. A note published through the
 * server's /notifications endpoint must be drawn once the screen has loaded, and its version is
 * then recorded as last seen. An unreachable endpoint must draw an error line and leave that
 * version untouched. ModConfig is shared, so the endpoint and last-seen values are saved before
 * each test and written back after it.
 */
package cody.bgplus.client.notify;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.servers.StandInServers;

/** "What's New" read from the stand-in community server. */
class NewsScreenTest {
    private static final class_310 mc = class_310.method_1551();
    private StandInServers servers;
    private String endpoint, seen;

    @BeforeAll
    static void env() { TestEnv.init(); }

    @BeforeEach
    void start() throws Exception {
        servers = new StandInServers(0, 0);
        ModConfig c = ModConfig.get();
        endpoint = c.communityEndpointUrl; seen = c.lastSeenNotificationVersion;
        c.communityEndpointUrl = servers.communityUrl();
        // An empty last-seen version, so the published note is the newest one not yet read.
        c.lastSeenNotificationVersion = "";
    }

    @AfterEach
    void stop() {
        ModConfig c = ModConfig.get();
        c.communityEndpointUrl = endpoint; c.lastSeenNotificationVersion = seen;
        mc.method_1507(null);
        servers.close();
    }

    /**
     * Registers "Ann" to get a token, waiting up to 5 s, then posts the note with that token in
     * X-Bgplus-Token and requires a 200. The JSON is joined by hand, so the arguments must not
     * contain quotes or backslashes.
     */
    private void publish(String version, String title, String text) throws Exception {
        CompletableFuture<CommunityClient.RegisterResult> r = new CompletableFuture<>();
        CommunityClient.register(servers.communityUrl(), "Ann", r::complete);
        String token = r.get(5, TimeUnit.SECONDS).token();
        String body = "{\"version\":\"" + version + "\",\"title\":\"" + title + "\",\"text\":\"" + text + "\"}";
        HttpResponse<String> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(servers.communityUrl() + "/notifications"))
                .header("X-Bgplus-Token", token).POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, resp.statusCode(), resp.body());
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s). Each pass runs queued tasks so the async
     * reply can reach the screen, then renders. It returns the first drawing without a "Loading"
     * string.
     */
    private static java.util.List<String> drawWhenLoaded() throws Exception {
        for (int i = 0; i < 100; i++) {
            mc.runTasks();
            class_332 g = new class_332(480, 270);
            mc.field_1755.method_25394(g, 0, 0, 0f);
            if (g.drawnText.stream().noneMatch(t -> t.contains("Loading"))) return g.drawnText;
            Thread.sleep(50);
        }
        throw new AssertionError("news never loaded");
    }

    @Test
    void theNewsIsShownAndTheNewestNoteCountsAsRead() throws Exception {
        publish("1.2.0", "Maps", "The minimap shows waypoints.");
        mc.method_1507(new NewsScreen());
        var text = drawWhenLoaded();
        assertTrue(text.contains("§eMaps §8v1.2.0"), text.toString());
        assertTrue(text.contains("The minimap shows waypoints."));
        // Showing the loaded news counts as reading it, so its version is stored.
        assertEquals("1.2.0", ModConfig.get().lastSeenNotificationVersion);
    }

    @Test
    void anUnreachableServerSaysSo() throws Exception {
        // Only the path changes, so the host still answers but the news request fails.
        ModConfig.get().communityEndpointUrl = servers.communityUrl().replace("/community", "/nowhere");
        mc.method_1507(new NewsScreen());
        assertTrue(drawWhenLoaded().contains("§7Couldn't read the news."));
        // A failed read leaves the last-seen version empty.
        assertEquals("", ModConfig.get().lastSeenNotificationVersion);
    }
}
