/*
 * Drives FishingTracker by sending game chat lines through the GAME receive-message event. It then
 * reloads the tracker from its JSON log to check that catches, sizes, HUGE flags and personal
 * bests were saved. Before every test the shared singleton is reset by deleting its file and
 * loading again, so each test starts from an empty log.
 */
package cody.bgplus.client.stats;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_2561;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FishingTrackerTest {
    private static Path file;

    @BeforeAll
    static void setUp() {
        // TestEnv.init() returns a base directory. The log lives under bgplus/ inside it, and this
        // is the same path that is deleted before each test.
        file = TestEnv.init().resolve("bgplus/fishing-log.json");
    }

    @BeforeEach
    void clear() throws Exception {
        Files.deleteIfExists(file);
        // Loading after the delete clears the singleton's in-memory catches, which would otherwise
        // carry over from the previous test.
        FishingTracker.get().load();
    }

    private static void chat(String line) {
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470(line), false);
    }

    @Test
    void catchesFromChatAreLoggedWithSizesHugeAndPersonalBests() {
        chat("You caught a Salmon (34.5 cm)!");
        chat("You caught a HUGE Salmon (80.25cm)!");
        chat("New personal best! Biggest Salmon: 80.25 cm");
        chat("You caught an Eel (12 cm)!");
        // Reloading from disk shows the chat lines were written to the file, not only kept in
        // memory.
        FishingTracker.get().load();

        List<FishingTracker.FishStats> stats = FishingTracker.get().computeStats(0);
        // The checks rely on Salmon coming first in the list returned for all time (since 0).
        FishingTracker.FishStats salmon = stats.get(0);
        assertEquals("Salmon", salmon.itemName);
        assertEquals(2, salmon.count);
        assertEquals(1, salmon.hugeCount);
        assertEquals(1, salmon.bigPbCount);
        assertEquals(34.5, salmon.smallestCm, 1e-9);
        assertEquals(80.25, salmon.biggestCm, 1e-9);
        // Three catches: two salmon and one eel. The personal-best line does not count as a catch.
        assertEquals(3, FishingTracker.get().catchesSince(FishingTracker.sinceMs(FishingTracker.TimeWindow.TODAY)));
        assertEquals(2, FishingTracker.get().uniqueSpeciesAllTime());
    }

    @Test
    void aSpeciesStaysNewUntilSeenAndOtherLinesAreIgnored() {
        chat("You caught a Cod (20 cm)!");
        chat("New personal best! Smallest Trout: 3 cm");
        chat("Someone else caught a fish");
        assertTrue(FishingTracker.get().isSpeciesNew("Cod"));
        FishingTracker.get().markSpeciesSeen("Cod");
        FishingTracker.get().load();
        assertFalse(FishingTracker.get().isSpeciesNew("Cod"));
        assertEquals(1, FishingTracker.get().catchesSince(0));
        // Cod is the only entry. The Trout best names a species with no catch, so it adds no
        // smallPb to anything.
        assertEquals(0, FishingTracker.get().computeStats(0).get(0).smallPbCount, "a best for an uncaught species marks nothing");
    }
}
