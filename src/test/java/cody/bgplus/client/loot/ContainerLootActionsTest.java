/*
 * Runs ContainerLootActions' loot and deposit operations on a 27-slot chest screen opened for a
 * test player. It checks which stacks move between the chest and the player's 36 inventory slots
 * under slot locks, the loot ignore list and the hotbar option. Before each test, empty ignore and
 * lock files are written and loaded. Locking is switched on and enforced, and hotbar depositing is
 * allowed. close puts back the saved config values, clears the locks and unsets the client player
 * and interaction manager. The counts that lootAll, depositAll and depositMatching return equal
 * the number of stacks moved in each case.
 */
package cody.bgplus.client.loot;

import static cody.bgplus.client.loot.LootTestItems.*;
import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1277;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_636;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Loot / deposit buttons on a 3-row chest: chest slots 0..26, then player main 9..35, then hotbar 0..8. */
class ContainerLootActionsTest {
    /**
     * The run directory comes from TestEnv.init once per class; both JSON files live under its
     * bgplus folder.
     */
    private static Path runDir;

    private final class_310 mc = class_310.method_1551();
    private class_1277 chest;
    private class_1661 inv;
    private class_465<class_1707> screen;
    /**
     * ModConfig.get() is shared across tests, so these hold the values each test overwrites until
     * close writes them back.
     */
    private boolean lockEnabled, lockEnforced, ignoreHotbar;

    @BeforeAll
    static void env() {
        runDir = TestEnv.init();
    }

    @BeforeEach
    void openChest() throws Exception {
        ModConfig cfg = ModConfig.get();
        lockEnabled = cfg.slotLockEnabled; lockEnforced = cfg.slotLockEnforced; ignoreHotbar = cfg.lootDepositIgnoreHotbar;
        cfg.slotLockEnabled = true; cfg.slotLockEnforced = true; cfg.lootDepositIgnoreHotbar = false;

        Files.createDirectories(runDir.resolve("bgplus"));
        // Writing "[]" before loading clears entries left by earlier tests. An existing empty file
        // also stops the ignore list from seeding its defaults.
        Files.writeString(runDir.resolve("bgplus/loot-ignore.json"), "[]");
        Files.writeString(runDir.resolve("bgplus/locked-slots.json"), "[]");
        LootIgnoreList.load();
        SlotLockManager.load();

        // The menu is set on the player and wrapped by the screen. The screen title "Chest" is
        // what isSupportedContainer checks.
        class_746 player = new class_746();
        mc.field_1724 = player;
        mc.field_1761 = new class_636();
        inv = player.method_31548();
        chest = new class_1277(27);
        class_1707 menu = new class_1707(7, inv, chest, 3);
        player.field_7512 = menu;
        screen = new class_465<>(menu, inv, class_2561.method_43470("Chest"));
    }

    @AfterEach
    void close() {
        ModConfig cfg = ModConfig.get();
        cfg.slotLockEnabled = lockEnabled; cfg.slotLockEnforced = lockEnforced; cfg.lootDepositIgnoreHotbar = ignoreHotbar;
        SlotLockManager.clearAll();
        mc.field_1724 = null;
        mc.field_1761 = null;
    }

    /**
     * Counts across inventory slots 0..35, so hotbar and main slots both count.
     */
    private int countInPlayer(String id) {
        int n = 0;
        for (int i = 0; i < 36; i++) if (inv.method_5438(i).method_7909() == item(id)) n += inv.method_5438(i).method_7947();
        return n;
    }

    private boolean chestEmpty() {
        for (int i = 0; i < 27; i++) if (!chest.method_5438(i).method_7960()) return false;
        return true;
    }

    @Test
    void onlyConfiguredChestTitlesAreSupported() {
        assertTrue(ContainerLootActions.isSupportedContainer(screen));
        class_1703 menu = screen.method_17577();
        // A lower-case "chest" title is rejected, so the title match is case-sensitive.
        assertFalse(ContainerLootActions.isSupportedContainer(new class_465<>(menu, inv, class_2561.method_43470("chest"))));
        assertFalse(ContainerLootActions.isSupportedContainer(
                new class_465<>(mc.field_1724.field_7498, inv, class_2561.method_43470("Chest"))), "not a chest menu");
        assertFalse(ContainerLootActions.isSupportedContainer(null));
    }

    @Test
    void lootAllMovesEveryChestStackToThePlayer() {
        chest.method_5447(0, stack("diamond", 5));
        chest.method_5447(13, stack("paper", 3));

        // Two non-empty chest slots give a return value of 2.
        assertEquals(2, ContainerLootActions.lootAll(screen, false));

        assertTrue(chestEmpty());
        assertEquals(5, countInPlayer("diamond"));
        assertEquals(3, countInPlayer("paper"));
    }

    @Test
    void lootSomeLeavesIgnoredItemsInTheChest() {
        // The custom paper's id is "minecraft:paper#RUBY", so ignoring it does not cover plain
        // paper, whose id is "minecraft:paper".
        LootIgnoreList.toggle(custom("paper", "RUBY"));
        chest.method_5447(0, custom("paper", "RUBY"));
        chest.method_5447(1, stack("paper", 2));
        chest.method_5447(2, stack("diamond", 1));

        // Passing true enables the ignore list. Plain paper and the diamond move, so the result is
        // 2.
        assertEquals(2, ContainerLootActions.lootAll(screen, true));

        assertEquals("minecraft:paper#RUBY", LootIgnoreList.uniqueId(chest.method_5438(0)), "ignored custom item stays");
        assertTrue(chest.method_5438(1).method_7960(), "the plain base item is still looted");
        assertTrue(chest.method_5438(2).method_7960());
    }

    @Test
    void lootAllMovesForeignStacksBackOutOfLockedSlots() {
        // Locking slot 9 while it holds the empty stack reserves that slot as empty.
        SlotLockManager.toggle(9, class_1799.field_8037); // first main slot reserved empty
        chest.method_5447(0, stack("diamond", 1));

        ContainerLootActions.lootAll(screen, false);

        assertTrue(inv.method_5438(9).method_7960(), "the reserved slot stays empty");
        // The diamond may end up either in the player's inventory or back in the chest; only the
        // total of 1 is fixed.
        assertEquals(1, countInPlayer("diamond") + chest.method_5438(0).method_7947(), "nothing is lost");
    }

    @Test
    void depositAllSkipsLockedSlotsAndTheHotbarWhenAsked() {
        inv.method_5447(9, stack("dirt", 10));
        inv.method_5447(10, stack("stone", 4));
        inv.method_5447(0, stack("iron_sword", 1)); // hotbar
        SlotLockManager.toggle(10, inv.method_5438(10));
        ModConfig.get().lootDepositIgnoreHotbar = true;

        // Stone is locked and the hotbar is skipped, so only the dirt moves and the count is 1.
        assertEquals(1, ContainerLootActions.depositAll(screen));
        assertEquals(0, countInPlayer("dirt"));
        assertEquals(4, countInPlayer("stone"), "locked slot is never deposited");
        assertEquals(item("iron_sword"), inv.method_5438(0).method_7909(), "hotbar left alone");

        ModConfig.get().lootDepositIgnoreHotbar = false;
        // Only the sword is left to move, so the count is again 1.
        assertEquals(1, ContainerLootActions.depositAll(screen));
        assertTrue(inv.method_5438(0).method_7960(), "hotbar deposited once the option is off");
        assertEquals(4, inv.method_5438(10).method_7947(), "locked slot still kept");
    }

    @Test
    void depositMatchingMovesOnlyItemsAlreadyInTheChest() {
        chest.method_5447(0, stack("diamond", 1));
        // Only slot 9 meets every rule: same item, not locked, no custom subtype, not on the
        // hotbar.
        inv.method_5447(9, stack("diamond", 2));     // matches
        inv.method_5447(10, stack("dirt", 5));       // not in the chest
        inv.method_5447(11, stack("diamond", 3));    // matches but locked
        inv.method_5447(12, custom("diamond", "GEM")); // custom subtype: no match
        inv.method_5447(0, stack("diamond", 4));     // matches but on the hotbar
        SlotLockManager.toggle(11, inv.method_5438(11));
        ModConfig.get().lootDepositIgnoreHotbar = true;

        assertEquals(1, ContainerLootActions.depositMatching(screen));

        // The chest's single diamond plus the two deposited ones make 3 in one slot.
        assertEquals(3, chest.method_5438(0).method_7947());
        assertTrue(inv.method_5438(9).method_7960());
        assertEquals(5, inv.method_5438(10).method_7947());
        assertEquals(3, inv.method_5438(11).method_7947());
        assertEquals("minecraft:diamond#GEM", LootIgnoreList.uniqueId(inv.method_5438(12)));
        assertEquals(4, inv.method_5438(0).method_7947());
    }

    @Test
    void locksAreIgnoredWhenNotEnforced() {
        inv.method_5447(9, stack("dirt", 10));
        SlotLockManager.toggle(9, inv.method_5438(9));
        // With enforcement off the lock is still recorded but ignored, so the locked dirt is
        // deposited.
        ModConfig.get().slotLockEnforced = false;

        assertEquals(1, ContainerLootActions.depositAll(screen));
        assertEquals(0, countInPlayer("dirt"));
    }

    @Test
    void nothingHappensWithoutAPlayer() {
        chest.method_5447(0, stack("diamond", 1));
        // Without a client player both operations return 0 and leave the chest's stack where it
        // is.
        mc.field_1724 = null;

        assertEquals(0, ContainerLootActions.lootAll(screen, false));
        assertEquals(0, ContainerLootActions.depositAll(screen));
        assertEquals(1, chest.method_5438(0).method_7947());
    }
}
