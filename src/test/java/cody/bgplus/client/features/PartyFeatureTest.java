/*
 * Tests the party link end to end against a TinyRelay. Setting a roster while a token and relay
 * URL are configured makes the client open a channel named after the party leader, send a hello
 * and the player's health, and turn a relay snapshot of members' health, pings and buffs into what
 * the HUD callback draws. setUp registers both party features once and saves the three config
 * values that the tests overwrite. restore disconnects, clears the roster and puts those values
 * back, so no connection or setting carries into the next test. nextOfType ticks mc on every poll,
 * so tick-driven sending gets to run while the test waits.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.TestEnv;
import cody.bgplus.client.community.PartyRelayClient;
import cody.bgplus.client.community.TinyRelay;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The party link: roster -> relay channel, health and buffs out, members' health, pings and buffs on the HUD. */
class PartyFeatureTest {
    private static final class_310 mc = class_310.method_1551();
    /**
     * Captured once in setUp and written back after each test, because every test points the link
     * at its own relay, token and name.
     */
    private static String url, token, user;

    @BeforeAll
    static void setUp() {
        TestEnv.init();
        ModConfig cfg = ModConfig.get();
        url = cfg.partyRelayUrl; token = cfg.communityToken; user = cfg.communityUsername;
        // Both features are registered once for the class, so all tests share the same handlers
        // and rely on restore to reset their state.
        new PartyFeature().register();
        new PartyPingFeature().register();
    }

    @AfterEach
    void restore() {
        PartyRelayClient.disconnect();
        // A null leader with an empty member list means no party, which the second test depends on
        // to see no hello.
        PartyFeature.setRoster(null, List.of());
        ModConfig cfg = ModConfig.get();
        cfg.partyRelayUrl = url; cfg.communityToken = token; cfg.communityUsername = user;
        mc.field_1724 = null;
    }

    /**
     * Gives mc a player with the given profile name, an overworld field_1687 and a server entry,
     * so the link has a name and a dimension to report.
     */
    private static void joinAs(String name) {
        class_746 p = new class_746();
        p.setProfile(new GameProfile(UUID.randomUUID(), name));
        mc.field_1724 = p;
        mc.field_1687 = new class_638(class_5321.method_29179(class_5321.method_29180(class_2960.method_60654("minecraft:dimension")),
                class_2960.method_60654("minecraft:overworld")));
        mc.serverEntry = new class_642("Blockgame", "play.blockgame.info");
    }

    /**
     * Returns the first relay message whose type field matches, skipping any others that arrive
     * first, or null once 5 seconds pass; each pass ticks mc and then waits up to 50 ms for a
     * message.
     */
    private static JsonObject nextOfType(TinyRelay relay, String type) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            mc.tick();
            String m = relay.next(50);
            if (m == null) continue;
            JsonObject o = JsonParser.parseString(m).getAsJsonObject();
            if (o.get("type").getAsString().equals(type)) return o;
        }
        return null;
    }

    @Test
    void partyLinkSharesHealthAndShowsMembersHealthPingsAndBuffs() throws Exception {
        try (TinyRelay relay = new TinyRelay()) {
            ModConfig cfg = ModConfig.get();
            cfg.partyRelayUrl = relay.url("/party");
            cfg.communityToken = "tok";
            cfg.communityUsername = "Bob";
            joinAs("Bob");
            PartyFeature.setRoster("Alice", List.of("Alice", "Bob"));

            JsonObject hello = nextOfType(relay, "hello");
            assertNotNull(hello, "the link opens on the party's channel");
            // The channel is "party-" plus the leader's name in lower case, so leader Alice gives
            // party-alice.
            assertEquals("party-alice", hello.get("channel").getAsString());
            JsonObject health = nextOfType(relay, "health");
            // The health message carries the player's current hp, 20 here.
            assertEquals(20, health.get("hp").getAsInt());

            // Taken before the snapshot is sent, so the receipt time stored at index 3 must fall
            // between this moment and the check below.
            long sent = System.currentTimeMillis();
            relay.send("{\"type\":\"snapshot\",\"health\":{\"Alice\":{\"hp\":6,\"max\":20}},"
                    + "\"pings\":{\"Alice\":{\"x\":10,\"y\":64,\"z\":-5,\"dim\":\"minecraft:overworld\",\"block\":\"Chest\"}},"
                    + "\"buffs\":{\"Alice\":{\"items\":[{\"name\":\"Brew Buff\"}]}}}");
            long end = System.currentTimeMillis() + 5000;
            while (PartyRelayClient.getHealth("Alice") == null && System.currentTimeMillis() < end) Thread.sleep(20);
            double seen = PartyRelayClient.getHealth("Alice")[3];
            assertTrue(seen >= sent && seen <= System.currentTimeMillis(), "last seen is the time of receipt: " + (long) seen);

            class_332 g = new class_332(480, 270);
            HudRenderCallback.EVENT.invoker().onHudRender(g, d -> 0f);
            // Alice's row shows the leader star, her name, hp/max and her buff names; Bob is the
            // local player.
            assertTrue(g.drawnText.contains("★ Alice  6/20 ❤  Brew Buff"), g.drawnText.toString());
            // Only the start of the ping line is fixed, so the bracketed remainder is not checked.
            assertTrue(g.drawnText.stream().anyMatch(s -> s.startsWith("⚑ Alice: Chest @ 10 64 -5 (")), g.drawnText.toString());
            assertTrue(g.drawnText.stream().noneMatch(s -> s.contains("Bob")), "the player's own row is hidden by default");
        }
    }

    @Test
    void noPartyOrNoTokenKeepsTheLinkClosed() throws Exception {
        try (TinyRelay relay = new TinyRelay()) {
            ModConfig cfg = ModConfig.get();
            cfg.partyRelayUrl = relay.url("/party");
            cfg.communityToken = "tok";
            joinAs("Bob");
            // With a token set but no roster, no hello arrives within the 5-second window.
            assertNull(nextOfType(relay, "hello"), "no roster, no channel");
            // The reverse case follows: a roster is set but the token is empty, and twenty ticks
            // give the link its chance to connect before the test checks that it stayed closed.
            cfg.communityToken = "";
            PartyFeature.setRoster("Alice", List.of("Alice", "Bob"));
            for (int i = 0; i < 20; i++) mc.tick();
            assertTrue(!PartyRelayClient.isConnected());
        }
    }
}
