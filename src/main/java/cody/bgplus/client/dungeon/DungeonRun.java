package cody.bgplus.client.dungeon;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One dungeon run — a trip through a single dungeon dimension from entry to exit, carrying the run's
 * duration, coins, kills, items and timestamped boss markers.
 *
 * <p>The timer starts when the player enters a dungeon dimension and stops when they leave it.</p>
 */
@Environment(EnvType.CLIENT)
public class DungeonRun {

    public String dungeon = "";   // display name
    public String dimId    = "";
    public String style    = "";

    public long startMs, endMs;
    public long coins;            // coins gained over the run
    public int  deaths, kills, items;

    /** Timestamped boss-bar appearances and disappearances — the boss "splits". */
    public long boss1StartMs, boss1EndMs;
    public long boss2StartMs, boss2EndMs;

    /** True when the second boss was resolved before the run ended. */
    public boolean completed;

    /** Marks an entry as dropped. */
    public boolean discarded;

    /** Run duration in ms; a live run is measured to "now". */
    public long durationMs() {
        // A live run has endMs 0 and is measured to the current time. The clamp keeps a backwards
        // clock step from giving a negative duration.
        long end = endMs > 0 ? endMs : System.currentTimeMillis();
        return Math.max(0, end - startMs);
    }

    /** Boss 1 split — time from run start to the first boss's death (0 if not yet). */
    public long boss1SplitMs() {
        return boss1EndMs > 0 ? Math.max(0, boss1EndMs - startMs) : 0;
    }

    /** Boss 2 segment — time from the first boss's death (or run start) to the second's death. */
    public long boss2SegmentMs() {
        if (boss2EndMs <= 0) return 0;
        // If the first boss never died, the segment is measured from run start.
        long from = boss1EndMs > 0 ? boss1EndMs : startMs;
        return Math.max(0, boss2EndMs - from);
    }

    public double coinsPerHour() {
        long d = durationMs();
        // Returns 0 under one second so a tiny duration can't inflate the rate. For example,
        // 12,400 coins over 30 minutes gives 24,800 per hour.
        return d < 1000 ? 0 : coins / (d / 3_600_000.0);
    }
}
