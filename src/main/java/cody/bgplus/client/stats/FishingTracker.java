/*
 * Turns chat lines about fishing into a catch log held in one in-memory store, and rewrites the
 * whole store as JSON after every change. Calling get() the first time builds the single instance,
 * whose constructor hooks the chat event, so from then on each allowed line reaches onChat. load()
 * replaces the store from disk. A catch line appends a record; a personal-best line flags the
 * newest catch of that species. The count and stats methods read the list through a cutoff from
 * sinceMs. Every instance method that touches the store is synchronized on the instance.
 */
package cody.bgplus.client.stats;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;

/**
 * The catch log: every fish the server reports in chat, with its size, Huge catches and
 * personal bests, kept in {@code bgplus/fishing-log.json}. A species stays "new" in the Stats
 * screen until it is looked at there.
 */
@Environment(EnvType.CLIENT)
public final class FishingTracker {
    /** "You caught a Salmon (34.5 cm)!", "You caught a HUGE Cod (80.25cm)!". */
    static final Pattern CATCH = Pattern.compile("You caught (?:an? )?(HUGE )?(.+?) \\((\\d+(?:\\.\\d+)?) ?cm\\)");
    /** "New personal best! Biggest Salmon: 51.2 cm" and the smallest twin. */
    static final Pattern PB = Pattern.compile("New personal best!? (Biggest|Smallest) (.+?):");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Created lazily by get(); there is only one instance, so the chat listener is registered
     * once.
     */
    private static FishingTracker instance;

    @Environment(EnvType.CLIENT)
    public enum TimeWindow {
        TODAY("Today"), LAST_7_DAYS("Last 7 days"), ALL_TIME("All time");

        public final String label;

        TimeWindow(String label) { this.label = label; }
    }

    /** Per-species totals over a window. */
    @Environment(EnvType.CLIENT)
    public static final class FishStats {
        public String itemName;
        /**
         * The personal-best counts come from catches flagged by PB lines, not from comparing
         * sizes.
         */
        public int count, hugeCount, bigPbCount, smallPbCount;
        /**
         * computeStats starts smallestCm at Double.MAX_VALUE and biggestCm at 0.
         */
        public double smallestCm, biggestCm;
    }

    /**
     * Gson writes these fields under their own names, so renaming a field changes the keys in the
     * log file and old entries lose that value on load.
     */
    static final class Catch {
        long timeMs;
        String name;
        double cm;
        boolean huge, bigPb, smallPb;
    }

    private static final class Store {
        /**
         * Kept in arrival order; the personal-best search in onChat relies on the newest catch
         * being last.
         */
        List<Catch> catches = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
    }

    /**
     * save() writes this whole store, so a save that happens before load() replaces the file with
     * only the catches logged since startup.
     */
    private Store store = new Store();

    private FishingTracker() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay (action bar) messages are skipped; only ordinary chat lines are parsed.
            if (!overlay && ServerGuard.isAllowed()) onChat(message.getString());
        });
    }

    /**
     * Synchronized so two first callers cannot each build an instance and register a second chat
     * listener.
     */
    public static synchronized FishingTracker get() {
        if (instance == null) instance = new FishingTracker();
        return instance;
    }

    public static long sinceMs(TimeWindow w) {
        return switch (w) {
            case TODAY -> LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            // A rolling window: 7 × 86,400,000 = 604,800,000 ms back from now, not from a
            // midnight.
            case LAST_7_DAYS -> System.currentTimeMillis() - 7L * 86_400_000L;
            case ALL_TIME -> 0L;
        };
    }

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/fishing-log.json");
    }

    public synchronized void load() {
        Path p = file();
        store = new Store();
        if (!Files.exists(p)) return;
        try {
            Store read = GSON.fromJson(Files.readString(p), Store.class);
            if (read != null) {
                // Entries without a name are dropped, because onChat calls name.equalsIgnoreCase
                // and computeStats groups by name.
                if (read.catches != null) read.catches.stream().filter(c -> c != null && c.name != null).forEach(store.catches::add);
                if (read.seen != null) store.seen.addAll(read.seen);
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers Gson's parse errors, so a malformed file leaves an empty log
            // instead of failing startup.
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not read {}: {}", p, e.toString());
        }
    }

    private void save() {
        Path p = file();
        try {
            Files.createDirectories(p.getParent());
            // A failed write is only logged; the in-memory store keeps the change and the next
            // successful save includes it.
            Files.writeString(p, GSON.toJson(store));
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not write {}: {}", p, e.toString());
        }
    }

    /** Reads one chat line: a catch is logged; a personal best marks that species' last catch. */
    public synchronized void onChat(String line) {
        Matcher m = CATCH.matcher(line);
        // find() lets the phrase sit anywhere in the line. For "You caught a HUGE Cod (80.25cm)!"
        // group 1 is "HUGE ", group 2 "Cod" and group 3 "80.25".
        if (m.find()) {
            Catch c = new Catch();
            c.timeMs = System.currentTimeMillis();
            c.huge = m.group(1) != null;
            c.name = m.group(2).trim();
            // Group 3 is only digits with an optional fraction, so it always parses.
            c.cm = Double.parseDouble(m.group(3));
            store.catches.add(c);
            save();
            // Returning here keeps a catch line from also being tested as a personal best.
            return;
        }
        m = PB.matcher(line);
        if (!m.find()) return;
        String name = m.group(2).trim();
        // Walks from the newest catch back and flags only the latest one whose name matches
        // ignoring case; if none matches, the line is dropped and nothing is saved.
        for (int i = store.catches.size() - 1; i >= 0; i--) {
            Catch c = store.catches.get(i);
            if (!c.name.equalsIgnoreCase(name)) continue;
            if (m.group(1).equals("Biggest")) c.bigPb = true; else c.smallPb = true;
            save();
            return;
        }
    }

    public synchronized long catchesSince(long sinceMs) {
        return store.catches.stream().filter(c -> c.timeMs >= sinceMs).count();
    }

    /** Totals per species for catches since {@code sinceMs}, most caught first. */
    public synchronized List<FishStats> computeStats(long sinceMs) {
        Map<String, FishStats> by = new LinkedHashMap<>();
        for (Catch c : store.catches) {
            if (c.timeMs < sinceMs) continue;
            // Grouping uses the exact name, so names differing only in case become separate rows.
            FishStats s = by.computeIfAbsent(c.name, n -> {
                FishStats f = new FishStats();
                f.itemName = n;
                f.smallestCm = Double.MAX_VALUE;
                return f;
            });
            s.count++;
            if (c.huge) s.hugeCount++;
            if (c.bigPb) s.bigPbCount++;
            if (c.smallPb) s.smallPbCount++;
            s.smallestCm = Math.min(s.smallestCm, c.cm);
            // Sizes from CATCH are never negative, so a biggestCm of 0 is always replaced by the
            // first catch.
            s.biggestCm = Math.max(s.biggestCm, c.cm);
        }
        List<FishStats> out = new ArrayList<>(by.values());
        // Descending by count; List.sort is stable, so with Salmon 5, Cod 2 and Pike 2, Cod stays
        // ahead of Pike when it was caught first.
        out.sort((a, b) -> Integer.compare(b.count, a.count));
        return out;
    }

    public synchronized int uniqueSpeciesAllTime() {
        // Counts distinct exact names over every catch, ignoring any time window.
        return (int) store.catches.stream().map(c -> c.name).distinct().count();
    }

    /** True for a caught species not yet looked at in the Stats screen. */
    public synchronized boolean isSpeciesNew(String name) {
        return !store.seen.contains(name);
    }

    public synchronized void markSpeciesSeen(String name) {
        // Set.add returns false for a name already present, so the file is written only the first
        // time a species is viewed.
        if (store.seen.add(name)) save();
    }
}
