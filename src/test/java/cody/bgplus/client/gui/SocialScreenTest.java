/*
 * Runs SocialScreen's friends, messages and bulletins tabs against a new StandInServers community
 * server for each test, with accounts Ann and Bob registered in start. as switches which account
 * the config presents, so one test can act as both sides. open puts a new screen on mc, and
 * waitFor ticks and redraws until a line appears, because server calls answer through callbacks.
 * Results are confirmed both on screen and by fetching from the server directly with
 * CommunityClient. stop closes the screen and the server and restores the five config values that
 * start saved.
 */
package cody.bgplus.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.servers.StandInServers;

/** The social screen's friends, messages and bulletin tabs against the stand-in community server. */
class SocialScreenTest {
    private static final class_310 mc = class_310.method_1551();
    private StandInServers servers;
    /**
     * Config values saved in start and written back in stop.
     */
    private String url, token, user, role;
    private int lastSeen;
    private String ann, bob;

    @BeforeAll
    static void env() { TestEnv.init(); }

    @BeforeEach
    void start() throws Exception {
        ModConfig c = ModConfig.get();
        url = c.communityEndpointUrl; token = c.communityToken; user = c.communityUsername; role = c.communityRole;
        lastSeen = c.lastSeenBulletinId;
        servers = new StandInServers(0, 0);
        c.communityEndpointUrl = servers.communityUrl();
        ann = login("Ann");
        bob = login("Bob");
    }

    @AfterEach
    void stop() {
        mc.method_1507(null);
        servers.close();
        ModConfig c = ModConfig.get();
        c.communityEndpointUrl = url; c.communityToken = token; c.communityUsername = user; c.communityRole = role;
        c.lastSeenBulletinId = lastSeen;
    }

    private String login(String name) throws Exception {
        CommunityClient.RegisterResult r = await(cb -> CommunityClient.register(servers.communityUrl(), name, cb));
        return r.token();
    }

    /**
     * Turns a callback-style CommunityClient call into a blocking one that throws a timeout after
     * 5 seconds.
     */
    private static <T> T await(Consumer<Consumer<T>> call) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        call.accept(f::complete);
        return f.get(5, TimeUnit.SECONDS);
    }

    private static void as(String name, String tok, String r) {
        ModConfig c = ModConfig.get();
        c.communityUsername = name; c.communityToken = tok; c.communityRole = r;
    }

    private static SocialScreen open(SocialScreen.Tab tab) {
        SocialScreen s = new SocialScreen(null, tab);
        mc.method_1507(s);
        return s;
    }

    private static List<String> drawn(class_437 s) {
        class_332 g = new class_332(480, 270);
        s.method_25394(g, 0, 0, 0f);
        // Removes each § and the character after it, so assertions compare plain text.
        return g.drawnText.stream().map(t -> t.replaceAll("§.", "")).toList();
    }

    /** Ticks the client until the open screen draws a line containing {@code text}. */
    private static List<String> waitFor(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        List<String> lines = List.of();
        while (System.currentTimeMillis() < end) {
            mc.tick();
            lines = drawn(mc.field_1755);
            if (lines.stream().anyMatch(l -> l.contains(text))) return lines;
            Thread.sleep(20);
        }
        // After 5 seconds, the failure lists the last lines drawn.
        fail("never drew \"" + text + "\": " + lines);
        return lines;
    }

    /**
     * Text fields in child order; the tests use index 0 for the recipient, the friend name or the
     * bulletin text, and index 1 for a message body.
     */
    private static List<class_342> fields() {
        return mc.field_1755.method_25396().stream().filter(w -> w instanceof class_342).map(w -> (class_342) w).toList();
    }

    private static void press(String label) {
        for (class_339 b : mc.field_1755.buttons())
            if (b instanceof class_4185 btn && b.method_25369().getString().equals(label)) { btn.method_25306(); return; }
        fail("no button " + label);
    }

    @Test
    void aDirectMessageIsSentAndShownInTheConversation() throws Exception {
        as("Ann", ann, "admin");
        open(SocialScreen.Tab.MESSAGES);
        waitFor("No messages yet.");
        fields().get(0).method_1852("Bob");
        fields().get(1).method_1852("trade you 3 runes?");
        press("Send");
        // A sent message is shown as "→ recipient: text", and a status line confirms the send.
        waitFor("→ Bob: trade you 3 runes?");
        assertTrue(drawn(mc.field_1755).contains("Message sent to Bob."));
        // Reading Bob's inbox with his own token proves that the server stored Ann's message.
        List<CommunityClient.Dm> bobs = await(cb -> CommunityClient.fetchDms(servers.communityUrl(), bob, cb));
        assertEquals("trade you 3 runes?", bobs.get(0).message());
        assertEquals("Ann", bobs.get(0).from());
    }

    @Test
    void aMessageToNobodyShowsTheServersAnswer() throws Exception {
        as("Ann", ann, "");
        open(SocialScreen.Tab.MESSAGES);
        waitFor("No messages yet.");
        fields().get(0).method_1852("Zed");
        fields().get(1).method_1852("hello?");
        press("Send");
        waitFor("No community player named Zed");
        // After the server refuses an unknown recipient, the body field keeps its text.
        assertEquals("hello?", fields().get(1).method_1882(), "the typed message is kept after the failure");
    }

    @Test
    void aFriendRequestIsSentAndAccepted() throws Exception {
        as("Bob", bob, "");
        open(SocialScreen.Tab.FRIENDS);
        waitFor("Friends:");
        fields().get(0).method_1852("Ann");
        press("Add friend");
        // Bob's request is listed as still waiting.
        waitFor("Waiting for an answer:");

        // The test switches to Ann on a fresh screen, where Bob appears indented among her
        // requests with an Accept button.
        as("Ann", ann, "");
        open(SocialScreen.Tab.FRIENDS);
        waitFor("  Bob");
        press("Accept");
        waitFor("You and Bob are now friends.");
        waitFor("Friends:");
        // The test waits for the list to be drawn again before asking the server for Bob's
        // friends.
        CommunityClient.Friends f = await(cb -> CommunityClient.fetchFriends(servers.communityUrl(), bob, cb));
        assertEquals(List.of("Ann"), f.friends());
        // Message switches to a conversation with Bob, which is empty.
        press("Message");
        waitFor("No messages with Bob yet.");
    }

    @Test
    void adminsPostBulletinsFromTheBoardTabAndReadingMarksThemSeen() throws Exception {
        as("Ann", ann, "admin");
        // Reset to 0 so that the bulletin posted next, with id 1, counts as newly seen.
        ModConfig.get().lastSeenBulletinId = 0;
        open(SocialScreen.Tab.BULLETINS);
        waitFor("No bulletins yet.");
        fields().get(0).method_1852("Double XP this weekend");
        press("Post");
        waitFor("Double XP this weekend - Ann");
        // Showing the board after the post records id 1 as the last one seen.
        assertEquals(1, ModConfig.get().lastSeenBulletinId);

        as("Bob", bob, "");
        open(SocialScreen.Tab.BULLETINS);
        waitFor("Double XP this weekend - Ann");
        // Bob, without the admin role, sees the bulletin but gets no text field.
        assertTrue(fields().isEmpty(), "only admins get the post box");
    }

    @Test
    void theTerminalsBackButtonGoesBackWhereItOverlapsATile() {
        // An empty name, token and role mean no login, so no server call is made.
        as("", "", "");
        class_437 parent = open(SocialScreen.Tab.FRIENDS);
        mc.method_1507(new BgplusTerminalScreen(parent));   // 427x240: Back lies inside the Live Map tile
        class_339 back = mc.field_1755.buttons().stream().filter(b -> b.method_25369().getString().equals("Back")).findFirst().orElseThrow();
        // Clicks the centre of Back through the screen's mouse handling, so the overlapping tile
        // also competes for the click.
        mc.field_1755.method_25402(back.method_46426() + back.field_22758 / 2.0, back.method_46427() + back.field_22759 / 2.0, 0);
        assertSame(parent, mc.field_1755, "Back returns to the parent screen");
    }

    @Test
    void withoutALoginTheScreenSaysSo() {
        as("", "", "");
        open(SocialScreen.Tab.FRIENDS);
        assertTrue(drawn(mc.field_1755).contains("Connect to the community first (Settings ▸ Community)."));
        press("Back");
        // Back on a screen opened with a null parent leaves no screen open.
        assertNull(mc.field_1755);
    }
}
