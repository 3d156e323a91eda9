/*
 * Checks GemWebLayout, which keeps per-node position overrides for the gem web in memory and in a
 * JSON file, falling back to each GemUpgrade's baked gx and gy. set moves a node and writes the
 * file, put moves it in memory only, load replaces memory from the file, and reset deletes the
 * file and every override; exportEnumText writes the positions as text. Each test first deletes
 * the file and loads, so no override carries over.
 */
package cody.bgplus.client.idle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.TestEnv;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GemWebLayoutTest {

    private Path file;

    @BeforeEach
    void freshLayout() throws Exception {
        file = TestEnv.init().resolve("bgplus/idle/gemweb-layout.json");
        Files.deleteIfExists(file);
        GemWebLayout.load(); // drop overrides left in memory by an earlier test
    }

    @Test
    void withoutAFileEveryNodeUsesItsBakedPosition() {
        assertFalse(GemWebLayout.hasOverrides());
        for (GemUpgrade u : GemUpgrade.ALL) {
            assertEquals(u.gx, GemWebLayout.gx(u), u.name());
            assertEquals(u.gy, GemWebLayout.gy(u), u.name());
        }
    }

    @Test
    void movedNodeIsSavedToTheFileAndReadBack() {
        GemWebLayout.set("GOLDEN_TOUCH", 12.5f, 80f);
        assertTrue(Files.exists(file));

        GemWebLayout.load();
        assertTrue(GemWebLayout.hasOverrides());
        assertEquals(12.5f, GemWebLayout.gx(GemUpgrade.GOLDEN_TOUCH));
        assertEquals(80f, GemWebLayout.gy(GemUpgrade.GOLDEN_TOUCH));
        // Only the node that was set is overridden; MIDAS_PILE keeps its baked x.
        assertEquals(GemUpgrade.MIDAS_PILE.gx, GemWebLayout.gx(GemUpgrade.MIDAS_PILE));

        // A drag that was never saved is gone after a reload.
        GemWebLayout.put("MIDAS_PILE", 50f, 50f);
        assertEquals(50f, GemWebLayout.gx(GemUpgrade.MIDAS_PILE));
        GemWebLayout.load();
        assertEquals(GemUpgrade.MIDAS_PILE.gx, GemWebLayout.gx(GemUpgrade.MIDAS_PILE));
        assertEquals(12.5f, GemWebLayout.gx(GemUpgrade.GOLDEN_TOUCH));
    }

    @Test
    void corruptFileFallsBackToDefaultsAndBadEntriesAreDropped() throws Exception {
        Files.createDirectories(file.getParent());
        // Unparseable JSON must leave no overrides and throw nothing out of load.
        Files.writeString(file, "{ not json ]]");
        GemWebLayout.load();
        assertFalse(GemWebLayout.hasOverrides());
        assertEquals(GemUpgrade.SOUL_HOARD.gy, GemWebLayout.gy(GemUpgrade.SOUL_HOARD));

        // Short or null entries are skipped; a good entry next to them still loads.
        Files.writeString(file, "{\"SOUL_HOARD\": [7], \"LUCKY_CHARM\": null, \"PACK_LEADER\": [3.0, 4.0]}");
        GemWebLayout.load();
        // [7] has one number where two are needed and null has none, so both nodes stay at their
        // baked positions.
        assertEquals(GemUpgrade.SOUL_HOARD.gx, GemWebLayout.gx(GemUpgrade.SOUL_HOARD));
        assertEquals(GemUpgrade.LUCKY_CHARM.gx, GemWebLayout.gx(GemUpgrade.LUCKY_CHARM));
        assertEquals(3.0f, GemWebLayout.gx(GemUpgrade.PACK_LEADER));
        assertEquals(4.0f, GemWebLayout.gy(GemUpgrade.PACK_LEADER));

        // An empty file is treated like a corrupt one.
        Files.writeString(file, "");
        GemWebLayout.load();
        assertFalse(GemWebLayout.hasOverrides());
    }

    @Test
    void resetDeletesTheFileAndRestoresDefaults() {
        GemWebLayout.set("DEEP_VEINS", 90f, 10f);
        // reset must delete the file that set has just written.
        GemWebLayout.reset();
        assertFalse(Files.exists(file));
        assertFalse(GemWebLayout.hasOverrides());
        assertEquals(GemUpgrade.DEEP_VEINS.gx, GemWebLayout.gx(GemUpgrade.DEEP_VEINS));
        // Reloading after reset finds no file and stays at the defaults.
        GemWebLayout.load();
        assertEquals(GemUpgrade.DEEP_VEINS.gy, GemWebLayout.gy(GemUpgrade.DEEP_VEINS));
    }

    @Test
    void exportWritesOneRoundedLinePerNode() throws Exception {
        // Set with put only, so the export comes from the in-memory positions, not the saved file.
        GemWebLayout.put("GOLDEN_TOUCH", 41.5f, 26.4f);
        Path out = GemWebLayout.exportEnumText();
        assertEquals(TestEnv.init().resolve("bgplus/exports/gemweb-layout.txt"), out);
        List<String> lines = Files.readAllLines(out);
        assertTrue(lines.get(0).startsWith("#"));
        assertEquals(GemUpgrade.ALL.length + 1, lines.size());
        // 41.5 rounds to 42 and 26.4 to 26; the name is padded to 20 characters, then a space,
        // then x, a comma and y.
        assertEquals("GOLDEN_TOUCH         42, 26", lines.get(1));
        assertEquals(String.format("%-20s %d, %d", "MIDAS_PILE", 35, 2), lines.get(2));
    }
}
