package cody.bgplus.client.dungeon;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.stats.TrackedDimension;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * The dungeon run history: every finished run, kept in {@code bgplus/dungeon-runs.json}, with
 * per-dungeon (and per-style) averages and bests. Discarded runs stay listed but count in
 * neither.
 */
@Environment(EnvType.CLIENT)
public final class DungeonRunTracker {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The run in progress, or null outside a dungeon. */
    public static DungeonRun current;

    private static final List<DungeonRun> runs = new ArrayList<>();

    private DungeonRunTracker() {}

    /** Averages over the kept runs of a dungeon (and style). */
    @Environment(EnvType.CLIENT)
    public static final class Avg {
        public int count;
        public double durationMs, coinsPerHour, coins, kills, deaths;
    }

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/dungeon-runs.json");
    }

    public static synchronized void load() {
        runs.clear();
        Path p = file();
        if (!Files.exists(p)) return;
        try {
            List<DungeonRun> read = GSON.fromJson(Files.readString(p), new TypeToken<List<DungeonRun>>() {}.getType());
            if (read != null) for (DungeonRun r : read) if (r != null) runs.add(r);
        } catch (IOException | RuntimeException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not read {}: {}", p, e.toString());
            BlockgamePlus.keepUnreadable(p);
        }
    }

    private static void save() {
        Path p = file();
        try {
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(runs));
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not write {}: {}", p, e.toString());
        }
    }

    public static synchronized void addRun(DungeonRun run) {
        runs.add(run);
        save();
    }

    /** {dimId, label} of each dungeon with at least one recorded run, in the tracked order. */
    public static synchronized List<String[]> dungeons() {
        List<String[]> out = new ArrayList<>();
        for (TrackedDimension t : TrackedDimension.values()) {
            if (t.isDungeon() && runs.stream().anyMatch(r -> t.id.equals(r.dimId))) out.add(new String[]{t.id, t.displayName});
        }
        return out;
    }

    /** The styles runs of a dungeon were tagged with, sorted. */
    public static synchronized List<String> stylesFor(String dimId) {
        TreeSet<String> styles = new TreeSet<>();
        for (DungeonRun r : runs) if (r.dimId.equals(dimId) && r.style != null && !r.style.isBlank()) styles.add(r.style);
        return new ArrayList<>(styles);
    }

    /** Runs of a dungeon, newest first; a null style means every style. */
    public static synchronized List<DungeonRun> runsFor(String dimId, String style, boolean includeDiscarded) {
        List<DungeonRun> out = new ArrayList<>();
        for (DungeonRun r : runs) {
            if (!r.dimId.equals(dimId) || (style != null && !style.equals(r.style))) continue;
            if (r.discarded && !includeDiscarded) continue;
            out.add(r);
        }
        out.sort(Comparator.comparingLong((DungeonRun r) -> r.startMs).reversed());
        return out;
    }

    public static Avg average(String dimId, String style) {
        Avg a = new Avg();
        for (DungeonRun r : runsFor(dimId, style, false)) {
            a.count++;
            a.durationMs += r.durationMs();
            a.coinsPerHour += r.coinsPerHour();
            a.coins += r.coins;
            a.kills += r.kills;
            a.deaths += r.deaths;
        }
        if (a.count > 0) {
            a.durationMs /= a.count;
            a.coinsPerHour /= a.count;
            a.coins /= a.count;
            a.kills /= a.count;
            a.deaths /= a.count;
        }
        return a;
    }

    /** The fastest completed run's duration, or 0 when none was completed. */
    public static long bestDurationMs(String dimId, String style) {
        return runsFor(dimId, style, false).stream().filter(r -> r.completed)
                .mapToLong(DungeonRun::durationMs).min().orElse(0);
    }

    /** Discards the run that started at {@code startMs}, or takes it back. */
    public static synchronized void toggleDiscardByStart(long startMs) {
        for (DungeonRun r : runs) {
            if (r.startMs == startMs) {
                r.discarded = !r.discarded;
                save();
                return;
            }
        }
    }

    /** A chat recap of the last recorded run, with its dungeon's average and best. */
    public static synchronized String chatSummary() {
        if (runs.isEmpty()) return "§e[Blockgame+] No dungeon runs recorded yet.";
        DungeonRun last = runs.get(runs.size() - 1);
        Avg avg = average(last.dimId, null);
        long best = bestDurationMs(last.dimId, null);
        return String.format(Locale.US,
                "§6[Blockgame+] Last run: §f%s §7(%s)%n§7Time §f%s §8· §7Coins §e%,d §8· §7Kills §f%d §8· §7Deaths §f%d%s%n§7Average of %d: §f%s §8· §7best §a%s",
                last.dungeon, last.completed ? "completed" : "not completed",
                time(last.durationMs()), last.coins, last.kills, last.deaths,
                last.boss1SplitMs() > 0 ? " §8· §7Boss 1 §f" + time(last.boss1SplitMs()) : "",
                avg.count, time((long) avg.durationMs), best > 0 ? time(best) : "-");
    }

    private static String time(long ms) {
        long s = ms / 1000;
        return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format("%d:%02d", s / 60, s % 60);
    }
}
