/*
 * Drives the thirst alert, death waypoint and loot ping through the shared client. Overlay
 * messages or direct onActionBar calls feed the hydration reading, tick() runs the per-tick
 * checks, and sounds() reads the ids recorded in method_1483().played. Each test starts in the
 * overworld with a fresh class_746, no screen, an empty sound list and a non-thirsty reading. The
 * three config values a test may change are copied before it and written back after it.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1277;
import net.minecraft.class_1707;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Thirst alert, death waypoint and loot ping. */
class AlertFeaturesTest {
    private static final class_310 mc = class_310.method_1551();
    /**
     * Saved config values; the watched list is copied into a new list so that changes made through
     * the config field cannot alter the saved copy.
     */
    private ModConfig.AlertMode mode;
    private String regex;
    private List<String> watched;

    @BeforeAll
    static void register() {
        TestEnv.init();
        new HungerAlertFeature().register();
        new DeathWaypointFeature().register();
        new LootPingFeature().register();
    }

    @BeforeEach
    void inWorld() {
        ModConfig c = ModConfig.get();
        mode = c.alertMode; regex = c.hydrationRegex; watched = new ArrayList<>(c.watchedItems);
        mc.field_1724 = new class_746();
        mc.field_1687 = HudWidgetsTest.world("minecraft:overworld");
        mc.field_1755 = null;
        // Ticking once before the sound list is cleared keeps anything that tick plays out of the
        // test's counts.
        mc.tick();
        mc.method_1483().played.clear();
        HungerAlertFeature.hydration = -1;
        HungerAlertFeature.onActionBar("🧪 20/20"); // not thirsty: ends any earlier spell
    }

    @AfterEach
    void restore() {
        ModConfig c = ModConfig.get();
        c.alertMode = mode; c.hydrationRegex = regex; c.watchedItems = watched;
        // Closing the screen and clearing the player and world stop later tests from seeing this
        // test's state.
        mc.method_1507(null);
        mc.field_1724 = null;
        mc.field_1687 = null;
    }

    private static List<String> sounds() {
        List<String> out = new ArrayList<>();
        // Each played sound is cast to class_1109 and its method_4775 value turned into a string;
        // any other kind of sound would throw ClassCastException here.
        for (class_1113 s : mc.method_1483().played) out.add(((class_1109) s).method_4775().toString());
        return out;
    }

    private static void actionBar(String text) {
        ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(class_2561.method_43470(text), true);
    }

    @Test
    void lowHydrationInTheActionBarPlaysTheAlert() {
        // A line with no pipe, only two spaces between stats, still yields the hydration value,
        // and 7/20 is low enough to play the configured vanilla sound once.
        actionBar("❤ 20/20  🧪 7/20");
        assertEquals(List.of(ModConfig.get().vanillaSoundId), sounds());
    }

    @Test
    void onceAlertsOncePerSpellAndRepeatAgainAfterTheInterval() {
        ModConfig c = ModConfig.get();
        c.alertMode = ModConfig.AlertMode.ONCE;
        HungerAlertFeature.onActionBar("🧪 5/20");
        // In ONCE mode even a check an hour later plays nothing more, so the count stays at the 1
        // from the low reading.
        HungerAlertFeature.check(mc, System.currentTimeMillis() + 3_600_000L);
        assertEquals(1, sounds().size());
        HungerAlertFeature.onActionBar("🧪 15/20"); // drank: the spell ends
        // Because 15/20 ended the spell, 4/20 begins a new one and alerts again, making 2.
        HungerAlertFeature.onActionBar("🧪 4/20");
        assertEquals(2, sounds().size());

        HungerAlertFeature.onActionBar("🧪 15/20");
        c.alertMode = ModConfig.AlertMode.REPEAT;
        long now = System.currentTimeMillis();
        HungerAlertFeature.onActionBar("🧪 5/20");
        // In REPEAT mode the 5/20 reading alerts at once (3). A check one second later falls
        // inside the interval, while checkIntervalSeconds × 1000 + 1000 ms later is past it and
        // gives 4.
        HungerAlertFeature.check(mc, now + 1000);
        assertEquals(3, sounds().size(), "not again within the interval");
        HungerAlertFeature.check(mc, now + c.checkIntervalSeconds * 1000L + 1000);
        assertEquals(4, sounds().size());
    }

    @Test
    void aBrokenPatternOrAnUnmatchedLineNeverAlerts() {
        ModConfig c = ModConfig.get();
        // The first pattern fails to compile and the second compiles but has no capturing group,
        // so neither line may play a sound or throw.
        c.hydrationRegex = "🧪 (\\d+";
        HungerAlertFeature.onActionBar("🧪 1/20");
        c.hydrationRegex = "no group here";
        HungerAlertFeature.onActionBar("no group here");
        assertTrue(sounds().isEmpty());
    }

    @Test
    void deathDropsAWaypointAndRespawns() {
        class_746 p = mc.field_1724;
        // The expected block position is 10, 64, -4: each coordinate is floored, so -3.2 rounds
        // down to -4 rather than toward zero.
        p.x = 10.7; p.y = 64; p.z = -3.2;
        p.health = 0f;
        mc.tick();
        DeathWaypointFeature.DeathPoint dp = DeathWaypointFeature.current();
        assertNotNull(dp);
        assertEquals(List.of(10, 64, -4), List.of(dp.x, dp.y, dp.z));
        assertEquals("minecraft:overworld", dp.dim);
        assertEquals(1, p.respawnRequests);

        // Health is still 0 on this tick, yet no second respawn request may be sent.
        mc.tick();
        assertEquals(1, p.respawnRequests, "one respawn per death");
        DeathWaypointFeature.clear();
        assertNull(DeathWaypointFeature.current());
    }

    @Test
    void aWatchedItemInABootyChestPings() {
        ModConfig c = ModConfig.get();
        class_746 p = mc.field_1724;
        // Puts a nether star at slot index field_7545 of the inventory; addItemInHand then appends
        // its display name to the watched list.
        p.method_31548().method_5447(p.method_31548().field_7545, HudWidgetsTest.stack("minecraft:nether_star", 1));
        c.watchedItems = new ArrayList<>();
        LootPingFeature.addItemInHand(mc);
        assertEquals(List.of("Nether Star"), c.watchedItems);

        class_1277 chest = new class_1277(27);
        chest.method_5447(4, HudWidgetsTest.stack("minecraft:nether_star", 2));
        mc.method_1507(new class_465<>(new class_1707(5, p.method_31548(), chest, 3), p.method_31548(),
                class_2561.method_43470("Goblin Booty")));
        // Two ticks with the same booty screen open must give only one ping.
        mc.tick();
        mc.tick();
        assertEquals(List.of(c.lootPingVanillaSoundId), sounds());

        // A new menu titled "Chest" is not a booty chest, so the tick adds no sound.
        mc.method_1507(new class_465<>(new class_1707(6, p.method_31548(), chest, 3), p.method_31548(),
                class_2561.method_43470("Chest")));
        mc.tick();
        assertEquals(1, sounds().size(), "other chests don't ping");
    }
}
