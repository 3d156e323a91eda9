/*
 * Keeps a shared list of profession, proficiency and reputation entries up to date from live XP
 * events, and keeps per-name XP rate stats in a JSON file under the game directory. Incoming gains
 * and totals are matched to an entry by case-insensitive name, or else by the closest percent
 * within 0.002; a gain that matches neither adds a new entry. Because the two matching paths can
 * leave same-named entries, dedupeByName merges them. The pending counters pair expect calls with
 * consume calls, and each expect also stamps lastAutoTime. loadRates fills the rate store,
 * updateStoredRate adds to it, applyStoredRates seeds an entry from it once, and saveRates writes
 * it out.
 */
package cody.bgplus.client;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;

/**
 * Tracks live profession/proficiency/reputation progress and persists
 * per-profession XP rate stats across sessions.
 */
@Environment(EnvType.CLIENT)
public class ProfessionTracker {

    // ── Data model ────────────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    public static class Entry {
        /**
         * Names are compared case-insensitively when matching events and stored rates;
         * dedupeByName also trims them before comparing.
         */
        public String     name             = "";
        /**
         * An empty icon together with level 0 marks the entry as having no real data when
         * mergeDuplicate picks which duplicate to keep.
         */
        public class_1799 icon             = class_1799.field_8037;
        public int        level            = 0;
        public int        prestige         = 0;
        public boolean    isClassLevel     = false;
        /** The menu this entry was read from, as the community boards name it: "profession", "proficiency" or "reputation"; null when none. */
        public String     kind             = null;
        public long       currentXP        = 0;
        public long       maxXP            = 0;
        /**
         * Used as the fallback match key when an event's name matches no entry.
         */
        public float      percent          = 0f;
        public long       lastXpGainMs     = 0;
        public int        lastXpGain       = 0;
        /**
         * onXpGain adds each delta here.
         */
        public long       xpSinceLastSnapshot = 0;
        public final ArrayDeque<Long> xpRateSnapshots = new ArrayDeque<>();
        /**
         * A value of -1 means no rate has been worked out yet; mergeDuplicate treats any value of
         * zero or less as having no rate.
         */
        public float      cachedXpRatePerMs = -1f;
        public long       lastXpRateUpdateTime = 0;
        /**
         * These start at zero and are filled from the stored stats by applyStoredRates.
         */
        public long       allTimeTotalXp     = 0;
        public long       allTimeTotalMs     = 0;
        public float      peakXpRatePerMs    = 0f;

        /**
         * For example, 12000 XP over 600000 ms gives 0.02 XP per ms; with no recorded time it
         * returns 0 instead of dividing by zero.
         */
        public float allTimeAvgXpRatePerMs() {
            return allTimeTotalMs > 0 ? (float) allTimeTotalXp / allTimeTotalMs : 0f;
        }
    }

    /**
     * A copy-on-write list, so each for-each loop here walks a snapshot and does not throw if
     * another thread adds meanwhile; the clear and addAll in dedupeByName are still two separate
     * steps.
     */
    public static final List<Entry> professions           = new CopyOnWriteArrayList<>();
    public static long              lastReadTime          = 0;
    public static volatile long     lastAutoTime          = 0; // set by expect*()
    /**
     * These are counters rather than flags, so several expect calls made before a consume each
     * count; a container id of -1 means none is recorded.
     */
    public static volatile int      pendingProfessions      = 0;
    public static volatile int      pendingContainerId      = -1;
    public static volatile int      pendingProficiencies    = 0;
    public static volatile int      pendingProficiencyContainerId = -1;
    public static volatile int      pendingReputations      = 0;
    public static volatile int      pendingReputationContainerId  = -1;

    public static void expectProfessions() {
        pendingProfessions++;
        lastAutoTime = System.currentTimeMillis();
    }

    public static void expectProficiencies() {
        pendingProficiencies++;
        lastAutoTime = System.currentTimeMillis();
    }

    public static void expectReputations() {
        pendingReputations++;
        lastAutoTime = System.currentTimeMillis();
    }

    public static void consumeProfessions() {
        // Stops at zero, so a consume with no matching expect cannot leave the counter negative.
        if (pendingProfessions > 0) pendingProfessions--;
    }

    public static void consumeProficiencies() {
        if (pendingProficiencies > 0) pendingProficiencies--;
    }

    public static void consumeReputations() {
        if (pendingReputations > 0) pendingReputations--;
    }

    /**
     * Collapses entries sharing a (trimmed, case-insensitive) name into one,
     * keeping the richer entry and carrying over the other's live XP state.
     * The list is only rewritten when something was collapsed.
     */
    public static void dedupeByName() {
        // LinkedHashMap keeps keys in first-seen order, so the rewritten list keeps the original
        // order of the kept entries; a null name becomes the key "".
        Map<String, Entry> keep = new LinkedHashMap<>();
        boolean collapsed = false;
        for (Entry e : professions) {
            String key = e.name == null ? "" : e.name.trim().toLowerCase();
            Entry existing = keep.get(key);
            if (existing == null) {
                keep.put(key, e);
                continue;
            }
            keep.put(key, mergeDuplicate(existing, e));
            collapsed = true;
        }
        // When nothing collapsed, the list is left as it is rather than cleared and refilled.
        if (collapsed) {
            professions.clear();
            professions.addAll(keep.values());
        }
    }

    /* Of two same-named entries, prefer the one with real data (non-empty icon or a
     * known level). If both (or neither) are rich, fall back to level. The loser's
     * newer XP gain, rate state and icon are carried into the winner when useful. */
    private static Entry mergeDuplicate(Entry a, Entry b) {
        boolean aRich = !a.icon.method_7960() || a.level > 0;
        boolean bRich = !b.icon.method_7960() || b.level > 0;
        Entry base, other;
        // When both entries are rich, or neither is, the higher level wins and a wins ties; for
        // example, levels 5 and 5 keep a.
        if (aRich && !bRich)       { base = a; other = b; }
        else if (bRich && !aRich)  { base = b; other = a; }
        else { base = a.level >= b.level ? a : b; other = (base == a) ? b : a; }
        // Only a newer gain on the other entry replaces the one on base.
        if (other.lastXpGainMs > base.lastXpGainMs) {
            base.lastXpGainMs = other.lastXpGainMs;
            base.lastXpGain   = other.lastXpGain;
        }
        // Base takes the whole rate state of the other entry, snapshots included, only when it has
        // no rate of its own, so a live rate is never overwritten.
        if (base.cachedXpRatePerMs <= 0 && other.cachedXpRatePerMs > 0) {
            base.cachedXpRatePerMs   = other.cachedXpRatePerMs;
            base.xpSinceLastSnapshot = other.xpSinceLastSnapshot;
            base.lastXpRateUpdateTime = other.lastXpRateUpdateTime;
            base.xpRateSnapshots.clear();
            base.xpRateSnapshots.addAll(other.xpRateSnapshots);
        }
        if (base.icon.method_7960() && !other.icon.method_7960()) base.icon = other.icon;
        return base;
    }

    /** Records a live XP gain for a profession. */
    public static void onXpGain(String profName, int xpDelta, int xpCumulative, float livePercent) {
        long now = System.currentTimeMillis();
        // Session totals get the gain before any matching, so XP for a name that matches no entry
        // is still counted.
        SessionTracker.addXp(profName, xpDelta);  // always, even if no entry matches
        for (Entry e : professions) {
            if (e.name.equalsIgnoreCase(profName)) {
                e.lastXpGainMs     = now;
                e.lastXpGain       = xpCumulative;
                e.percent          = livePercent;
                e.xpSinceLastSnapshot += xpDelta;
                return;
            }
        }
        // Exact name failed - try matching by percentage (within 0.002 tolerance)
        Entry bestMatch = null;
        // Starting at the tolerance means only a difference strictly below 0.002 matches, and the
        // closest entry wins; for example, with a live value of 0.501 and entries at 0.500 and
        // 0.5025, the first one wins.
        float bestDiff  = 0.002f;
        for (Entry e : professions) {
            float diff = Math.abs(e.percent - livePercent);
            if (diff < bestDiff) { bestDiff = diff; bestMatch = e; }
        }
        if (bestMatch != null) {
            bestMatch.lastXpGainMs     = now;
            bestMatch.lastXpGain       = xpCumulative;
            bestMatch.percent          = livePercent;
            bestMatch.xpSinceLastSnapshot += xpDelta;
            return;
        }
        // Not yet in list - add a new entry.
        Entry p = new Entry();
        // A null name is stored as "", which no later name lookup can match, so such an entry can
        // only be reached by percent.
        p.name               = profName == null ? "" : profName.trim();
        p.percent            = livePercent;
        p.lastXpGainMs       = now;
        p.lastXpGain         = xpCumulative;
        p.xpSinceLastSnapshot = xpDelta;
        professions.add(p);
    }

    /** Records a shown XP total for a profession, matched by name or else by percentage. */
    public static void onXpFlash(String profName, int totalXp, float livePercent) {
        // Unlike onXpGain, this never adds an entry and leaves percent and the snapshot XP alone.
        long now = System.currentTimeMillis();
        for (Entry e : professions) {
            if (e.name.equalsIgnoreCase(profName)) {
                e.lastXpGain   = totalXp;
                e.lastXpGainMs = now;
                return;
            }
        }
        Entry bestMatch = null;
        float bestDiff  = 0.002f;
        for (Entry e : professions) {
            float diff = Math.abs(e.percent - livePercent);
            if (diff < bestDiff) { bestDiff = diff; bestMatch = e; }
        }
        if (bestMatch != null) {
            bestMatch.lastXpGain   = totalXp;
            bestMatch.lastXpGainMs = now;
        }
    }

    // ── Cross-session XP rate persistence ────────────────────────────────────

    private static final Gson   RATE_GSON = new GsonBuilder().create();
    /**
     * Resolved against the game directory, not the config directory.
     */
    private static final String RATE_FILE = "bgplus/xp-rate-stats.json";

    @Environment(EnvType.CLIENT)
    public static class StoredRateEntry {
        public String name;
        public long  allTimeTotalXp   = 0;
        public long  allTimeTotalMs   = 0;
        public float peakXpRatePerMs  = 0f;
    }

    @Environment(EnvType.CLIENT)
    private static class StoredRateState {
        List<StoredRateEntry> entries = new ArrayList<>();
    }

    /**
     * Starts empty and is replaced as a whole by a successful load.
     */
    private static StoredRateState rateState = new StoredRateState();

    public static void loadRates() {
        Path path = FabricLoader.getInstance().getGameDir().resolve(RATE_FILE);
        if (!Files.exists(path)) return;
        try {
            StoredRateState loaded = RATE_GSON.fromJson(Files.readString(path), StoredRateState.class);
            // A null parse result or a null entries list keeps the current state; a parse failure
            // is logged and also keeps it.
            if (loaded != null && loaded.entries != null) rateState = loaded;
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load XP rate stats: {}", e.getMessage());
        }
    }

    public static void saveRates() {
        Path path = FabricLoader.getInstance().getGameDir().resolve(RATE_FILE);
        try {
            // Creates the bgplus folder if it is missing; only IO errors are caught and logged.
            Files.createDirectories(path.getParent());
            Files.writeString(path, RATE_GSON.toJson(rateState));
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save XP rate stats: {}", e.getMessage());
        }
    }

    public static void updateStoredRate(String name, long xpThisInterval, long intervalMs, float intervalRatePerMs) {
        String key = name.toLowerCase();
        for (StoredRateEntry r : rateState.entries) {
            // The comparison ignores case anyway, so the lowercased key only changes how names are
            // compared; a new entry keeps the name as given.
            if (r.name.equalsIgnoreCase(key)) {
                r.allTimeTotalXp += xpThisInterval;
                r.allTimeTotalMs += intervalMs;
                // The peak only ever rises.
                if (intervalRatePerMs > r.peakXpRatePerMs) r.peakXpRatePerMs = intervalRatePerMs;
                return;
            }
        }
        StoredRateEntry r = new StoredRateEntry();
        r.name             = name;
        r.allTimeTotalXp   = xpThisInterval;
        r.allTimeTotalMs   = intervalMs;
        r.peakXpRatePerMs  = intervalRatePerMs;
        rateState.entries.add(r);
    }

    public static void applyStoredRates(Entry entry) {
        // Copies only into an entry with no recorded time, so a later call cannot overwrite totals
        // that have already been seeded or built up live.
        if (entry.allTimeTotalMs > 0) return; // already seeded
        for (StoredRateEntry r : rateState.entries) {
            if (r.name.equalsIgnoreCase(entry.name)) {
                entry.allTimeTotalXp  = r.allTimeTotalXp;
                entry.allTimeTotalMs  = r.allTimeTotalMs;
                entry.peakXpRatePerMs = r.peakXpRatePerMs;
                return;
            }
        }
    }

}
