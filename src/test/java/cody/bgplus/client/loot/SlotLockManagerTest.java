/*
 * Checks SlotLockManager's slot locks against the locked-slots.json file in TestEnv's directory.
 * Each test starts from an empty JSON array loaded into the manager, because the manager is static
 * and would otherwise carry locks from one test into the next. The tests toggle locks, reload them
 * from disk with load(), and read them back through entry, isLocked, ghostFor, isForeign and size.
 * Any test may overwrite or delete the file, since noLocks rewrites it before every test.
 */
package cody.bgplus.client.loot;

import static cody.bgplus.client.loot.LootTestItems.*;
import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1799;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SlotLockManagerTest {
    /**
     * Resolved once in env() under the directory TestEnv.init returns, and every test reads and
     * writes this same file.
     */
    private static Path file;

    @BeforeAll
    static void env() {
        file = TestEnv.init().resolve("bgplus/locked-slots.json");
    }

    @BeforeEach
    void noLocks() throws Exception {
        // createDirectories covers a first run where the bgplus folder is absent; loading "[]"
        // then empties the manager's in-memory locks.
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[]");
        SlotLockManager.load();
    }

    @Test
    void lockAndUnlockArePersisted() throws Exception {
        // toggle returns true when it locks, and the lock reaches the file at once, which the read
        // below checks before any reload.
        assertTrue(SlotLockManager.toggle(9, stack("diamond", 5)));
        assertTrue(Files.readString(file).contains("\"minecraft:diamond\""));

        SlotLockManager.load(); // read back from disk
        SlotLockManager.Entry e = SlotLockManager.entry(9);
        assertNotNull(e);
        assertEquals("minecraft:diamond", e.id);
        assertEquals("minecraft:diamond", e.item);
        // ghostFor rebuilds a stack from the saved entry, and only its item is compared because
        // the count is not part of a lock.
        assertEquals(LootTestItems.item("diamond"), SlotLockManager.ghostFor(9).method_7909());

        // Unlocking drops the lock whatever the slot holds now.
        assertFalse(SlotLockManager.toggle(9, stack("dirt", 1)));
        // Reloading proves the unlock was written to disk, not just dropped from memory.
        SlotLockManager.load();
        assertFalse(SlotLockManager.isLocked(9));
        assertEquals(0, SlotLockManager.size());
    }

    @Test
    void foreignItemsInLockedSlots() {
        SlotLockManager.toggle(4, stack("diamond", 1));
        // The same item at another count is not foreign, so matching ignores stack size.
        assertFalse(SlotLockManager.isForeign(4, stack("diamond", 64)));
        assertTrue(SlotLockManager.isForeign(4, stack("gold_ingot", 1)));
        assertTrue(SlotLockManager.isForeign(4, custom("diamond", "RUBY")), "a custom item on the same base is foreign");
        assertFalse(SlotLockManager.isForeign(4, class_1799.field_8037), "an emptied slot is not foreign");
        assertFalse(SlotLockManager.isForeign(5, stack("gold_ingot", 1)), "unlocked slots hold anything");

        // Locking an empty slot reserves it empty: any item in it is foreign.
        assertTrue(SlotLockManager.toggle(3, class_1799.field_8037));
        // An empty slot gives an entry with reservedEmpty set, and its ghost is an empty stack.
        assertTrue(SlotLockManager.entry(3).reservedEmpty());
        assertTrue(SlotLockManager.isForeign(3, stack("diamond", 1)));
        assertTrue(SlotLockManager.ghostFor(3).method_7960());

        // A custom item lock matches only the same custom item.
        SlotLockManager.toggle(6, custom("paper", "RUBY"));
        assertFalse(SlotLockManager.isForeign(6, custom("paper", "RUBY")));
        assertTrue(SlotLockManager.isForeign(6, stack("paper", 1)));
    }

    @Test
    void negativeSlotIsRefused() throws Exception {
        // A refused slot writes nothing, so the file still holds exactly the "[]" from noLocks.
        assertFalse(SlotLockManager.toggle(-1, stack("diamond", 1)));
        assertFalse(SlotLockManager.anyLocked());
        assertEquals("[]", Files.readString(file));
    }

    @Test
    void corruptFileKeepsLocksAndMissingFileClearsThem() throws Exception {
        SlotLockManager.toggle(2, stack("diamond", 1));
        // A truncated array that cannot be parsed.
        Files.writeString(file, "[{\"slot\": 2,");
        SlotLockManager.load();
        assertTrue(SlotLockManager.isLocked(2), "a malformed file leaves the locks in memory");

        Files.delete(file);
        SlotLockManager.load();
        assertFalse(SlotLockManager.anyLocked(), "no file means no locks");
    }

    @Test
    void loadSkipsBadRowsAndReadsANullIdAsAnEmptyReservation() throws Exception {
        // Five rows: the negative slot and the null row are dropped, slot 7 appears twice and slot
        // 8 has null fields, which leaves slots 7 and 8.
        Files.writeString(file, """
                [ {"slot": -1, "id": "minecraft:dirt", "item": "minecraft:dirt"},
                  null,
                  {"slot": 7, "id": "minecraft:dirt", "item": "minecraft:dirt"},
                  {"slot": 7, "id": "minecraft:stone", "item": "minecraft:stone"},
                  {"slot": 8, "id": null, "item": null, "name": null} ]""");

        SlotLockManager.load();

        assertEquals(2, SlotLockManager.size());
        assertEquals("minecraft:stone", SlotLockManager.entry(7).id, "the later row for a slot wins");
        assertTrue(SlotLockManager.isForeign(8, stack("diamond", 1)), "a null id is an empty reservation");
    }
}
