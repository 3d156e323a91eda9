package cody.bgplus.client.tooltips;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.community.CommunityClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

/**
 * Observed roll ranges per (item id, revision): the lowest and highest value seen for each stat
 * key. Local observations are kept in {@code bgplus/item-rolls.json}; new extremes are queued for
 * the community pool, and the community's ranges are merged in on lookup.
 */
@Environment(EnvType.CLIENT)
public final class TooltipItemDB {
    private TooltipItemDB() {}

    /** The lowest and highest value seen for one stat. */
    @Environment(EnvType.CLIENT)
    public static final class MinMax {
        public double min, max;

        MinMax(double min, double max) { this.min = min; this.max = max; }
    }

    /** Every stat range known for one item revision. */
    @Environment(EnvType.CLIENT)
    public static final class Entry {
        public final Map<String, MinMax> stats = new LinkedHashMap<>();
    }

    private static final Gson GSON = new Gson();
    private static final Map<String, Entry> LOCAL = new LinkedHashMap<>();
    private static final Map<String, Entry> COMMUNITY = new HashMap<>();
    /** New local extremes not yet submitted, keyed item|revision|stat. */
    private static final Map<String, CommunityClient.ItemStatRange> PENDING = new LinkedHashMap<>();
    private static boolean dirty = false;

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/item-rolls.json");
    }

    private static String key(String itemId, @Nullable Integer revision) {
        return itemId + "|" + (revision == null ? "-" : revision);
    }

    @Nullable
    private static Integer revisionOf(String key) {
        String r = key.substring(key.lastIndexOf('|') + 1);
        return r.equals("-") ? null : Integer.valueOf(r);
    }

    public static void load() {
        LOCAL.clear();
        dirty = false;
        Path f = file();
        if (!Files.exists(f)) return;
        try {
            Map<String, Entry> m = GSON.fromJson(Files.readString(f), new TypeToken<Map<String, Entry>>() {}.getType());
            if (m != null) LOCAL.putAll(m);
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] item-rolls.json load failed: {}", e.getMessage());
        }
    }

    public static void saveIfDirty() {
        if (!dirty) return;
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(LOCAL));
            dirty = false;
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] item-rolls.json save failed: {}", e.getMessage());
        }
    }

    /** Record one observed value; a new low or high marks the DB dirty and queues the range. */
    public static void observe(String itemId, @Nullable Integer revision, String statKey, double value) {
        if (itemId == null || statKey == null || Double.isNaN(value)) return;
        String k = key(itemId, revision);
        Entry e = LOCAL.computeIfAbsent(k, x -> new Entry());
        MinMax mm = e.stats.get(statKey);
        if (mm == null) e.stats.put(statKey, mm = new MinMax(value, value));
        else if (value < mm.min) mm.min = value;
        else if (value > mm.max) mm.max = value;
        else return;
        dirty = true;
        PENDING.put(k + "|" + statKey, new CommunityClient.ItemStatRange(itemId, revision, statKey, mm.min, mm.max));
    }

    /** The queued new ranges, emptying the queue. */
    public static List<CommunityClient.ItemStatRange> drainPendingRanges() {
        List<CommunityClient.ItemStatRange> out = new ArrayList<>(PENDING.values());
        PENDING.clear();
        return out;
    }

    /** Every locally observed range. */
    public static List<CommunityClient.ItemStatRange> allLocalRanges() {
        List<CommunityClient.ItemStatRange> out = new ArrayList<>();
        for (var e : LOCAL.entrySet()) {
            String k = e.getKey();
            String itemId = k.substring(0, k.lastIndexOf('|'));
            for (var s : e.getValue().stats.entrySet())
                out.add(new CommunityClient.ItemStatRange(itemId, revisionOf(k), s.getKey(), s.getValue().min, s.getValue().max));
        }
        return out;
    }

    /** Replace the community ranges with a fresh fetch. */
    public static void setCommunity(List<CommunityClient.ItemStatRange> ranges) {
        COMMUNITY.clear();
        if (ranges == null) return;
        for (CommunityClient.ItemStatRange r : ranges) {
            if (r == null || r.itemId() == null || r.stat() == null) continue;
            Entry e = COMMUNITY.computeIfAbsent(key(r.itemId(), r.revision()), x -> new Entry());
            MinMax mm = e.stats.get(r.stat());
            if (mm == null) e.stats.put(r.stat(), new MinMax(r.min(), r.max()));
            else { mm.min = Math.min(mm.min, r.min()); mm.max = Math.max(mm.max, r.max()); }
        }
    }

    /** The known ranges for an item revision, local and community merged; null when none. */
    @Nullable
    public static Entry get(String itemId, @Nullable Integer revision) {
        if (itemId == null) return null;
        String k = key(itemId, revision);
        Entry local = LOCAL.get(k), community = COMMUNITY.get(k);
        if (community == null) return local;
        Entry out = new Entry();
        for (Entry src : local == null ? List.of(community) : List.of(local, community)) {
            for (var s : src.stats.entrySet()) {
                MinMax mm = out.stats.get(s.getKey());
                if (mm == null) out.stats.put(s.getKey(), new MinMax(s.getValue().min, s.getValue().max));
                else { mm.min = Math.min(mm.min, s.getValue().min); mm.max = Math.max(mm.max, s.getValue().max); }
            }
        }
        return out;
    }
}
