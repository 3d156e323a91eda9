/*
 * Checks MenuContainerMixin's takeover of a shop window, recognized here by a title such as
 * "Armorsmith (1/1)", and of the "Ranks" window. Each test sends an open packet and checks the
 * custom screen. It then sends a content packet built from menu() and reads the parsed entries
 * from ShopFeature or RanksFeature. Finally it clicks the screen and finds the resulting "[slot
 * click]" line in captured stdout. A shop buy keeps ShopFeature.crafting true until the server
 * reopens the shop. After the screen closes, the shop's packets go back to vanilla.
 */
package cody.bgplus.client.mixin;

import static cody.bgplus.client.mixin.ProfileMenuTakeoverTest.hook;
import static cody.bgplus.client.mixin.ProfileMenuTakeoverTest.item;
import static cody.bgplus.client.mixin.ProfileMenuTakeoverTest.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.TestEnv;
import cody.bgplus.client.features.RanksFeature;
import cody.bgplus.client.features.ShopFeature;
import cody.bgplus.client.gui.RanksScreen;
import cody.bgplus.client.gui.ShopScreen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3917;
import net.minecraft.class_3944;
import net.minecraft.class_636;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The shop and /ranks windows taken over by MenuContainerMixin, read, and bought from. */
class ShopAndRanksTakeoverTest {
    private static final class_310 mc = class_310.method_1551();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @BeforeEach
    void setUp() {
        TestEnv.init();
        mc.runTasks(); // this thread is the client thread
        mc.field_1724 = new class_746();
        mc.field_1761 = new class_636();
        mc.serverEntry = null;
        stdout = System.out;
        // Slot clicks and server commands are printed, so they are read back from this buffer.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
        mc.method_1507(null);
        mc.field_1724 = null;
    }

    private static boolean open(int id, String title) throws Exception {
        return hook(MenuContainerMixin.class, "bgplus$menuOpen", new class_3944(id, class_3917.field_17327, class_2561.method_43470(title)));
    }

    private static boolean content(int id, List<class_1799> items) throws Exception {
        return hook(MenuContainerMixin.class, "bgplus$menuContent", new class_2649(id, items));
    }

    @Test
    void shopWindowIsReadIntoColumnsAndABuyIsPlaced() throws Exception {
        assertTrue(open(5, "Armorsmith (1/1)"));
        assertTrue(mc.field_1755 instanceof ShopScreen);
        List<class_1799> items = menu();
        // Three priced items. The blank-named black pane in slot 9 is filler and does not become
        // an entry. The helmets share one column and the boots get another.
        items.set(0, item("minecraft:iron_helmet", "Iron Helmet II", "Requires 100 Coin"));
        items.set(1, item("minecraft:iron_boots", "Iron Boots II", "Requires 80 Coin"));
        // The cross mark and the 5,000 price make this entry unaffordable; its price is still
        // drawn.
        items.set(2, item("minecraft:golden_helmet", "Gold Helmet III", "✖ Requires 5,000 Coin"));
        items.set(9, item("minecraft:black_stained_glass_pane", " "));
        assertTrue(content(5, items));

        assertEquals(3, ShopFeature.entries().size());
        assertEquals(List.of("Helmets", "Boots"), ShopFeature.categories().stream().map(ShopFeature.Category::label).toList());
        class_332 g = new class_332(480, 270);
        mc.field_1755.method_25394(g, 0, 0, 0f);
        assertTrue(g.drawnText.contains("Iron Helmet II") && g.drawnText.contains("5,000"), g.drawnText.toString());

        // Point (20, 65) lies on the first entry, so the click sends slot 0 with button 0 and
        // starts crafting.
        assertTrue(mc.field_1755.method_25402(20, 65, 0), "a click on the first entry buys it");
        assertTrue(out.toString().contains("[slot click] 0 button 0"), out.toString());
        assertTrue(ShopFeature.crafting());
        // The server answers a craft by reopening the shop: the queue is done.
        assertTrue(open(6, "Armorsmith (1/1)"));
        // Content after the reopen ends the craft queue.
        assertTrue(content(6, items));
        assertFalse(ShopFeature.crafting());

        mc.field_1755.method_25419();
        assertFalse(content(6, items), "after closing, the shop's packets are left alone");
    }

    @Test
    void unaffordableEntriesAndOtherCountTitlesAreNotBought() throws Exception {
        // A count suffix alone does not make a shop; this title stays vanilla.
        assertFalse(open(7, "Monster Compendium (1/3)"), "count-titled non-shops stay vanilla");
        assertTrue(open(8, "Armorsmith (1/1)"));
        List<class_1799> items = menu();
        items.set(0, item("minecraft:golden_helmet", "Gold Helmet III", "✖ Requires 5,000 Coin"));
        // Only the parsed entry matters here, so the returned flag is ignored.
        content(8, items);
        // Asks for three of entry 0. The entry is unaffordable, so no click is sent and crafting
        // stays false.
        ShopFeature.craftMany(0, 3);
        assertFalse(ShopFeature.crafting());
        assertFalse(out.toString().contains("[slot click]"));
    }

    @Test
    void ranksWindowBecomesRankCardsAndBuyClicksTheSlot() throws Exception {
        assertTrue(open(11, "Ranks"));
        assertTrue(mc.field_1755 instanceof RanksScreen);
        List<class_1799> items = menu();
        // Lore decides each status: "You own this rank" is OWNED, "Current rank" is CURRENT,
        // "Click to purchase" is PURCHASABLE and "Locked" is LOCKED. The Close barrier in slot 49
        // is not a rank.
        items.set(10, item("minecraft:iron_ingot", "[Squire]", "Auctions: 2", "Chest Shops: 1", "You own this rank"));
        items.set(11, item("minecraft:gold_ingot", "[Knight]", "Auctions: 4", "Chest Shops: 2", "Backpack: 2 rows",
                "/hat", "/nick", "Cost: 5,000", "Current rank"));
        items.set(12, item("minecraft:diamond", "[Baron]", "Auctions: 6", "Chest Shops: 3", "Cost: 20,000", "Click to purchase"));
        items.set(13, item("minecraft:netherite_ingot", "[Duke]", "Cost: 90,000", "Requires: Baron", "Locked"));
        items.set(49, item("minecraft:barrier", "Close"));
        assertTrue(content(11, items));

        // The brackets around the name are dropped: "[Knight]" becomes "Knight".
        assertEquals("Knight", RanksFeature.currentRank());
        assertEquals(List.of(RanksFeature.Status.OWNED, RanksFeature.Status.CURRENT, RanksFeature.Status.PURCHASABLE, RanksFeature.Status.LOCKED),
                RanksFeature.ranks().stream().map(RanksFeature.RankEntry::status).toList());
        class_332 g = new class_332(480, 270);
        mc.field_1755.method_25394(g, 0, 0, 0f);
        // The current rank is starred. The buy label takes Baron's cost, and Duke's "Requires:"
        // line becomes "Needs Baron".
        assertTrue(g.drawnText.containsAll(List.of("★ [Knight]", "+2 perks", "Buy · 20,000", "Needs Baron", "Owned")), g.drawnText.toString());

        // Third card (y 64 + 2*40): anywhere on an affordable card buys it.
        assertTrue(mc.field_1755.method_25402(100, 64 + 80 + 10, 0));
        // Slot 12 is where Baron sits, so the third card clicks it.
        assertTrue(out.toString().contains("[slot click] 12 button 0"), out.toString());
    }

    @Test
    void aRankWhoseLoreSaysUnlockedIsOwned() throws Exception {
        assertTrue(open(12, "Ranks"));
        List<class_1799> items = menu();
        // "Unlocked" contains "Locked", yet the rank is read as owned, not locked.
        items.set(10, item("minecraft:iron_ingot", "[Squire]", "Cost: 1,000", "Unlocked"));
        assertTrue(content(12, items));
        assertEquals(List.of(RanksFeature.Status.OWNED), RanksFeature.ranks().stream().map(RanksFeature.RankEntry::status).toList());
    }
}
