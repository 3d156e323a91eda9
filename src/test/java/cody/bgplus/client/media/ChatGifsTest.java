/*
 * Exercises gif and image-emote features against servers started for each test. GifResolveClient
 * turns a gif link into a server path, GifLibrary saves it under a name, GifRelayClient sends it
 * over the relay to a second peer, and CommunityClient submits, approves and fetches image emotes
 * that EmoteScreen then says in chat. setUp saves the relay URL, token and username from ModConfig
 * and gives the client a new player. tearDown restores those values, closes the servers and clears
 * the screen and player. The clients answer through callbacks, which register and await turn into
 * blocking calls with timeouts.
 */
package cody.bgplus.client.media;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.community.GifRelayClient;
import cody.bgplus.client.community.GifResolveClient;
import cody.bgplus.client.community.RelayPeer;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.EmoteScreen;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.servers.StandInServers;

/** Gifs resolved, saved and played over the relay; image emotes fetched and used in chat. */
class ChatGifsTest {
    private final class_310 mc = class_310.method_1551();
    private ModConfig cfg;
    private StandInServers servers;
    /**
     * Config values saved in setUp and restored in tearDown.
     */
    private String relay0, token0, user0;

    @BeforeEach
    void setUp() throws Exception {
        TestEnv.init();
        cfg = ModConfig.get();
        relay0 = cfg.partyRelayUrl; token0 = cfg.communityToken; user0 = cfg.communityUsername;
        servers = new StandInServers(0, 0);
        mc.field_1724 = new class_746();
    }

    @AfterEach
    void tearDown() {
        cfg.partyRelayUrl = relay0; cfg.communityToken = token0; cfg.communityUsername = user0;
        mc.method_1507(null);
        mc.field_1724 = null;
        servers.close();
    }

    /**
     * Registers a user on the community server and returns its token, waiting at most 5 seconds
     * for the callback.
     */
    private String register(String name) throws Exception {
        CompletableFuture<CommunityClient.RegisterResult> f = new CompletableFuture<>();
        CommunityClient.register(servers.communityUrl(), name, f::complete);
        return f.get(5, TimeUnit.SECONDS).token();
    }

    /**
     * Hands f::complete to a callback-style call and blocks for up to 10 seconds, so a callback
     * that never fires fails the test with a TimeoutException.
     */
    private static <T> T await(java.util.function.Consumer<java.util.function.Consumer<T>> call) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        call.accept(f::complete);
        return f.get(10, TimeUnit.SECONDS);
    }

    @Test
    void aGifLinkIsResolvedSavedAndPlayedToOthers() throws Exception {
        // Token and username are set before the relay URL, so the relay connection has an identity
        // to send with.
        cfg.communityToken = register("Alice");
        cfg.communityUsername = "Alice";
        cfg.partyRelayUrl = servers.relayUrl();
        String link = "https://tenor.com/view/cat-dance-gif-12345";
        GifResolveClient.Res res = await(cb -> GifResolveClient.resolveAsync(servers.mapUrl(), cfg.communityToken, link, cb));
        assertNotNull(res);
        // Saved with its name, source link, resolved path and size.
        GifLibrary.put("catdance", link, res.path(), res.w(), res.h());
        // Looked up as "CatDance" but saved as "catdance", so lookups ignore case.
        GifLibrary.Saved saved = GifLibrary.get("CatDance");
        assertEquals(res.path(), saved.path());
        assertTrue(GifLibrary.names().contains("catdance"));

        // A second registered user listens on the bgplus-gifs channel and is closed by
        // try-with-resources.
        try (RelayPeer bob = new RelayPeer(servers.relayUrl(), register("Bob"), "bgplus-gifs")) {
            boolean sent = false;
            // sendGif is retried every 50 ms for up to 100 tries, about five seconds, until it
            // returns true.
            for (int i = 0; i < 100 && !sent; i++) { sent = GifRelayClient.sendGif(saved.path(), saved.w(), saved.h(), "catdance"); if (!sent) Thread.sleep(50); }
            assertTrue(sent);
            // Waits for the next message of type "gif" and checks its path and sender.
            JsonObject gif = bob.next("gif");
            assertEquals(res.path(), gif.get("path").getAsString());
            assertEquals("Alice", gif.get("username").getAsString());
        }
        // remove is true only while the name exists, so a second removal returns false.
        assertTrue(GifLibrary.remove("catdance"));
        assertFalse(GifLibrary.remove("catdance"));
    }

    @Test
    void anUnreadableGifsFileIsKeptAsABakAndSavingGoesOn() throws Exception {
        Path file = TestEnv.init().resolve("bgplus/gifs.json");
        // GifLibrary caches the parsed file in its static field saved. Setting that field to null
        // by reflection makes the next call read the file again, here the unreadable one.
        Field cache = GifLibrary.class.getDeclaredField("saved");
        cache.setAccessible(true);
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{not json");
        cache.set(null, null);                              // read the file afresh
        try {
            GifLibrary.put("wave", "https://tenor.com/view/wave-gif-1", "/media/wave.gif", 64, 64);
            // TestEnv.takeBackup returns the contents of the .bak file made from the unreadable
            // one.
            assertEquals("{not json", TestEnv.takeBackup(file), "one .bak copy holds the unreadable file");
            assertTrue(Files.readString(file).contains("/media/wave.gif"), "the save is written");
        } finally {
            Files.deleteIfExists(file);
            // Resets the cache so that later tests read the file again.
            cache.set(null, null);
        }
    }

    @Test
    void aResolveWithARefusedTokenGivesNothing() throws Exception {
        // With a refused token the callback gets null instead of a failure being thrown.
        GifResolveClient.Res r = await(cb -> GifResolveClient.resolveAsync(servers.mapUrl(), "bad", "https://giphy.com/gifs/x", cb));
        assertNull(r);
    }

    @Test
    void gifLinksAreTenorGiphyKlipyOrDirectImages() {
        // A gif link needs http or https plus a known gif host or an image extension, and the
        // extension check ignores case, as ".PNG" shows.
        assertTrue(ChatGifs.isGifUrl("https://media.tenor.com/abc/x.gif"));
        assertTrue(ChatGifs.isGifUrl("https://klipy.com/gifs/wave"));
        assertTrue(ChatGifs.isGifUrl("http://example.org/a/b.PNG"));
        assertFalse(ChatGifs.isGifUrl("https://example.org/page.html"));
        assertFalse(ChatGifs.isGifUrl("ftp://tenor.com/x.gif"));
        assertFalse(ChatGifs.isGifUrl("notalink"));
        // Hyphens in the link's slug become underscores and the trailing gif id is dropped; a link
        // with no path falls back to "gif".
        assertEquals("cat_dance", ChatGifs.deriveName("https://tenor.com/view/cat-dance-gif-12345"));
        assertEquals("gif", ChatGifs.deriveName("https://giphy.com/"));
    }

    @Test
    void approvedImageEmotesAreFetchedAndSaidInChat() throws Exception {
        String admin = register("Admin");
        cfg.communityToken = admin;
        String url = servers.communityUrl();
        // Submitted by the registered user, then fetched from the pending list and approved.
        CommunityClient.Result r = await(cb -> CommunityClient.submitImageEmote(url, admin, "Admin", "cool_cat", "/media/1.gif", cb));
        assertTrue(r.ok());
        List<CommunityClient.PendingImageEmote> pending = await(cb -> CommunityClient.fetchPendingImageEmotes(url, admin, cb));
        // The cast fixes T as CommunityClient.Result for await.
        assertTrue(await((java.util.function.Consumer<java.util.function.Consumer<CommunityClient.Result>> ) cb ->
                CommunityClient.moderateImageEmote(url, admin, pending.get(0).id(), "approve", cb)).ok());
        // Only approved emotes come back from the fetch, so "cool_cat" is the only name.
        ImageEmotes.setAll(await(cb -> CommunityClient.fetchImageEmotes(url, admin, cb)));
        assertEquals(List.of("cool_cat"), ImageEmotes.names());

        mc.method_1507(new EmoteScreen());
        // Finds the button labelled with the emote and presses it. The player's network handler
        // records the chat line it sends.
        for (class_339 b : mc.field_1755.buttons())
            if (b.method_25369().getString().equals(":cool_cat:")) { ((net.minecraft.class_4264) b).method_25306(); break; }
        assertEquals(List.of(":cool_cat:"), mc.field_1724.field_3944.chatSent);
    }
}
