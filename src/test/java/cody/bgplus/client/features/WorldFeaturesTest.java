/*
 * Exercises several world features in a small in-memory world: structure detection and scoring,
 * map tile export and reset, spell cycling through hotbar slots, bite cues and chat filtering
 * while fishing, and a key that triggers item use while the window is unfocused. The features are
 * registered once for the class. inWorld gives each test a fresh player, field_1761, a resource
 * world and an empty sound log, and saves the config switches that restore later puts back.
 * restore also resets held keys and window focus. Most tests drive the behaviour with mc.tick()
 * and then read the sound log, the selected slot or the use count.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.CooldownTracker;
import cody.bgplus.client.config.ModConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_1536;
import net.minecraft.class_1661;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_636;
import net.minecraft.class_746;
import net.minecraft.class_7923;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.lwjgl.glfw.GLFW;

/** Structure prints, map tiles, spell cycling, fishing cues and the tabbed-out click. */
class WorldFeaturesTest {
    private static final class_310 mc = class_310.method_1551();
    private static Path runDir;
    /**
     * Config switches saved before each test and restored after it, since the tests flip them.
     */
    private boolean fishing, suppress, bigPb, cycler, tabbed;

    @BeforeAll
    static void register() {
        runDir = TestEnv.init();
        new FishingUtilsFeature().register();
        new SpellCyclerFeature().register();
        TabbedOutClickFeature.get().install();
    }

    @BeforeEach
    void inWorld() {
        ModConfig c = ModConfig.get();
        fishing = c.fishingUtilsEnabled; suppress = c.fishingChatSuppressEnabled; bigPb = c.fishingChatSuppressBigPb;
        cycler = c.spellCyclerEnabled; tabbed = c.fishingTabbedOutRightClick;
        mc.field_1724 = new class_746();
        mc.field_1761 = new class_636();
        mc.field_1687 = HudWidgetsTest.world("minecraft:resource");
        mc.field_1755 = null;
        // Emptying the played-sound log lets each test count cues from zero.
        mc.method_1483().played.clear();
        // Forgets structures found by earlier tests, so the found-once check starts clean.
        StructurePrintFeature.clearScans();
    }

    @AfterEach
    void restore() {
        ModConfig c = ModConfig.get();
        c.fishingUtilsEnabled = fishing; c.fishingChatSuppressEnabled = suppress; c.fishingChatSuppressBigPb = bigPb;
        c.spellCyclerEnabled = cycler; c.fishingTabbedOutRightClick = tabbed;
        mc.field_1690.field_1904.method_23481(false);
        class_3675.pressedKeys.clear();
        mc.windowFocused = true;
        mc.field_1724 = null;
        mc.field_1761 = null;
        mc.field_1687 = null;
    }

    /**
     * Looks up id in field_41175 and sets that block at x,y,z in the current field_1687.
     */
    private static void block(int x, int y, int z, String id) {
        mc.field_1687.method_8501(new class_2338(x, y, z),
                class_7923.field_41175.method_17966(class_2960.method_60654(id)).get().method_9564(), 3);
    }

    @Test
    void aRuinedPortalNearbyIsFoundOnceAndNamesChestsNearIt() {
        // The player stands at 100,64,100, with a four-high obsidian column three blocks east and
        // crying obsidian and netherrack beside it.
        mc.field_1724.x = 100; mc.field_1724.y = 64; mc.field_1724.z = 100;
        for (int i = 0; i < 4; i++) block(103, 64 + i, 100, "minecraft:obsidian");
        block(104, 64, 100, "minecraft:crying_obsidian");
        block(104, 63, 100, "minecraft:netherrack");
        block(105, 63, 100, "minecraft:netherrack");
        StructurePrintFeature.scan(mc);
        // The portal is reported within 32 blocks of 110,110 but not from 300,300.
        assertEquals("Ruined Portal", StructurePrintFeature.detectedNameNear(110, 110, 32));
        assertNull(StructurePrintFeature.detectedNameNear(300, 300, 32));
        assertEquals(1, mc.method_1483().played.size(), "the find is cued");
        // A second scan of the same blocks plays no new sound.
        StructurePrintFeature.scan(mc);
        assertEquals(1, mc.method_1483().played.size(), "the same structure is not found twice");
        // Right after the find, nothing is old enough to be pruned.
        assertEquals(0, StructurePrintFeature.pruneOldCycle());
    }

    @Test
    void printsScoreByTheShareOfBlockCountsMet() {
        java.util.Map<String, Integer> counts = java.util.Map.of("minecraft:obsidian", 4, "minecraft:netherrack", 1);
        // For 4 obsidian and 1 netherrack, PORTAL scores 25, the percentage share of its block
        // counts that these numbers meet.
        assertEquals(25, StructurePrintFeature.score(StructurePrintFeature.PORTAL, counts));
    }

    @Test
    void mapCaptureWritesTheChunkTileAndResetDeletesIt() {
        // The player at 5,70,5 lies in chunk 0,0, so the tile written is 0_0.json.
        mc.field_1724.x = 5; mc.field_1724.y = 70; mc.field_1724.z = 5;
        block(3, 68, 4, "minecraft:grass_block");
        MapExportFeature.capture(mc);
        Path tile = MapExportFeature.tilesDir(mc.field_1687).resolve("0_0.json");
        assertTrue(Files.isRegularFile(tile));
        // resetLocalTiles returns the number of tile files it deleted, one here, and -1 when there
        // is no world.
        assertEquals(1, MapExportFeature.resetLocalTiles());
        assertFalse(Files.exists(tile));
        mc.field_1687 = null;
        assertEquals(-1, MapExportFeature.resetLocalTiles(), "no world, no reset");
    }

    @Test
    void releasingUseMovesToTheNextReadySpell() {
        ModConfig c = ModConfig.get();
        // With INDIVIDUAL and RIGHT, the selection advances when field_1904 is released, not while
        // it is held.
        c.spellCyclerEnabled = true;
        c.spellCycleTrigger = ModConfig.SpellCycleTrigger.INDIVIDUAL;
        c.spellCycleDirection = ModConfig.SpellCycleDirection.RIGHT;
        class_1661 inv = mc.field_1724.method_31548();
        inv.method_5447(0, HudWidgetsTest.stack("minecraft:blaze_rod", 1));
        inv.method_5447(2, HudWidgetsTest.stack("minecraft:stick", 1));
        inv.method_5447(5, HudWidgetsTest.stack("minecraft:bone", 1));
        inv.field_7545 = 0;
        mc.field_1690.field_1904.method_23481(true);
        mc.tick();
        assertEquals(0, inv.field_7545, "nothing moves while held");
        mc.field_1690.field_1904.method_23481(false);
        mc.tick();
        // Only slots 0, 2 and 5 hold items, so a release moves from slot 0 to the next filled
        // slot, 2.
        assertEquals(2, inv.field_7545);

        // A 60-second cooldown named Bone makes slot 5 not ready, so going right from slot 2 skips
        // it and wraps round to 0.
        CooldownTracker.start("Bone", 60_000);
        assertEquals(0, SpellCyclerFeature.next(inv, c), "a spell cooling down is skipped, wrapping round");
        // With cooldowns ignored and BACK_AND_FORTH, slot 2 goes on to 5, and 5, the last filled
        // slot, turns back to 2.
        c.spellCycleDirection = ModConfig.SpellCycleDirection.BACK_AND_FORTH;
        c.spellCycleRespectCooldown = false;
        inv.field_7545 = 2;
        assertEquals(5, SpellCyclerFeature.next(inv, c));
        inv.field_7545 = 5;
        assertEquals(2, SpellCyclerFeature.next(inv, c), "turns round at the last spell");
        // Puts back shared settings that restore does not save.
        c.spellCycleRespectCooldown = true;
        c.spellCycleDirection = ModConfig.SpellCycleDirection.RIGHT;
    }

    @Test
    void aBobberPulledUnderPlaysTheBiteSound() {
        ModConfig c = ModConfig.get();
        c.fishingUtilsEnabled = true;
        // Position and velocity are set by hand: falling through air, then still in water, then
        // pulled down in water, where only the last counts as a bite.
        class_1536 bobber = new class_1536();
        bobber.world = mc.field_1687;
        bobber.y = 70;
        bobber.velocity = new class_243(0, -0.3, 0);
        mc.field_1724.field_7513 = bobber;
        mc.tick();
        assertTrue(mc.method_1483().played.isEmpty(), "a bobber falling through the air is quiet");
        bobber.y = 62;
        block(0, 62, 0, "minecraft:water");
        bobber.velocity = class_243.field_1353;
        mc.tick();
        mc.tick();
        assertTrue(mc.method_1483().played.isEmpty(), "a floating bobber is quiet");
        bobber.velocity = new class_243(0, -0.3, 0);
        mc.tick();
        mc.tick();
        // Two ticks of the downward pull still give just one sound.
        assertEquals(1, mc.method_1483().played.size(), "one cue per bite");
    }

    @Test
    void personalBestLinesAreHiddenWhenAskedButStillLogged() {
        ModConfig c = ModConfig.get();
        c.fishingUtilsEnabled = true;
        c.fishingChatSuppressEnabled = true;
        c.fishingChatSuppressBigPb = true;
        String pb = "New personal best! Biggest Salmon: 51.2 cm";
        // Returning false from ALLOW_GAME hides the line; a Biggest line is hidden because
        // fishingChatSuppressBigPb is on, while a Smallest line passes through.
        assertFalse(ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(class_2561.method_43470(pb), false));
        assertTrue(ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(
                class_2561.method_43470("New personal best! Smallest Salmon: 3 cm"), false), "that reason is off");
        c.fishingChatSuppressEnabled = false;
        // With the master switch off, suppressed returns false even though the big-PB option is
        // still on.
        assertFalse(FishingUtilsFeature.suppressed(pb, c), "the master switch");
    }

    @Test
    void theKeyRightClicksOnlyWhileTabbedOut() {
        ModConfig c = ModConfig.get();
        c.fishingTabbedOutRightClick = true;
        // Right Alt is held while the window is focused, and no use follows.
        class_3675.pressedKeys.add(GLFW.GLFW_KEY_RIGHT_ALT);
        mc.tick();
        assertEquals(0, mc.field_1761.itemUses, "focused: the game handles its own keys");
        // The key is released and ticked once, so the next press while unfocused counts as a new
        // press.
        class_3675.pressedKeys.clear();
        mc.tick();
        mc.windowFocused = false;
        class_3675.pressedKeys.add(GLFW.GLFW_KEY_RIGHT_ALT);
        mc.tick();
        // Two ticks with the key held still give one use, so uses are counted per press, not per
        // tick.
        mc.tick();
        assertEquals(1, mc.field_1761.itemUses, "one use per press");
        // keyCode turns a key name such as f8 into its GLFW code and returns -1 for an unknown
        // name.
        assertEquals(GLFW.GLFW_KEY_F8, TabbedOutClickFeature.keyCode("f8"));
        assertEquals(-1, TabbedOutClickFeature.keyCode("NOT_A_KEY"));
    }
}
