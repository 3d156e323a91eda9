/*
 * Tests the run history DungeonRunTracker keeps in dungeon-runs.json. Added runs are written out
 * so that load rebuilds them, and queries group runs by dungeon id and style for averages, best
 * times and a chat recap. Discarded runs stay in listings when asked for, and a corrupt file loads
 * as an empty history with a backup copy. Each test deletes the file and reloads, so the static
 * history starts empty.
 */
package cody.bgplus.client.dungeon;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DungeonRunTrackerTest {
    private static Path file;

    @BeforeAll
    static void setUp() {
        // Location of the history file under the run directory from TestEnv.init.
        file = TestEnv.init().resolve("bgplus/dungeon-runs.json");
    }

    @BeforeEach
    void clear() throws Exception {
        Files.deleteIfExists(file);
        DungeonRunTracker.load();
    }

    /**
     * All runs share one dungeon, and endMs is start plus durMs, so each run's duration equals
     * durMs.
     */
    private static DungeonRun run(String style, long start, long durMs, long coins, int deaths, boolean completed) {
        DungeonRun r = new DungeonRun();
        r.dungeon = "Sunken Cells"; r.dimId = "sunken_cells"; r.style = style;
        r.startMs = start; r.endMs = start + durMs; r.coins = coins; r.deaths = deaths; r.completed = completed;
        return r;
    }

    @Test
    void runsAreKeptAcrossARestartWithTheirAveragesBestAndRecap() {
        DungeonRunTracker.addRun(run("Solo", 1_000, 600_000, 1000, 1, true));
        DungeonRunTracker.addRun(run("Duo", 2_000_000, 300_000, 3000, 3, true));
        // Reloading from disk proves both runs were saved, not only held in memory.
        DungeonRunTracker.load();

        assertEquals(1, DungeonRunTracker.dungeons().size());
        // Each dungeons() entry is an array with the display name at index 1.
        assertEquals("Sunken Cells", DungeonRunTracker.dungeons().get(0)[1]);
        assertEquals(List.of("Duo", "Solo"), DungeonRunTracker.stylesFor("sunken_cells"));
        assertEquals(2_000_000, DungeonRunTracker.runsFor("sunken_cells", null, false).get(0).startMs, "newest first");

        DungeonRunTracker.Avg avg = DungeonRunTracker.average("sunken_cells", null);
        assertEquals(2, avg.count);
        // (600,000 + 300,000) / 2 = 450,000 ms, and deaths average (1 + 3) / 2 = 2.
        assertEquals(450_000, avg.durationMs, 0.001);
        assertEquals(2, avg.deaths, 0.001);
        // A null style covers every style, so the 5-minute Duo run is the best; limited to Solo,
        // the best is 600,000.
        assertEquals(300_000, DungeonRunTracker.bestDurationMs("sunken_cells", null));
        assertEquals(600_000, DungeonRunTracker.bestDurationMs("sunken_cells", "Solo"));

        String recap = DungeonRunTracker.chatSummary();
        // The recap shows the Duo run's 300,000 ms as 5:00 and its coins with a thousands
        // separator, as 3,000.
        assertTrue(recap.contains("Sunken Cells") && recap.contains("5:00") && recap.contains("3,000"), recap);
    }

    @Test
    void discardedAndUnfinishedRunsCountInNeitherAverageNorBest() {
        DungeonRunTracker.addRun(run("Solo", 1_000, 600_000, 1000, 0, true));
        DungeonRunTracker.addRun(run("Solo", 2_000_000, 100_000, 50, 5, false));
        DungeonRunTracker.addRun(run("Solo", 3_000_000, 200_000, 9000, 0, true));
        // Discards the third run, picked out by its start time.
        DungeonRunTracker.toggleDiscardByStart(3_000_000);
        DungeonRunTracker.load();

        assertEquals(2, DungeonRunTracker.average("sunken_cells", "Solo").count);
        // Neither the 100,000 ms unfinished run nor the discarded 200,000 ms run can be the best,
        // which leaves 600,000.
        assertEquals(600_000, DungeonRunTracker.bestDurationMs("sunken_cells", "Solo"), "the unfinished run is not a best");
        // Passing true lists discarded runs as well.
        assertEquals(3, DungeonRunTracker.runsFor("sunken_cells", "Solo", true).size(), "discarded runs stay listed");

        DungeonRunTracker.toggleDiscardByStart(3_000_000);
        // Toggling the same start time again restores the run, and its 200,000 ms becomes the
        // best.
        assertEquals(200_000, DungeonRunTracker.bestDurationMs("sunken_cells", "Solo"), "taken back, it counts again");
    }

    @Test
    void aCorruptFileStartsAnEmptyHistory() throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{not json");
        DungeonRunTracker.load();
        assertTrue(DungeonRunTracker.dungeons().isEmpty());
        // An empty history gives this exact chat line.
        assertEquals("§e[Blockgame+] No dungeon runs recorded yet.", DungeonRunTracker.chatSummary());

        // The unreadable file is kept as dungeon-runs.json.<ms>.bak before a save can replace it.
        assertEquals("{not json", TestEnv.takeBackup(file), "one .bak copy holds the unreadable history");
    }
}
