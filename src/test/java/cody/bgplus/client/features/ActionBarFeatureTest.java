/*
 * Tests the custom action bar by sending text through the ALLOW_GAME receive event as an overlay
 * message. It then checks the event's result, the text ActionBarTracker keeps, what the HUD
 * callback draws, and what the profession, session and sound state record. setUp runs once for the
 * class, so the player and server entry set there are shared by every test, as are ModConfig and
 * the static trackers. Each test that changes a setting puts it back in a finally block.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.ActionBarTracker;
import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.SessionTracker;
import cody.bgplus.client.config.ModConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ActionBarFeatureTest {
    /**
     * Directory returned by TestEnv.init; the XP rate test reads the saved rate file from under
     * it.
     */
    private static Path runDir;

    @BeforeAll
    static void setUp() {
        runDir = TestEnv.init();
        new HungerAlertFeature().register(); // before the bar, as the mod registers them
        new ActionBarFeature().register();
        class_310.method_1551().field_1724 = new class_746();
        class_310.method_1551().serverEntry = null;
    }

    /**
     * The second argument marks the text as an overlay line; the result is false when any
     * registered listener holds it back from the vanilla display.
     */
    private static boolean actionBar(String text) {
        return ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(class_2561.method_43470(text), true);
    }

    @Test
    void theBarIsRedrawnInColumnsWithoutTheChannelAndHidesTheVanillaLine() {
        ModConfig cfg = ModConfig.get();
        cfg.actionBarEnabled = true;
        try {
            // With the custom bar on, the vanilla line is suppressed, yet the raw text is still
            // kept so the HUD callback can redraw it as columns.
            assertFalse(actionBar("❤ 20/20 | ✦ 50/100 | ✉ Town"), "the vanilla line is held back");
            assertEquals("❤ 20/20 | ✦ 50/100 | ✉ Town", ActionBarTracker.lastText);
            class_332 g = new class_332(427, 240);
            HudRenderCallback.EVENT.invoker().onHudRender(g, partial -> 0f);
            assertTrue(g.drawnText.contains("❤ 20/20") && g.drawnText.contains("✦ 50/100"), g.drawnText.toString());
            assertFalse(g.drawnText.contains("✉ Town"), "the excluded channel column is not a stat");
            // Sets hydration to 20/20 first, so the 7/20 that follows starts a new low spell and
            // plays exactly one sound after the list is cleared.
            actionBar("🧪 20/20");
            class_310.method_1551().method_1483().played.clear();
            assertFalse(actionBar("❤ 20/20 | 🧪 7/20"));
            assertEquals(1, class_310.method_1551().method_1483().played.size(), "the thirst alert reads the held-back bar");
        } finally {
            // Restoring in finally keeps a failed assertion from leaving the bar on for the later
            // tests.
            cfg.actionBarEnabled = false;
        }
        assertTrue(actionBar("❤ 20/20"), "with the custom bar off the vanilla line stays");
    }

    @Test
    void aMalformedSplitRegexFallsBackToThePipe() {
        ModConfig cfg = ModConfig.get();
        String split = cfg.actionBarSplitRegex;
        // "[" is an unclosed character class and cannot compile as a pattern, so the feature has
        // to fall back to splitting on the pipe instead of throwing.
        cfg.actionBarSplitRegex = "[";
        try {
            assertDoesNotThrow(() -> actionBar("❤ 20/20 | ✦ 50/100"));
            // The previous call stored the line, so segmentsOrPlaceholder splits the stored text
            // into two trimmed columns.
            assertEquals(java.util.List.of("❤ 20/20", "✦ 50/100"), ActionBarFeature.segmentsOrPlaceholder(cfg));
        } finally {
            cfg.actionBarSplitRegex = split;
        }
    }

    @Test
    void xpGainsFeedTheProfessionTrackerAndItsRates() throws Exception {
        // Clearing both trackers makes Mining the only profession, at index 0, with totals
        // starting from zero.
        ProfessionTracker.professions.clear();
        SessionTracker.reset();
        actionBar("❤ 20/20 | +12 Mining XP [120] (45.5%)");
        // A gain without the bracketed total and percent still counts, giving 12 + 8 = 20.
        actionBar("+8 Mining XP");
        ProfessionTracker.Entry mining = ProfessionTracker.professions.get(0);
        assertEquals("Mining", mining.name);
        assertEquals(20, mining.xpSinceLastSnapshot);
        assertEquals(20L, SessionTracker.xpDescending().get("Mining"));

        ModConfig cfg = ModConfig.get();
        long now = System.currentTimeMillis();
        ActionBarFeature.tickRates(cfg, now);
        // The second tick lands exactly one update interval after the first, so the rate is 20 XP
        // over xpRateUpdateMinutes × 60000 ms; with a 5-minute interval that is 20 / 300000 per
        // ms.
        ActionBarFeature.tickRates(cfg, now + cfg.xpRateUpdateMinutes * 60_000L);
        assertEquals(20f / (cfg.xpRateUpdateMinutes * 60_000f), mining.cachedXpRatePerMs, 1e-9);
        assertEquals(20, mining.allTimeTotalXp);
        assertTrue(Files.readString(runDir.resolve("bgplus/xp-rate-stats.json")).contains("Mining"));
    }

    @Test
    void splitColumnsGetTheirOwnPlaceAndTheChannelCycles() {
        ModConfig cfg = ModConfig.get();
        class_310 mc = class_310.method_1551();
        actionBar("❤ 20/20 | ✦ 50/100");
        // Placing column 1 while the position lists are empty must pad them, so both X and Y reach
        // size 2.
        ActionBarFeature.setStatPos(cfg, 1, 0.5f, 0.25f);
        assertEquals(2, cfg.actionBarStatX.size(), "the lists grow up to the placed column");
        int[] b = ActionBarFeature.getStatBounds(mc, cfg, 1, ActionBarFeature.segmentsOrPlaceholder(cfg));
        // The left bound is the X fraction times method_4486() of method_22683(), cast to int.
        assertEquals((int) (0.5f * mc.method_22683().method_4486()), b[0]);
        // Clearing the positions keeps the later tests on the default layout.
        cfg.actionBarStatX.clear();
        cfg.actionBarStatY.clear();

        java.util.List<String> sent = new java.util.ArrayList<>();
        // The listener stays registered after this test, so only the last two commands sent are
        // compared.
        net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents.COMMAND.register(sent::add);
        assertTrue(ActionBarFeature.cycleChannel(mc, cfg));
        assertTrue(ActionBarFeature.cycleChannel(mc, cfg));
        assertEquals(java.util.List.of("townychat:lc", "townychat:tc"), sent.subList(sent.size() - 2, sent.size()));
    }
}
