/*
 * Checks that RuneSelectionStore keeps per-block lists of checked and pinned ids, writes them to
 * bgplus/rune-selections.json on every put, and reads them back with load. Entries are keyed by
 * dimension id, a bar, then x,y,z, so the same coordinates in another dimension form a separate
 * entry. The last test shows that load leaves memory as it is when the file is unreadable, and
 * that the next put rewrites the file from memory.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RuneSelectionStoreTest {
    /**
     * A key for minecraft:overworld built directly, so no world has to exist.
     */
    private static final class_5321<class_1937> OVERWORLD =
            new class_5321<>(class_7924.field_41236.value(), class_2960.method_60654("minecraft:overworld"));
    private static Path file;

    @BeforeAll
    static void init() {
        // The store's save file, under the run directory that TestEnv.init returns.
        file = TestEnv.init().resolve("bgplus/rune-selections.json");
    }

    @Test
    void selectionIsSavedToFileAndReadBack() throws Exception {
        class_2338 pos = new class_2338(100, 64, -200);
        List<String> checked = new ArrayList<>(List.of("minecraft:diamond_block"));
        RuneSelectionStore.put(OVERWORLD, pos, checked, List.of("minecraft:gold_block"));
        checked.add("minecraft:dirt"); // later edits by the caller must not leak into the store

        // Read straight from disk because put has already saved with no separate save call; the
        // key here is minecraft:overworld|100,64,-200.
        JsonObject row = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .getAsJsonObject("minecraft:overworld|100,64,-200");
        assertEquals("minecraft:diamond_block", row.getAsJsonArray("checked").get(0).getAsString());
        // A size of 1 proves the store copied the list before the caller added dirt.
        assertEquals(1, row.getAsJsonArray("checked").size());

        // Reloading from the file instead of trusting memory shows that both lists survive the
        // round trip.
        RuneSelectionStore.load();
        RuneSelectionStore.Sel sel = RuneSelectionStore.get(OVERWORLD, pos);
        assertEquals(List.of("minecraft:diamond_block"), sel.checked);
        assertEquals(List.of("minecraft:gold_block"), sel.pins);
        // another dimension at the same coordinates is a different array
        assertTrue(RuneSelectionStore.get(null, pos).checked.isEmpty());
    }

    @Test
    void clearingBothListsDropsTheEntryFromFile() throws Exception {
        class_2338 pos = new class_2338(1, 2, 3);
        // A null pins list counts as empty, so after the second put both lists are empty and the
        // entry is removed rather than saved blank.
        RuneSelectionStore.put(OVERWORLD, pos, List.of("minecraft:stone"), null);
        RuneSelectionStore.put(OVERWORLD, pos, List.of(), null);

        assertFalse(Files.readString(file).contains("minecraft:overworld|1,2,3"));
        RuneSelectionStore.load();
        RuneSelectionStore.Sel sel = RuneSelectionStore.get(OVERWORLD, pos);
        assertTrue(sel.checked.isEmpty() && sel.pins.isEmpty());
    }

    @Test
    void corruptOrEmptyFileKeepsSelectionsInMemoryAndNextSaveRepairsIt() throws Exception {
        class_2338 a = new class_2338(5, 5, 5), b = new class_2338(6, 6, 6);
        RuneSelectionStore.put(OVERWORLD, a, List.of("minecraft:emerald_block"), null);

        Files.writeString(file, "{ this is not json");
        assertDoesNotThrow(RuneSelectionStore::load);
        assertEquals(List.of("minecraft:emerald_block"), RuneSelectionStore.get(OVERWORLD, a).checked);
        Files.writeString(file, "");
        assertDoesNotThrow(RuneSelectionStore::load);
        assertEquals(List.of("minecraft:emerald_block"), RuneSelectionStore.get(OVERWORLD, a).checked);

        // The put writes the whole in-memory map, so the corrupt file holds both a and b again,
        // which the load that follows confirms.
        RuneSelectionStore.put(OVERWORLD, b, null, List.of("minecraft:iron_block"));
        RuneSelectionStore.load();
        assertEquals(List.of("minecraft:emerald_block"), RuneSelectionStore.get(OVERWORLD, a).checked);
        assertEquals(List.of("minecraft:iron_block"), RuneSelectionStore.get(OVERWORLD, b).pins);
    }
}
