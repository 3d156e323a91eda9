package cody.bgplus.client.community;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_642;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.servers.StandInServers;

/** The community client against the stand-in servers, started on free local ports. */
class CommunityClientTest {
    private StandInServers servers;
    private String url;

    @BeforeAll
    static void env() { TestEnv.init(); }

    @BeforeEach
    void start() throws Exception {
        servers = new StandInServers(0, 0);
        url = servers.communityUrl();
    }

    @AfterEach
    void stop() { servers.close(); }

    /** Runs a call and waits for its callback. */
    private static <T> T await(Consumer<Consumer<T>> call) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        call.accept(f::complete);
        return f.get(5, TimeUnit.SECONDS);
    }

    private String token(String user) throws Exception {
        CommunityClient.RegisterResult r = await(cb -> CommunityClient.register(url, user, cb));
        assertTrue(r.isSuccess());
        return r.token();
    }

    @Test
    void anAdminsBulletinIsPostedAndReadBack() throws Exception {
        String admin = token("Ann");
        String user = token("Bob");
        assertTrue(CommunityClientTest.<Boolean>await(cb -> CommunityClient.submitBulletin(url, admin, "Ann", "Myrk resets at noon", cb)));
        assertFalse(CommunityClientTest.<Boolean>await(cb -> CommunityClient.submitBulletin(url, user, "Bob", "hi", cb)), "users can't post");
        List<CommunityClient.Bulletin> list = await(cb -> CommunityClient.fetchBulletins(url, user, cb));
        assertEquals(1, list.size());
        assertEquals("Myrk resets at noon", list.get(0).message());
        assertEquals("Ann", list.get(0).author());
        int id = list.get(0).id();
        assertTrue(CommunityClientTest.<Boolean>await(cb -> CommunityClient.deleteBulletin(url, admin, id, cb)));
        assertTrue(CommunityClientTest.<List<CommunityClient.Bulletin>>await(cb -> CommunityClient.fetchBulletins(url, user, cb)).isEmpty());
    }

    @Test
    void anImageEmoteIsShownOnlyOnceAnAdminApprovesIt() throws Exception {
        String admin = token("Ann");
        String user = token("Bob");
        CommunityClient.Result sub = await(cb -> CommunityClient.submitImageEmote(url, user, "Bob", "cool_cat", "/media/1.gif", cb));
        assertTrue(sub.ok());
        assertTrue(CommunityClientTest.<List<CommunityClient.ImageEmote>>await(cb -> CommunityClient.fetchImageEmotes(url, user, cb)).isEmpty());
        List<CommunityClient.PendingImageEmote> pending = await(cb -> CommunityClient.fetchPendingImageEmotes(url, admin, cb));
        assertEquals("cool_cat", pending.get(0).name());
        assertEquals("Bob", pending.get(0).author());
        CommunityClient.Result ok = await(cb -> CommunityClient.moderateImageEmote(url, admin, pending.get(0).id(), "approve", cb));
        assertTrue(ok.ok());
        List<CommunityClient.ImageEmote> emotes = await(cb -> CommunityClient.fetchImageEmotes(url, user, cb));
        assertEquals(List.of(new CommunityClient.ImageEmote("cool_cat", "/media/1.gif", "Bob")), emotes);
    }

    @Test
    void aVoiceChannelIsCreatedJoinedAndLeft() throws Exception {
        String t = token("Ann");
        String id = await(cb -> CommunityClient.createVoiceChannel(url, t, "Ann", "Raiders", "public", cb));
        assertNotNull(id);
        List<CommunityClient.VoiceChannel> chans = await(cb -> CommunityClient.fetchVoiceChannels(url, t, cb));
        assertEquals("Raiders", chans.get(0).name());
        assertEquals(List.of("Ann"), chans.get(0).members(), "party voice creates its channel and is in it");
        CommunityClient.Result left = await(cb -> CommunityClient.leaveVoiceChannel(url, t, "Ann", id, cb));
        assertTrue(left.ok());
        chans = await(cb -> CommunityClient.fetchVoiceChannels(url, t, cb));
        assertEquals(List.of(), chans.get(0).members());
        assertTrue(CommunityClientTest.<CommunityClient.Result>await(cb -> CommunityClient.joinVoiceChannel(url, t, "Ann", id, cb)).ok());
        CommunityClient.Result gone = await(cb -> CommunityClient.joinVoiceChannel(url, t, "Ann", "nope", cb));
        assertFalse(gone.ok());
        assertEquals("That voice channel is gone", gone.message());
    }

    @Test
    void presenceShowsWhoIsOnline() throws Exception {
        ModConfig cfg = ModConfig.get();
        class_310 mc = class_310.method_1551();
        boolean enabled = cfg.presenceEnabled;
        String relay = cfg.partyRelayUrl;
        class_642 server = mc.serverEntry;
        String mine = token("Ann");
        String other = token("Bob");
        WebSocket bob = null;
        try {
            cfg.presenceEnabled = true;
            cfg.partyRelayUrl = servers.relayUrl();
            mc.serverEntry = new class_642("Blockgame", "mc.blockgame.example");
            bob = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create(servers.relayUrl()), new WebSocket.Listener() {}).get(5, TimeUnit.SECONDS);
            bob.sendText("{\"type\":\"hello\",\"token\":\"" + other + "\",\"username\":\"Bob\",\"channel\":\"bgplus-presence\",\"version\":\"1.0.0\"}", true).get();
            long end = System.currentTimeMillis() + 5000;
            while (PresenceClient.onlineNames().size() < 2 && System.currentTimeMillis() < end) {
                PresenceClient.update(mine, "Ann");
                Thread.sleep(20);
            }
            assertTrue(PresenceClient.isConnected());
            assertEquals(List.of("Ann", "Bob"), PresenceClient.onlineNames());
            assertEquals("1.0.0", PresenceClient.versionOf("bob"));
        } finally {
            if (bob != null) bob.abort();
            PresenceClient.disconnect();
            cfg.presenceEnabled = enabled;
            cfg.partyRelayUrl = relay;
            mc.serverEntry = server;
        }
    }

    @Test
    void anUnreachableServerFailsEveryKindOfCall() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
        String dead = "http://127.0.0.1:" + port + "/community";
        CommunityClient.RegisterResult r = await(cb -> CommunityClient.register(dead, "Ann", cb));
        assertFalse(r.isSuccess());
        assertEquals("", r.message());
        List<CommunityClient.Bulletin> board = await(cb -> CommunityClient.fetchBulletins(dead, "t", cb));
        assertNull(board);
        List<CommunityClient.GoblinScore> scores = await(cb -> CommunityClient.fetchGoblinLeaderboard(dead, "t", cb));
        assertEquals(List.of(), scores);
        String id = await(cb -> CommunityClient.createVoiceChannel(dead, "t", "Ann", "x", "public", cb));
        assertNull(id);
    }

    @Test
    void aRefusedTokenGetsTheServersMessage() throws Exception {
        token("Ann");
        CommunityClient.Result r = await(cb -> CommunityClient.sendDm(url, "not-a-token", "Ann", "Ann", "hi", null, cb));
        assertFalse(r.ok());
        assertTrue(r.message().startsWith("Invalid or expired token"));
        CommunityClient.CommunityData data = await(cb -> CommunityClient.fetchCommunityData(url, "not-a-token", cb));
        assertNull(data);
        // Reads without a null-safe caller are not called back at all.
        CompletableFuture<Long> cycle = new CompletableFuture<>();
        CommunityClient.fetchCycleStart(url, "not-a-token", cycle::complete);
        Thread.sleep(300);
        assertFalse(cycle.isDone());
    }

    @Test
    void anEmptyServerMessageStaysEmpty() throws Exception {
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bare.createContext("/", ex -> {
            byte[] b = ex.getRequestURI().getPath().endsWith("/dm") ? "{\"error\":\"\"}".getBytes() : new byte[0];
            ex.sendResponseHeaders(500, b.length == 0 ? -1 : b.length);
            if (b.length > 0) ex.getResponseBody().write(b);
            ex.close();
        });
        bare.start();
        try {
            String u = "http://127.0.0.1:" + bare.getAddress().getPort() + "/community";
            CommunityClient.Result dm = await(cb -> CommunityClient.sendDm(u, "t", "Ann", "Bob", "hi", null, cb));
            assertFalse(dm.ok());
            assertEquals("", dm.message());
            CommunityClient.Result link = await(cb -> CommunityClient.linkDiscord(u, "t", "123", cb));
            assertEquals(new CommunityClient.Result(false, ""), link);
        } finally {
            bare.stop(0);
        }
    }
}
