/*
 * Checks LootStatsTracker's persistence, its position lookup and its per-item aggregation over
 * hand-built LootRecord chests, plus how the Myrk cycle start is chosen. Every chest built here is
 * in minecraft:resource at y 64 and z 0, so records differ only in timestamp, x, structure and
 * items.
 */
package cody.bgplus.client.stats;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LootStatsTrackerTest {
    /**
     * items must alternate a String id and an Integer count. An odd length or a wrong type fails
     * with an index or cast exception.
     */
    private static LootRecord chest(long t, int x, String structure, Object... items) {
        LootRecord r = new LootRecord();
        r.timestamp = t; r.dimensionId = "minecraft:resource"; r.chestX = x; r.chestY = 64; r.chestZ = 0; r.structureType = structure;
        for (int i = 0; i < items.length; i += 2) {
            LootRecord.ItemEntry e = new LootRecord.ItemEntry();
            e.id = (String) items[i]; e.displayName = e.id; e.count = (Integer) items[i + 1];
            r.items.add(e);
        }
        return r;
    }

    @Test
    void recordedChestsArePersistedAndAggregatedPerItem() throws Exception {
        Path file = TestEnv.init().resolve("bgplus/loot-records.json");
        // Deleting the file and then loading empties the singleton, so only the three records
        // added below exist.
        Files.deleteIfExists(file);
        LootStatsTracker t = LootStatsTracker.get();
        t.load();
        t.addRecord(chest(1_000, 1, "Tower", "minecraft:gold_ingot", 2, "minecraft:gold_ingot", 3, "minecraft:bread", 1));
        t.addRecord(chest(2_000, 2, "Tower", "minecraft:gold_ingot", 1));
        t.addRecord(chest(3_000, 3, "Hut", "minecraft:bread", 4));
        // Reloading confirms the three records come back from the file.
        t.load();

        assertEquals(3, t.getTotalRecords());
        // The chest at x 2 was recorded at 2_000. A since-time of 1_500 finds it; 2_500 does not.
        assertTrue(t.hasRecordAt("minecraft:resource", 2, 64, 0, 1_500));
        assertFalse(t.hasRecordAt("minecraft:resource", 2, 64, 0, 2_500), "older than the window");
        List<LootRecord> all = t.query("minecraft:resource", 0);
        // Structure types are listed in first-seen order: Tower from records one and two, then
        // Hut.
        assertEquals(List.of("Tower", "Hut"), LootStatsTracker.structureTypes(all));
        assertEquals(2, LootStatsTracker.chestCount(all, "Tower"));

        LootStatsTracker.ItemStats gold = LootStatsTracker.computeItemStats(all, "Tower").get(0);
        assertEquals("minecraft:gold_ingot", gold.itemId);
        // Gold in Tower chests is 2 + 3 in the first chest and 1 in the second. That gives total
        // 6, at most 5 in one chest, 2 chests, and 6 / 2 = 3.0 per chest.
        assertEquals(6, gold.total);
        assertEquals(5, gold.maxInOneChest, "stacks of one chest add up");
        assertEquals(2, gold.chestsContaining);
        assertEquals(3.0, gold.avgPerChest, 1e-9);
    }

    @Test
    void theCycleStartsAtTheServersResetWhenKnown() {
        // With 0 as the server start, the cycle start falls back to a computed instant that lands
        // on a Monday in UTC.
        LootStatsTracker.setServerCycleStartMs(0);
        long monday = LootStatsTracker.currentMyrkCycleStartMs();
        assertEquals(java.time.DayOfWeek.MONDAY, java.time.Instant.ofEpochMilli(monday).atZone(java.time.ZoneOffset.UTC).getDayOfWeek());
        LootStatsTracker.setServerCycleStartMs(123_456L);
        try {
            assertEquals(123_456L, LootStatsTracker.sinceMs(LootStatsTracker.TimeWindow.THIS_WEEK));
        } finally {
            // The finally block resets the static server start, so later tests get the fallback
            // again.
            LootStatsTracker.setServerCycleStartMs(0);
        }
    }
}
