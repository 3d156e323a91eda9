/*
 * Tests booty-chest tracking in the "minecraft:resource" dimension. A chest counts as found when a
 * tick runs with the hit target field_1765 on a chest block, and as looted when a screen titled
 * Goblin Booty opens. Chests are grouped into clusters by the configured radius, pruned by the
 * server cycle start, and exported to or imported from files under bgplus/exports.
 * BootyStateManager.get() returns a shared instance that is cleared before each test, and the
 * cycle start is set to 0 before and after each one.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.LootStatsTracker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1277;
import net.minecraft.class_1707;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_465;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Booty chests: found and looted in the Myrk, clustered, shown, exported and imported. */
class BootyTrackerTest {
    private static final class_310 mc = class_310.method_1551();
    /**
     * Dimension id the tracker counts chests in; the overworld test shows chests elsewhere are
     * ignored.
     */
    private static final String MYRK = "minecraft:resource";
    private static Path runDir;

    @BeforeAll
    static void register() {
        runDir = TestEnv.init();
        new BootyTrackerFeature().register();
        new BootyHudFeature().register();
    }

    @BeforeEach
    void inTheMyrk() {
        BootyStateManager.get().clearChests();
        // A cycle start of 0 keeps every chest marked during the test inside the current cycle.
        LootStatsTracker.setServerCycleStartMs(0);
        mc.field_1724 = new class_746();
        mc.field_1687 = HudWidgetsTest.world(MYRK);
        mc.field_1755 = null;
    }

    @AfterEach
    void leave() {
        mc.method_1507(null);
        mc.field_1765 = null;
        mc.field_1724 = null;
        mc.field_1687 = null;
        LootStatsTracker.setServerCycleStartMs(0);
    }

    @Test
    void aChestInViewIsFoundAndOpeningItsBootyScreenLootsIt() {
        class_2338 pos = new class_2338(100, 64, 200);
        // Places the block at pos and points field_1765 at it, so the next tick sees the chest.
        mc.field_1687.method_8501(pos, class_2246.field_10034.method_9564(), 3);
        mc.field_1765 = new class_3965(pos);
        mc.tick();
        assertEquals(1, BootyStateManager.get().chestCount());
        assertEquals(0, BootyStateManager.get().lootedCount());

        class_746 p = mc.field_1724;
        class_1707 menu = new class_1707(3, p.method_31548(), new class_1277(27), 3);
        // Opening a Goblin Booty screen while that chest is known marks it looted on the next
        // tick.
        mc.method_1507(new class_465<>(menu, p.method_31548(), class_2561.method_43470("Goblin Booty")));
        mc.tick();
        assertEquals(1, BootyStateManager.get().lootedCount());

        List<String> drawn = HudWidgetsTest.hud();
        // The HUD shows looted over found chests and the number of clusters.
        assertTrue(drawn.contains("Chests: 1/1") && drawn.contains("Structures: 1"), drawn.toString());
    }

    @Test
    void chestsOutsideTheMyrkAreNotTracked() {
        mc.field_1687 = HudWidgetsTest.world("minecraft:overworld");
        class_2338 pos = new class_2338(1, 64, 1);
        mc.field_1687.method_8501(pos, class_2246.field_10034.method_9564(), 3);
        mc.field_1765 = new class_3965(pos);
        mc.tick();
        assertEquals(0, BootyStateManager.get().chestCount());
        assertFalse(HudWidgetsTest.hud().stream().anyMatch(s -> s.startsWith("Chests:")));
    }

    @Test
    void nearbyChestsClusterAndABridgingChestJoinsClustersKeepingTheName() {
        BootyStateManager b = BootyStateManager.get();
        int r = ModConfig.get().clusterRadius;
        b.markFound(MYRK, 0, 60, 0);
        // Chests at 0 and 2r are too far apart to share a cluster, so there are two; the later
        // chest at r is within r of both and merges them.
        b.markFound(MYRK, 2 * r, 60, 0);
        assertEquals(2, b.clusterCount());
        b.autoLabelCluster(2 * r, 0, "Alch Hut");
        b.markFound(MYRK, r, 60, 0);
        assertEquals(1, b.clusterCount());
        BootyStateManager.Cluster c = b.getClusterAt(0, 0);
        // The merged cluster keeps the label given to the cluster at 2r.
        assertEquals("Alch Hut", c.structureName);
        assertEquals(c.id, b.getClusterAt(2 * r, 0).id);
        // Far from every chest no cluster is found, so the lookup gives null.
        assertNull(b.getClusterAt(10 * r, 0));
        // markFound returns true only for a chest not seen before.
        assertFalse(b.markFound(MYRK, 0, 60, 0), "a known chest is not new");
    }

    @Test
    void chestsFromBeforeTheCycleArePruned() {
        BootyStateManager b = BootyStateManager.get();
        b.markFound(MYRK, 0, 60, 0);
        // A cycle start a minute in the future makes the chest older than the cycle; pruneOldCycle
        // returns the count removed, 1, and leaves no clusters.
        LootStatsTracker.setServerCycleStartMs(System.currentTimeMillis() + 60_000);
        assertEquals(1, b.pruneOldCycle());
        assertEquals(0, b.clusterCount());
    }

    @Test
    void exportThenImportRestoresTheChestsAndTheirLootedMarks() throws Exception {
        BootyStateManager b = BootyStateManager.get();
        b.markFound(MYRK, 5, 60, 5);
        // markLooted on a chest never found also records it, so the export holds 2 chests, 1 of
        // them looted.
        b.markLooted(MYRK, 300, 61, 300);
        // The export command returns the bare file name it wrote under bgplus/exports.
        String name = BootyTrackerFeature.handleExportCommand(mc);
        assertTrue(Files.isRegularFile(runDir.resolve("bgplus/exports/" + name)));

        b.clearChests();
        assertEquals(2, BootyTrackerFeature.handleImportCommand(mc, name));
        assertEquals(2, b.chestCount());
        assertEquals(1, b.lootedCount());
        // Both chests are already known, so a second import adds 0.
        assertEquals(0, BootyTrackerFeature.handleImportCommand(mc, name), "importing again adds nothing");
    }

    @Test
    void importOfAMissingOrBrokenFileFails() throws Exception {
        // A missing file and a file that is not valid JSON both give -1.
        assertEquals(-1, BootyTrackerFeature.handleImportCommand(mc, "nope.json"));
        Files.createDirectories(runDir.resolve("bgplus/exports"));
        Files.writeString(runDir.resolve("bgplus/exports/bad.json"), "{not json");
        assertEquals(-1, BootyTrackerFeature.handleImportCommand(mc, "bad.json"));
    }
}
