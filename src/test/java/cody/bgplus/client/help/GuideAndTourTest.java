/*
 * Drives the help system through the shared client: a host screen's Guide button opens a
 * HelpScreen on a topic, a TourOverlay is stepped through with its Next, Back and Finish buttons,
 * and FirstRunPrompt opens the guide on the first join only. Each test finds buttons by label
 * among the current screen's children and reads drawn text from a recording draw context. tearDown
 * clears the screen and the player so one test's state does not reach the next.
 */
package cody.bgplus.client.help;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.FlatButton;
import cody.bgplus.client.gui.GuideButton;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The guide opened from a screen's Guide button, the setup tour stepped through, the first-run prompt. */
class GuideAndTourTest {
    /**
     * One client instance is used by every test, so screens and the player set here persist until
     * tearDown clears them.
     */
    private static final class_310 mc = class_310.method_1551();

    @BeforeAll
    static void env() { TestEnv.init(); }

    /**
     * Clearing both the current screen and the player keeps the first-join test's player and any
     * open screen from leaking into later tests.
     */
    @AfterEach
    void tearDown() { mc.method_1507(null); mc.field_1724 = null; }

    /** A screen with a Guide button, as the stats and party screens have. */
    static class Host extends class_437 {
        Host() { super(class_2561.method_43470("Host")); }
        /**
         * Adds a Guide button for the party-hud topic at 4, 4; the first test expects the reader
         * to open on the Party heading.
         */
        @Override protected void method_25426() { method_37063(GuideButton.create(this, "party-hud", 4, 4)); }
    }

    /**
     * Returns the first class_4185 child of the current screen whose label contains the text;
     * matching is by substring, so a longer label holding it also matches. A missing button throws
     * AssertionError instead of returning null, so the test fails at the lookup.
     */
    static net.minecraft.class_4185 button(String label) {
        for (var w : mc.field_1755.method_25396())
            if (w instanceof net.minecraft.class_4185 b && b.method_25369().getString().contains(label)) return b;
        throw new AssertionError("no button " + label);
    }

    /**
     * Renders the current screen into an 800x400 test draw context with the mouse at 0,0 and
     * returns the strings the context recorded.
     */
    static List<String> draw() {
        class_332 g = new class_332(800, 400);
        mc.field_1755.method_25394(g, 0, 0, 0f);
        return g.drawnText;
    }

    @Test
    void theGuideButtonOpensItsTopicAndEscapeReturns() {
        Host host = new Host();
        mc.method_1507(host);
        FlatButton b = (FlatButton) button("Guide");
        assertEquals(52, b.field_22758);
        b.method_25306();
        assertInstanceOf(HelpScreen.class, mc.field_1755);
        assertTrue(draw().contains("§lParty"), "the reader shows the party topic");
        // 256 is GLFW's Escape key code; it must bring back the host screen, not leave no screen.
        mc.field_1755.keyPress(256, 0, 0);
        assertSame(host, mc.field_1755);
    }

    @Test
    void theSetupTourStepsForwardAndBackThenReturns() {
        HelpTour tour = HelpTours.get("first-setup");
        Host host = new Host();
        mc.method_1507(new TourOverlay(host, tour));
        TourOverlay t = (TourOverlay) mc.field_1755;
        assertTrue(draw().contains("§lWelcome"));
        button("Next").method_25306();
        button("Next").method_25306();
        // Two Nexts from the start give 2 and one Back gives 1, so steps are counted from zero.
        assertEquals(2, t.step());
        button("Back").method_25306();
        assertEquals(1, t.step());
        while (t.step() < tour.steps.size() - 1) button("Next").method_25306();
        button("Finish").method_25306();
        assertSame(host, mc.field_1755);
    }

    @Test
    void everyTopicTheScreensNameExistsAndNestsUnderItsParent() {
        for (String id : List.of("getting-started", "stats-screen", "party-hud", "rune-shops", "rune-vault", "coin-counter", "booty",
                "profile-buffs", "cooldown", "xp-tracker", "action-bar", "chat-channel", "air", "minimap"))
            assertNotNull(HelpContent.byId(id), id);
        // rune-vault's only ancestor is runes, so it must not appear among the roots.
        assertEquals(List.of("runes"), HelpContent.ancestors("rune-vault"));
        assertTrue(HelpContent.roots().stream().noneMatch(e -> e.id.equals("rune-vault")));
        assertEquals("getting-started", HelpContent.roots().get(0).id, "ordered by order");
    }

    @Test
    void theFirstJoinOpensTheGuideOnceOnly() {
        ModConfig c = ModConfig.get();
        // setupPromptShown lives in the shared config, so its starting value is kept and put back
        // in finally whatever the outcome.
        boolean shown = c.setupPromptShown;
        try {
            c.setupPromptShown = false;
            mc.field_1724 = new class_746();
            FirstRunPrompt.register();
            // JOIN is fired directly with null handler and sender; the screen is checked only
            // after mc.tick(), which gives any deferred opening a chance to run.
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, mc);
            mc.tick();
            assertInstanceOf(HelpScreen.class, mc.field_1755);
            assertTrue(c.setupPromptShown);
            mc.method_1507(null);
            // A second join with the flag already set must leave no screen open.
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, mc);
            mc.tick();
            assertNull(mc.field_1755);
        } finally {
            c.setupPromptShown = shown;
        }
    }
}
