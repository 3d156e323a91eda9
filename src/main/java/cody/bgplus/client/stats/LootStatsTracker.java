/*
 * Keeps every looted chest in an in-memory list that load() refills from JSON and addRecord()
 * extends, rewriting the whole file each time. The instance methods filter that list by time and
 * dimension; the static helpers then narrow a given list by structure and total its items. Time
 * windows come from sinceMs, whose cycle start is the value handed to setServerCycleStartMs when
 * positive, else Monday 00:00 UTC of the current week. Instance methods are synchronized; the
 * static helpers only touch the list they are given, such as the copy query() returns.
 */
package cody.bgplus.client.stats;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Every looted chest, kept in {@code bgplus/loot-records.json}, and the per-item statistics the
 * Stats screen shows over a time window. In the Myrk, "this week" is the current Myrk cycle: from
 * the reset time the community server reports, else from Monday 00:00 UTC.
 */
@Environment(EnvType.CLIENT)
public final class LootStatsTracker {
    /**
     * No pretty printing, so the records file is written as compact JSON.
     */
    private static final Gson GSON = new Gson();
    /**
     * Built eagerly when the class loads, so get() needs no locking.
     */
    private static final LootStatsTracker INSTANCE = new LootStatsTracker();
    /**
     * Volatile so a value set on one thread is seen by currentMyrkCycleStartMs on another without
     * a lock.
     */
    private static volatile long serverCycleStartMs;

    /**
     * Append order; query() returns records in this order.
     */
    private final List<LootRecord> records = new ArrayList<>();

    private LootStatsTracker() {}

    public static LootStatsTracker get() {
        return INSTANCE;
    }

    @Environment(EnvType.CLIENT)
    public enum TimeWindow {
        TODAY("Today"), THIS_WEEK("This cycle"), ALL_TIME("All time");

        public final String label;

        TimeWindow(String label) { this.label = label; }
    }

    /** Totals of one item over a set of chests. */
    @Environment(EnvType.CLIENT)
    public static final class ItemStats {
        public String itemId;
        public String displayName;
        public int total, maxInOneChest, chestsContaining;
        public double avgPerChest;
    }

    /** The Myrk reset time the community server reports; 0 or less is ignored. */
    public static void setServerCycleStartMs(long ms) {
        serverCycleStartMs = ms;
    }

    public static long currentMyrkCycleStartMs() {
        // Read once into a local so the check and the return see the same value.
        long server = serverCycleStartMs;
        if (server > 0) return server;
        // previousOrSame keeps a Monday and otherwise steps back, so on a Wednesday it goes back
        // two days; the day starts at UTC midnight whatever the local zone.
        return LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    public static long sinceMs(TimeWindow w) {
        return switch (w) {
            // Local midnight in the system zone, unlike the cycle start, which is in UTC.
            case TODAY -> LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            case THIS_WEEK -> currentMyrkCycleStartMs();
            case ALL_TIME -> 0L;
        };
    }

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/loot-records.json");
    }

    public synchronized void load() {
        records.clear();
        Path p = file();
        if (!Files.exists(p)) return;
        try {
            List<LootRecord> read = GSON.fromJson(Files.readString(p), new TypeToken<List<LootRecord>>() {}.getType());
            // Records without a dimensionId are dropped, because hasRecordAt and query call
            // dimensionId.equals on every record.
            if (read != null) for (LootRecord r : read) if (r != null && r.dimensionId != null) records.add(r);
        } catch (IOException | RuntimeException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not read {}: {}", p, e.toString());
        }
    }

    public synchronized void addRecord(LootRecord record) {
        // Added before the write; if writing fails the record stays in memory and is written with
        // the next successful addRecord.
        records.add(record);
        Path p = file();
        try {
            Files.createDirectories(p.getParent());
            // The full list is rewritten for each chest, so the write grows with the number of
            // records.
            Files.writeString(p, GSON.toJson(records));
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not write {}: {}", p, e.toString());
        }
    }

    public synchronized int getTotalRecords() {
        return records.size();
    }

    /** True when this chest was already recorded at or after {@code sinceMs}. */
    public synchronized boolean hasRecordAt(String dimId, int x, int y, int z, long sinceMs) {
        for (LootRecord r : records) {
            // Exact block coordinates and dimension must match; a record older than sinceMs does
            // not count, so the same chest reads as unrecorded in a later window.
            if (r.timestamp >= sinceMs && r.chestX == x && r.chestY == y && r.chestZ == z && r.dimensionId.equals(dimId)) return true;
        }
        return false;
    }

    public synchronized int chestsSince(long sinceMs) {
        return (int) records.stream().filter(r -> r.timestamp >= sinceMs).count();
    }

    /** The records of a dimension since {@code sinceMs}, oldest first. */
    public synchronized List<LootRecord> query(String dimId, long sinceMs) {
        // A new list is returned, but it holds the same LootRecord objects as the tracker.
        List<LootRecord> out = new ArrayList<>();
        for (LootRecord r : records) if (r.timestamp >= sinceMs && r.dimensionId.equals(dimId)) out.add(r);
        return out;
    }

    /** The structure names among the records, in first-seen order. */
    public static List<String> structureTypes(List<LootRecord> records) {
        Set<String> out = new LinkedHashSet<>();
        // Null and blank names are skipped; the set drops repeats while keeping the first
        // position.
        for (LootRecord r : records) if (r.structureType != null && !r.structureType.isBlank()) out.add(r.structureType);
        return new ArrayList<>(out);
    }

    /** Chests among the records, only those of {@code structure} unless it is null. */
    public static int chestCount(List<LootRecord> records, String structure) {
        // With a non-null structure, records whose structureType is null never match, since
        // equals(null) is false.
        return (int) records.stream().filter(r -> structure == null || structure.equals(r.structureType)).count();
    }

    /** Per-item totals over the chests (of one structure, or all when null), most looted first. */
    public static List<ItemStats> computeItemStats(List<LootRecord> records, String structure) {
        // Keyed by id plus display name, so "minecraft:stick|Wand" and a plain "minecraft:stick"
        // are counted apart.
        Map<String, ItemStats> by = new LinkedHashMap<>();
        int chests = 0;
        for (LootRecord r : records) {
            if (structure != null && !structure.equals(r.structureType)) continue;
            // Every chest of the structure counts here, even one with no items, so the average
            // spreads over all of them.
            chests++;
            // Stacks of one item in one chest are summed first: stacks of 16 and 8 give 24,
            // counted once in chestsContaining and as 24 for maxInOneChest.
            Map<String, Integer> inChest = new LinkedHashMap<>();
            for (LootRecord.ItemEntry e : r.items) {
                if (e == null || e.id == null) continue;
                String key = e.displayName != null ? e.id + "|" + e.displayName : e.id;
                inChest.merge(key, e.count, Integer::sum);
                by.computeIfAbsent(key, k -> {
                    ItemStats s = new ItemStats();
                    s.itemId = e.id;
                    s.displayName = e.displayName;
                    return s;
                });
            }
            for (Map.Entry<String, Integer> en : inChest.entrySet()) {
                ItemStats s = by.get(en.getKey());
                s.total += en.getValue();
                s.chestsContaining++;
                s.maxInOneChest = Math.max(s.maxInOneChest, en.getValue());
            }
        }
        List<ItemStats> out = new ArrayList<>(by.values());
        // The average divides by all chests in scope, not only those holding the item: a total of
        // 24 over 4 chests gives 6.0; with no chests it is 0.
        for (ItemStats s : out) s.avgPerChest = chests == 0 ? 0 : (double) s.total / chests;
        // Descending by total; the stable sort keeps first-seen order among ties.
        out.sort((a, b) -> Integer.compare(b.total, a.total));
        return out;
    }
}
