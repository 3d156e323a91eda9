/*
 * Covers emotes from end to end. EmoteFeature plays and stops an emote on the local player through
 * EmotePlayerManager and sends it to other players over a relay connection. The wheel screen edits
 * the equipped list in config, a server filter blocks or ends emotes, and emotes that play once or
 * are stopped end by themselves after a blend-out. Relay tests register accounts with
 * CommunityClient on StandInServers and use a RelayPeer as the second player. Each config field a
 * test touches is saved before it and restored after it, and the emote, screen and player are
 * cleared.
 */
package cody.bgplus.client.emote;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.community.RelayPeer;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.EmoteWheelScreen;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.servers.StandInServers;

/** Playing emotes on yourself, the wheel, and the relay to other players. */
class EmoteFeatureTest {
    private final class_310 mc = class_310.method_1551();
    /**
     * The field initializer runs TestEnv.init before ModConfig.get; the null check only orders the
     * two calls, and if init returned null, cfg would be null.
     */
    private final ModConfig cfg = TestEnv.init() == null ? null : ModConfig.get();
    private StandInServers servers;
    /**
     * Config values saved in setUp and restored in tearDown.
     */
    private String relayUrl0, token0, user0, filter0;
    private List<String> wheel0;
    private boolean init0;

    @BeforeEach
    void setUp() throws Exception {
        relayUrl0 = cfg.partyRelayUrl; token0 = cfg.communityToken; user0 = cfg.communityUsername; filter0 = cfg.serverFilter;
        // The list is copied, so any change the wheel makes to the live list does not alter the
        // saved value.
        wheel0 = new ArrayList<>(cfg.emoteWheel); init0 = cfg.emoteWheelInitialized;
        mc.field_1724 = new class_746();
        mc.method_1507(null);
    }

    @AfterEach
    void tearDown() {
        EmoteFeature.stopSelf();
        mc.method_1507(null);
        mc.field_1724 = null;
        cfg.partyRelayUrl = relayUrl0; cfg.communityToken = token0; cfg.communityUsername = user0; cfg.serverFilter = filter0;
        cfg.emoteWheel = wheel0; cfg.emoteWheelInitialized = init0;
        // Servers are started only by the relay test, so they may be null here.
        if (servers != null) servers.close();
    }

    /**
     * Registers an account on the community server, waits up to five seconds and returns its
     * token.
     */
    private String register(String name) throws Exception {
        CompletableFuture<CommunityClient.RegisterResult> f = new CompletableFuture<>();
        CommunityClient.register(servers.communityUrl(), name, f::complete);
        return f.get(5, TimeUnit.SECONDS).token();
    }

    @Test
    void anEmotePlaysStopsAndTravelsOverTheRelay() throws Exception {
        servers = new StandInServers(0, 0);
        cfg.partyRelayUrl = servers.relayUrl();
        cfg.communityToken = register("Alice");
        cfg.communityUsername = "Alice";
        // Bob connects to the relay with his own token on the "bgplus-emotes" channel.
        try (RelayPeer bob = new RelayPeer(servers.relayUrl(), register("Bob"), "bgplus-emotes")) {
            // Ticks open the emote relay; Bob sees Alice join.
            JsonObject join = null;
            // Gives up to 50 ticks for EmoteFeature to open its relay connection, checking after
            // each one whether Bob has received Alice's join.
            for (int i = 0; i < 50 && join == null; i++) { EmoteFeature.tick(mc); join = bob.next("join"); }
            assertNotNull(join);

            UUID me = mc.field_1724.method_5667();
            assertTrue(EmoteFeature.playSelf("wave"));
            assertTrue(EmotePlayerManager.isEmoting(me));
            assertNotNull(EmotePlayerManager.pose(me, System.currentTimeMillis()));
            // The relayed message carries the local player's UUID and the emote id.
            JsonObject played = bob.next("emote");
            assertEquals(me.toString(), played.get("uuid").getAsString());
            assertEquals("wave", played.getAsJsonObject("emote").get("id").getAsString());

            EmoteFeature.stopSelf();
            assertFalse(EmoteFeature.isSelfEmoting());
            // Stopping also sends an emotestop message over the relay.
            assertNotNull(bob.next("emotestop"));

            // Bob emotes: Alice's client plays it on his player.
            UUID bobId = UUID.randomUUID();
            // Reuses the received message under Bob's UUID, so Alice's client treats it as Bob's
            // emote.
            played.addProperty("uuid", bobId.toString());
            bob.send(played);
            // Polls up to 100 times, 20 ms apart, running client tasks so a relay message handed
            // to the client thread can start the emote.
            for (int i = 0; i < 100 && !EmotePlayerManager.isEmoting(bobId); i++) { Thread.sleep(20); mc.runTasks(); }
            assertEquals("wave", EmotePlayerManager.current(bobId).id);
        }
    }

    @Test
    void theWheelEquipsAndUnequipsItsSlots() {
        cfg.emoteWheel = new ArrayList<>();
        cfg.emoteWheelInitialized = false;
        mc.method_1507(new EmoteWheelScreen());
        // Opening the wheel while it is uninitialized fills in the defaults, wave and cheer.
        assertEquals(List.of("wave", "cheer"), cfg.emoteWheel);
        click("Edit");
        click("§c✕ Wave");
        assertEquals(List.of("cheer"), cfg.emoteWheel);
        // Equipping again adds to the end, so the order follows the order of equipping: cheer,
        // then wave.
        click("§a+ §fWave");
        assertEquals(List.of("cheer", "wave"), cfg.emoteWheel);
        mc.method_1507(null);
        // Slots are zero-based: with the list [cheer, wave], slot 1 plays wave.
        EmoteFeature.playSlot(1);
        assertEquals("wave", EmoteFeature.selfEmoteId());
        // Slot 5 is beyond the two-entry list, so the current emote stays the same.
        EmoteFeature.playSlot(5);
        assertEquals("wave", EmoteFeature.selfEmoteId());
    }

    @Test
    void anEmoteIsNotPlayedOnAFilteredOutServerAndStopsWhenItBecomesOne() throws Exception {
        cfg.serverFilter = "blockgame";
        // The server entry does not match the "blockgame" filter, so playSelf does nothing.
        mc.serverEntry = new net.minecraft.class_642("Other", "other.example");
        try {
            EmoteFeature.playSelf("wave");
            assertFalse(EmoteFeature.isSelfEmoting());
            cfg.serverFilter = "";
            EmoteFeature.playSelf("wave");
            assertTrue(EmoteFeature.isSelfEmoting());
            cfg.serverFilter = "blockgame";
            // A tick with the filter active again stops the emote, and the sleep lasts past the
            // blend-out before the check.
            EmoteFeature.tick(mc);
            Thread.sleep(200); // past the blend-out
            assertFalse(EmotePlayerManager.isEmoting(mc.field_1724.method_5667()));
        } finally {
            mc.serverEntry = null;
        }
    }

    @Test
    void aOnceEmoteEndsByItselfAndAStoppedOneBlendsOut() throws Exception {
        UUID id = UUID.randomUUID();
        Emote cheer = EmoteLibrary.get("cheer");
        // A copy of cheer set to play once at speed 4, so it ends within the 300 ms wait.
        Emote once = new Emote("once", "Once", cheer.clip.copy(), cheer.options().copy());
        once.opts.loop = EmoteOptions.LoopMode.ONCE;
        once.opts.speed = 4f;
        EmotePlayerManager.play(id, once);
        Thread.sleep(300);
        assertFalse(EmotePlayerManager.isEmoting(id));

        EmotePlayerManager.play(id, EmoteLibrary.get("wave"));
        EmotePlayerManager.stop(id);
        // Straight after stop the player is still emoting while the pose blends out; 250 ms later
        // it is not.
        assertTrue(EmotePlayerManager.isEmoting(id));
        Thread.sleep(250);
        assertFalse(EmotePlayerManager.isEmoting(id));
    }

    /**
     * Needs an exact label match and presses the button directly; it fails if no label matches.
     */
    private void click(String label) {
        for (class_339 b : mc.field_1755.buttons())
            if (b.method_25369().getString().equals(label)) { ((net.minecraft.class_4264) b).method_25306(); return; }
        fail("no button " + label);
    }
}
