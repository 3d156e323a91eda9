/*
 * Checks LootIgnoreList's toggling, matching and saving through bgplus/loot-ignore.json in the
 * test run directory. Each test starts by loading a file that holds "[]", so the list is empty and
 * no defaults are seeded. Entries are keyed by the base item id, with "#" and the BGI item id
 * appended for custom items. load's handling of missing files, bad rows, duplicates and unparsable
 * JSON is pinned down case by case.
 */
package cody.bgplus.client.loot;

import static cody.bgplus.client.loot.LootTestItems.*;
import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1799;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LootIgnoreListTest {
    private static Path file;

    @BeforeAll
    static void env() {
        file = TestEnv.init().resolve("bgplus/loot-ignore.json");
    }

    @BeforeEach
    void emptyList() throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[]");
        LootIgnoreList.load();
    }

    private static List<String> ids() {
        // Entry ids in list order, so the tests can assert both the contents and the ordering.
        return LootIgnoreList.entries().stream().map(e -> e.id).toList();
    }

    @Test
    void toggleAddsAndRemovesAndPersists() throws Exception {
        class_1799 diamond = stack("diamond", 3);

        // toggle returns true when it adds an entry and false when it removes one. Stack size does
        // not matter, so a stack of 1 matches the entry added from 3.
        assertTrue(LootIgnoreList.toggle(diamond));
        assertTrue(LootIgnoreList.isIgnored(stack("diamond", 1)));
        assertTrue(Files.readString(file).contains("\"minecraft:diamond\""));
        // Reloading from disk proves that the toggle saved the list, not just changed memory.
        LootIgnoreList.load(); // read back from disk
        assertEquals(List.of("minecraft:diamond"), ids());

        assertFalse(LootIgnoreList.toggle(diamond));
        assertFalse(LootIgnoreList.isIgnored(diamond));
        LootIgnoreList.load();
        assertEquals(List.of(), ids());
    }

    @Test
    void customBgiItemIsKeptApartFromItsBaseItem() {
        assertTrue(LootIgnoreList.toggle(custom("paper", "RUBY_SWORD")));

        assertTrue(LootIgnoreList.isIgnored(custom("paper", "RUBY_SWORD")));
        assertFalse(LootIgnoreList.isIgnored(stack("paper", 1)));
        assertFalse(LootIgnoreList.isIgnored(custom("paper", "OAK_BOW")));
        LootIgnoreList.Entry e = LootIgnoreList.entries().get(0);
        assertEquals("minecraft:paper#RUBY_SWORD", e.id);
        // The entry's id carries the "#" suffix, while its item field keeps the plain base id.
        assertEquals("minecraft:paper", e.item); // icon renders from the plain base id
    }

    @Test
    void defaultsAreSeededOnlyWhenNoFileExists() throws Exception {
        // With no file, load seeds three defaults and saves them. An existing file holding "[]" is
        // then loaded as empty.
        Files.delete(file);
        LootIgnoreList.load();
        assertEquals(List.of("minecraft:wheat_seeds", "minecraft:beetroot_seeds", "minecraft:magma_block"), ids());
        assertTrue(Files.exists(file), "seeded defaults are saved");

        Files.writeString(file, "[]");
        LootIgnoreList.load();
        assertEquals(0, LootIgnoreList.size(), "an existing empty list is never reseeded");
    }

    @Test
    void corruptFileKeepsTheListInMemoryAndIsNotOverwrittenByLoad() throws Exception {
        LootIgnoreList.toggle(stack("diamond", 1));
        // Unparsable JSON leaves the earlier in-memory entry in place, and load does not rewrite
        // the file.
        Files.writeString(file, "{ not json");

        LootIgnoreList.load();

        assertTrue(LootIgnoreList.isIgnored(stack("diamond", 1)));
        assertEquals("{ not json", Files.readString(file));
    }

    @Test
    void loadDropsRowsWithoutIdAndLastDuplicateWinsInFirstPlace() throws Exception {
        // The row without an id and the null row are dropped. The later minecraft:dirt row's name
        // replaces the first row's, but dirt keeps its first position.
        Files.writeString(file, """
                [ {"id":"minecraft:dirt","name":"first","item":"minecraft:dirt"},
                  {"name":"no id"}, null,
                  {"id":"minecraft:stone","name":"Stone","item":"minecraft:stone"},
                  {"id":"minecraft:dirt","name":"second","item":"minecraft:dirt"} ]""");

        LootIgnoreList.load();

        assertEquals(List.of("minecraft:dirt", "minecraft:stone"), ids());
        assertEquals("second", LootIgnoreList.entries().get(0).name);
        assertTrue(LootIgnoreList.isIgnored(stack("stone", 1)));
    }

    @Test
    void emptyStackIsNeverAdded() throws Exception {
        // An empty stack and null are both rejected without a save, so the file still reads "[]".
        assertFalse(LootIgnoreList.toggle(class_1799.field_8037));
        assertFalse(LootIgnoreList.toggle(null));
        assertEquals(0, LootIgnoreList.size());
        assertEquals("[]", Files.readString(file));
    }
}
