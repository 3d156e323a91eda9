/*
 * Checks DungeonRun's derived values from startMs, endMs, the boss end times and coins, including
 * the zero results for missing, reversed or under-one-second timings.
 */
package cody.bgplus.client.dungeon;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DungeonRunTest {

    @Test
    void durationIsMeasuredToEndOrToNowForALiveRun() {
        DungeonRun run = new DungeonRun();
        run.startMs = 10_000;
        run.endMs = 70_000;
        assertEquals(60_000, run.durationMs());

        // An endMs of 0 marks a run that is still going, so it is measured to the current time;
        // that is why the bound is loose.
        run.endMs = 0;
        run.startMs = System.currentTimeMillis() - 5_000;
        long live = run.durationMs();
        assertTrue(live >= 5_000 && live < 60_000, "live run measured to now: " + live);

        run.startMs = 70_000; run.endMs = 10_000; // clock stepped backwards
        assertEquals(0, run.durationMs());
    }

    @Test
    void bossSplitsAreMeasuredFromTheRightStart() {
        DungeonRun run = new DungeonRun();
        run.startMs = 1_000;
        // With no boss end times set, both splits are 0.
        assertEquals(0, run.boss1SplitMs());
        assertEquals(0, run.boss2SegmentMs());

        run.boss2EndMs = 91_000;                 // first boss never died: measured from run start
        assertEquals(90_000, run.boss2SegmentMs());

        run.boss1EndMs = 31_000;
        // 31,000 − 1,000 = 30,000 for the first split, and the second segment now starts at boss
        // 1: 91,000 − 31,000 = 60,000.
        assertEquals(30_000, run.boss1SplitMs());
        assertEquals(60_000, run.boss2SegmentMs());
    }

    @Test
    void coinsPerHourScalesToAnHourAndIgnoresSubSecondRuns() {
        DungeonRun run = new DungeonRun();
        run.coins = 12_400;
        run.startMs = 1;
        run.endMs = 1 + 30 * 60_000;
        // 12,400 coins over 30 minutes scales to 12,400 × 60 / 30 = 24,800 an hour.
        assertEquals(24_800, run.coinsPerHour(), 1e-6);

        run.endMs = 1 + 999;
        // A 999 ms run gives 0 instead of a huge hourly rate.
        assertEquals(0, run.coinsPerHour());
    }
}
