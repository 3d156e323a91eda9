/*
 * Tests the community features against HTTP and relay servers from StandInServers, started fresh
 * for each test: bulletin board, chat channels, chat bridge, text emotes, the approvals widget,
 * the leaderboard upload and social notices. CommunityClient reports results through callbacks, so
 * await wraps each call in a future with a 5-second limit, and tickUntil ticks the client until a
 * condition holds. Messages shown to the player are captured by overriding method_7353 on the
 * class_746, with formatting codes stripped. Every config field a test changes is saved in start
 * and restored in stop.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.CoinTracker;
import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.community.BridgeRelayClient;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.FishingTracker;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_642;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.servers.StandInServers;

/** Bulletin board, chat channels, chat bridge, text emotes and the pending-approvals widget, on the stand-in servers. */
class CommunityChatFeaturesTest {
    private static final class_310 mc = class_310.method_1551();
    /**
     * A CopyOnWriteArrayList so lines can be appended while a test streams over the list between
     * ticks.
     */
    private static final List<String> chat = new CopyOnWriteArrayList<>();
    private StandInServers servers;
    private String url, token, user, role, relay;
    private int lastSeen;
    private boolean local;

    @BeforeAll
    static void register() {
        TestEnv.init();
        new BulletinFeature().register();
        ChatChannelManager.init();
        new ChatBridgeFeature().register();
        new ChatEmotesFeature().register();
        new PendingApprovalFeature().register();
        new LeaderboardFeature().register();
    }

    @BeforeEach
    void start() throws Exception {
        ModConfig c = ModConfig.get();
        url = c.communityEndpointUrl; token = c.communityToken; user = c.communityUsername; role = c.communityRole;
        relay = c.partyRelayUrl; lastSeen = c.lastSeenBulletinId; local = c.chatBridgeLocal;
        // New servers for each test, so no posts, users or relay log carry over; their URLs
        // replace the configured endpoints.
        servers = new StandInServers(0, 0);
        c.communityEndpointUrl = servers.communityUrl();
        c.partyRelayUrl = servers.relayUrl();
        chat.clear();
        mc.field_1724 = new class_746() {
            // Strips "§" and the character after it, so assertions compare plain text.
            @Override public void method_7353(class_2561 message, boolean overlay) { chat.add(message.getString().replaceAll("§.", "")); }
        };
        mc.serverEntry = new class_642("Blockgame", "play.blockgame.info");
    }

    @AfterEach
    void stop() {
        // Turns the channel off and disconnects the relay before the servers close, then restores
        // the saved config.
        ChatChannelManager.setActive("off");
        BridgeRelayClient.disconnect();
        servers.close();
        ModConfig c = ModConfig.get();
        c.communityEndpointUrl = url; c.communityToken = token; c.communityUsername = user; c.communityRole = role;
        c.partyRelayUrl = relay; c.lastSeenBulletinId = lastSeen; c.chatBridgeLocal = local;
        mc.field_1724 = null;
        mc.serverEntry = null;
    }

    /** Registers {@code name} on the stand-in server; the first one is the admin. */
    private String login(String name) throws Exception {
        CompletableFuture<CommunityClient.RegisterResult> f = new CompletableFuture<>();
        CommunityClient.register(servers.communityUrl(), name, f::complete);
        // Waits up to 5 s for the registration callback and returns the issued token; a timeout
        // fails the test.
        return f.get(5, TimeUnit.SECONDS).token();
    }

    private void signIn(String name, String tok, String r) {
        ModConfig c = ModConfig.get();
        // Sets only the config fields and makes no server call, so a made-up token such as "tok"
        // can stand in for a login.
        c.communityToken = tok; c.communityUsername = name; c.communityRole = r;
    }

    private static void tickUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 s, ticking the client each time; on timeout the message
        // includes all captured chat.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) { mc.tick(); Thread.sleep(20); }
        assertTrue(done.getAsBoolean(), "timed out; chat: " + chat);
    }

    private static <T> T await(Consumer<Consumer<T>> call) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        // The callback completes the future, so the result may arrive on any thread.
        call.accept(f::complete);
        return f.get(5, TimeUnit.SECONDS);
    }

    @Test
    void aBulletinPostedIsShownOnTheBoardAndMarkedSeen() throws Exception {
        String ann = login("Ann");
        signIn("Ann", ann, "admin");
        // Posting through the client API puts bulletin 1 on the server.
        assertTrue(CommunityChatFeaturesTest.<Boolean>await(cb ->
                CommunityClient.submitBulletin(servers.communityUrl(), ann, "Ann", "Myrk resets at noon", cb)));
        // A last-seen id of 0 makes bulletin 1 unseen; showing the board then records 1 as seen.
        ModConfig.get().lastSeenBulletinId = 0;
        BulletinFeature.showBoard(mc);
        tickUntil(() -> chat.stream().anyMatch(s -> s.startsWith("[Bulletin Board]")));
        String board = chat.get(chat.size() - 1);
        assertTrue(board.contains("● Myrk resets at noon - Ann"), board);
        assertEquals(1, ModConfig.get().lastSeenBulletinId);

        // A post newer than the last one seen is announced; seen ones are not.
        List<CommunityClient.Bulletin> list = await(cb -> CommunityClient.fetchBulletins(servers.communityUrl(), ann, cb));
        chat.clear();
        // With last seen at 1 the single bulletin is not new, so announce prints nothing; after
        // resetting to 0 it reports one.
        BulletinFeature.announce(mc, list);
        assertEquals(List.of(), chat);
        ModConfig.get().lastSeenBulletinId = 0;
        BulletinFeature.announce(mc, list);
        assertEquals(List.of("[Board] 1 new bulletin - /bgplus board to read."), chat);
    }

    @Test
    void theBoardNeedsALoginAndSaysWhenItCannotLoad() throws Exception {
        // An empty token makes the board refuse before any request.
        signIn("Ann", "", "");
        BulletinFeature.showBoard(mc);
        assertTrue(chat.get(0).contains("Connect to the community first"), chat.toString());
        int port;
        // The socket is closed as soon as its free port is read, so requests to that port fail and
        // the board reports that it could not load.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
        ModConfig.get().communityEndpointUrl = "http://127.0.0.1:" + port + "/community";
        signIn("Ann", "tok", "");
        BulletinFeature.showBoard(mc);
        tickUntil(() -> chat.size() > 1);
        assertEquals("[Blockgame+] Couldn't load the bulletin board.", chat.get(1));
    }

    @Test
    void theModChannelTakesTypedChatAwayFromTheServer() throws Exception {
        signIn("Ann", login("Ann"), "admin");
        assertTrue(ChatChannelManager.setActive("mod").startsWith("§a[Blockgame+] Chat now goes to"));
        assertEquals("mod", ChatChannelManager.active().id);
        long end = System.currentTimeMillis() + 5000;
        while (!chat.contains("[Mod Chat] Ann: meet at spawn") && System.currentTimeMillis() < end) {
            mc.field_1724.field_3944.method_45729("meet at spawn"); // the first line opens the link
            Thread.sleep(50);
            // Runs tasks queued for the client thread, which deliver the echoed line into the
            // captured chat.
            mc.runTasks();
        }
        assertTrue(chat.contains("[Mod Chat] Ann: meet at spawn"), chat.toString());
        // chatSent records what reached the server; while the mod channel is active it stays
        // empty.
        assertEquals(List.of(), mc.field_1724.field_3944.chatSent, "nothing reached the server");
        ChatChannelManager.setActive("off");
        assertNull(ChatChannelManager.active());
        mc.field_1724.field_3944.method_45729("hi all");
        // With the channel off, typed chat goes to the server unchanged.
        assertEquals(List.of("hi all"), mc.field_1724.field_3944.chatSent);
    }

    @Test
    void channelsRefuseUnknownNamesAndUsersWithoutTheRight() {
        signIn("Bob", "tok", "user");
        // The "user" role is refused the admin channel, and an unknown name is refused; neither
        // leaves a channel active.
        assertTrue(ChatChannelManager.setActive("mod").contains("for admins"));
        assertTrue(ChatChannelManager.setActive("town").contains("No channel named"));
        assertNull(ChatChannelManager.active());
        signIn("Bob", "", "user");
        // Without a token the discord channel is refused as well.
        assertTrue(ChatChannelManager.setActive("discord").contains("community login"));
        assertNull(ChatChannelManager.active());
    }

    @Test
    void theBridgeRelaysGameChatUpAndDiscordChatDown() throws Exception {
        signIn("Ann", login("Ann"), "");
        // The relay connects once a community login is set; waiting for it avoids losing the first
        // line.
        tickUntil(BridgeRelayClient::isConnected);
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470("[G] Bob: anyone selling runes?"), false);
        // The "[G]" line is sent first; the "[L]" line comes after local relaying is turned off,
        // and the overlay line is never relayed.
        ModConfig.get().chatBridgeLocal = false;
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470("[L] Cal: psst"), false);
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470("Bob: on the action bar"), true);
        long end = System.currentTimeMillis() + 3000;
        while (bridge("/bridge/log", null).equals("[]") && System.currentTimeMillis() < end) Thread.sleep(20);
        Thread.sleep(200);
        assertEquals("[\"Bob: anyone selling runes?\"]", bridge("/bridge/log", null), "local and action-bar lines stay");
        // Posting to /bridge/say plays a message from the other side, which must appear in game
        // chat with the "[Discord]" prefix.
        bridge("/bridge/say", "{\"user\":\"dee\",\"text\":\"I am!\"}");
        tickUntil(() -> chat.contains("[Discord] dee: I am!"));
    }

    /** The relay's Discord side, played from outside over HTTP: GET without a body, else POST it. */
    private String bridge(String path, String body) throws Exception {
        java.net.http.HttpRequest.Builder req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(servers.mapUrl() + path));
        // A null body sends a GET; anything else is POSTed as a string.
        if (body != null) req.POST(java.net.http.HttpRequest.BodyPublishers.ofString(body));
        return java.net.http.HttpClient.newHttpClient().send(req.build(), java.net.http.HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void textEmotesExpandInSentChatOnlyForKnownNames() {
        ModConfig c = ModConfig.get();
        boolean on = c.chatEmotesEnabled;
        try {
            // ":shrug:" expands while the unknown ":cool_cat:" is left as typed; with emotes off,
            // the second line goes out unchanged.
            mc.field_1724.field_3944.method_45729("oops :shrug: :cool_cat:");
            c.chatEmotesEnabled = false;
            mc.field_1724.field_3944.method_45729(":shrug:");
            assertEquals(List.of("oops ¯\\_(ツ)_/¯ :cool_cat:", ":shrug:"), mc.field_1724.field_3944.chatSent);
        } finally {
            c.chatEmotesEnabled = on;
        }
    }

    @Test
    void adminsSeeHowManySubmissionsAwaitApproval() throws Exception {
        String ann = login("Ann");
        String bob = login("Bob");
        // Bob's image emote submission leaves one item awaiting approval.
        CommunityClient.Result r = await(cb -> CommunityClient.submitImageEmote(servers.communityUrl(), bob, "Bob", "cool_cat", "/media/1.gif", cb));
        assertTrue(r.ok());
        signIn("Bob", bob, "user");
        // Signed in as a plain user, the tick and render must show no widget.
        mc.tick();
        class_332 g = new class_332(480, 270);
        HudRenderCallback.EVENT.invoker().onHudRender(g, d -> 0f);
        assertTrue(g.drawnText.stream().noneMatch(s -> s.contains("awaiting approval")), "users see no widget");
        signIn("Ann", ann, "admin");
        // Polls the server as the admin, then renders the HUD repeatedly until the count appears
        // or 5 s pass.
        PendingApprovalFeature.poll();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            g = new class_332(480, 270);
            HudRenderCallback.EVENT.invoker().onHudRender(g, d -> 0f);
            if (g.drawnText.contains("⚑ 1 awaiting approval")) break;
            Thread.sleep(20);
        }
        assertTrue(g.drawnText.contains("⚑ 1 awaiting approval"), g.drawnText.toString());
    }

    @Test
    void classLevelCoinsAndSkillsReachTheCommunityLeaderboard() throws Exception {
        String ann = login("Ann");
        signIn("Ann", ann, "");
        String balance = CoinTracker.balance;
        ProfessionTracker.Entry cls = new ProfessionTracker.Entry();
        // The class-level entry supplies the class level, 42; the reputation entry is uploaded as
        // a skill.
        cls.isClassLevel = true;
        cls.level = 42;
        ProfessionTracker.Entry rep = new ProfessionTracker.Entry();
        rep.name = "Wizards"; rep.kind = "reputation"; rep.level = 3;
        try {
            // Deleting the fishing log and reloading starts the fishing tracker empty.
            Files.deleteIfExists(TestEnv.init().resolve("bgplus/fishing-log.json"));
            FishingTracker.get().load();
            ProfessionTracker.professions.clear();
            CoinTracker.balance = "---";
            // A last check time of 0 makes the upload due on the next tick.
            LeaderboardFeature.lastCheckMs = 0;
            mc.tick(); // just joined, nothing read yet: the five-minute interval does not start
            CoinTracker.balance = "1,234.5";
            ProfessionTracker.professions.addAll(List.of(cls, rep));
            mc.tick();
            List<CommunityClient.PlayerStats> board = null;
            long end = System.currentTimeMillis() + 5000;
            // The upload runs asynchronously, so the board is fetched repeatedly until it has an
            // entry or 5 s pass.
            while ((board == null || board.isEmpty()) && System.currentTimeMillis() < end)
                board = await(cb -> CommunityClient.fetchPlayerStats(servers.communityUrl(), ann, cb));
            assertEquals(1, board.size());
            assertEquals(42, board.get(0).classLevel());
            // "1,234.5" uploads as 1234: the comma is dropped and the fraction cut off.
            assertEquals(1234L, board.get(0).coins());
            assertEquals(List.of(new CommunityClient.SkillLevel("Wizards", "reputation", 3)), board.get(0).skills());
            assertEquals(0L, LeaderboardFeature.coins("---"), "an unknown balance uploads no coins");
        } finally {
            CoinTracker.balance = balance;
            ProfessionTracker.professions.clear();
        }
    }

    @Test
    void socialNoticesAnnounceOnlyWhatArrivesAfterTheFirstLook() {
        signIn("Ann", "tok", "");
        CommunityClient.Dm old = new CommunityClient.Dm("Bob", "Ann", "earlier", null, 1000L);
        CommunityClient.Dm mine = new CommunityClient.Dm("Ann", "Bob", "sent by me", null, 1500L);
        // The first answers only record what was already there, the DM at 1000 and Cal's request.
        SocialNotifier.onDms(mc, List.of(old));
        SocialNotifier.onFriends(mc, new CommunityClient.Friends(List.of(), List.of("Cal"), List.of()));
        assertEquals(List.of(), chat, "the first answer only sets what was seen");
        SocialNotifier.onDms(mc, List.of(old, mine, new CommunityClient.Dm("Bob", "Ann", "you there?", null, 2000L)));
        SocialNotifier.onFriends(mc, new CommunityClient.Friends(List.of(), List.of("Cal", "Dee"), List.of()));
        // Only Bob's DM at 2000 is announced: Ann's own message at 1500 is skipped, Cal was
        // already seen, and Dee is new.
        assertEquals(List.of("[DM] Bob: you there? (/bgplus msg Bob ...)",
                "[Blockgame+] Dee sent you a friend request. /bgplus friends to answer."), chat);
    }
}
