/*
 * Places a sealed stone room around a smithing table and two chests, then drives ArmoryFeature
 * tick by tick with container contents handed in directly. It checks refresh scanning, salvage
 * selection, withdrawal into a full inventory, and depositing gear. Roll percentages come from two
 * OAK_AXE attack observations, 0 and 10, made once in load, so an axe with attack 3 rolls 30
 * percent. Favourites are copied before each test and put back after, and the screen, player and
 * world are cleared so each test starts fresh.
 */
package cody.bgplus.client.armory;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.ArmoryScreen;
import cody.bgplus.client.rune.RoomCache;
import cody.bgplus.client.tooltips.TooltipItemDB;
import cody.bgplus.client.tooltips.TooltipStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_1277;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2595;
import net.minecraft.class_2815;
import net.minecraft.class_2745;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5321;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Armory room: its containers read into the index by a refresh, and the salvage selection. */
class ArmoryFeatureTest {
    private static final class_310 mc = class_310.method_1551();
    /**
     * CHEST and OTHER replace wall blocks at x 2 and x -2, one level above the table.
     */
    private static final class_2338 TABLE = new class_2338(0, 0, 0), CHEST = new class_2338(2, 1, 0), OTHER = new class_2338(-2, 1, 0);
    private List<String> favs;

    @BeforeAll
    static void load() {
        TestEnv.init();
        TooltipStats.load();
        // Together the two observations give OAK_AXE an attack range of 0 to 10, which
        // GearScanTest-built axes are measured against.
        TooltipItemDB.observe("OAK_AXE", null, "ATTACK_DAMAGE", 0);
        TooltipItemDB.observe("OAK_AXE", null, "ATTACK_DAMAGE", 10);
    }

    /** A sealed stone room with the smithing table, an anvil, a gold block and two wall chests. */
    @BeforeEach
    void inRoom() {
        favs = new ArrayList<>(ModConfig.get().armoryFavourites);
        class_638 w = new class_638(class_5321.method_29179(class_5321.method_29180(class_2960.method_60654("minecraft:dimension")), class_2960.method_60654("minecraft:overworld")));
        // Only cells on the boundary get stone, leaving the 3x3x3 interior from -1 to 1 open.
        for (int x = -2; x <= 2; x++) for (int y = -1; y <= 3; y++) for (int z = -2; z <= 2; z++)
            if (x == -2 || x == 2 || y == -1 || y == 3 || z == -2 || z == 2) w.method_8501(new class_2338(x, y, z), class_2246.field_10340.method_9564(), 3);
        w.method_8501(TABLE, class_2246.field_16329.method_9564(), 3);
        w.method_8501(new class_2338(1, 0, 0), class_2246.field_10535.method_9564(), 3);
        w.method_8501(new class_2338(-1, 0, 0), class_2246.field_10205.method_9564(), 3);
        for (class_2338 c : List.of(CHEST, OTHER)) {
            w.method_8501(c, class_2246.field_10034.method_9564().with(class_2281.field_10770, class_2745.field_12569)
                    .with(class_2281.FACING, class_2350.field_11039), 3);
            w.setBlockEntity(c, new class_2595());
        }
        mc.field_1687 = w;
        mc.field_1724 = new class_746();
        // The player stands inside the room beside the table, within the shell.
        mc.field_1724.x = 0.5; mc.field_1724.y = 1; mc.field_1724.z = 1.5;
        mc.field_1761 = new class_636();
        mc.integratedServer = false;
    }

    @AfterEach
    void leave() {
        ModConfig.get().armoryFavourites = favs;
        mc.method_1507(null);
        mc.field_1724 = null;
        mc.field_1687 = null;
    }

    /**
     * Builds an OAK_AXE stack with the given attack; on the 0 to 10 range, 3 gives 30 percent.
     */
    static class_1799 axe(double attack) { return GearScanTest.gear("minecraft:iron_axe", "OAK_AXE", "Oak Axe", "ATTACK_DAMAGE", attack); }

    @Test
    void refreshReadsTheRoomsChestsIntoTheIndexAndALaterOpenKeepsThem() {
        ArmoryFeature.onArmoryUsed(TABLE);
        ArmoryFeature.openArmory();
        ArmoryFeature.requestScan();
        ArmoryFeature.clientTick(mc);                       // faces and opens the first container (the other one never answers)
        assertEquals(1, mc.field_1761.blockUses.size());
        class_2338 opened = mc.field_1761.blockUses.get(0);
        List<class_1799> content = new ArrayList<>(List.of(axe(3), axe(7)));
        // Two axes plus 25 empty stacks fill the 27-slot chest, and 36 more empties follow for the
        // player inventory: 63 stacks in all.
        content.addAll(Collections.nCopies(25 + 36, class_1799.field_8037));
        ArmoryFeature.onScanContent(content);               // what the container mixin hands over
        // Up to 60 ticks give the scan time to give up on the container that never answers. The
        // loop stops as soon as scanning ends.
        for (int i = 0; i < 60 && ArmoryFeature.scanning(); i++) ArmoryFeature.clientTick(mc);
        assertFalse(ArmoryFeature.scanning());

        List<GearScan.Agg> index = ArmoryFeature.aggregate();
        // Attack 3 and attack 7 on the 0 to 10 range give 30 and 70, listed in that order.
        assertEquals(List.of(30, 70), index.stream().map(a -> a.gear().rollPercent()).toList());
        assertInstanceOf(ArmoryScreen.class, mc.field_1755);

        // The next container the player opens by hand is noted; the refreshed one stays cached.
        RoomCache.noteUse(opened.equals(CHEST) ? OTHER : CHEST);
        // An empty 27-slot container with id 7 is opened by hand for the chest that was not
        // scanned. It adds nothing, so a count of 2 shows the scanned axes stayed cached.
        mc.field_1724.field_7512 = new net.minecraft.class_1707(7, mc.field_1724.method_31548(), new net.minecraft.class_1277(27), 3);
        RoomCache.note(mc);
        assertEquals(2, ArmoryFeature.aggregate().size());
    }

    @Test
    void massSalvageTakesInventoryGearUnderTheThresholdButNotFavourites() {
        List<class_1799> inv = mc.field_1724.method_31548().field_7547;
        // Against a 40 percent threshold, attack 2 (20 percent) is taken, attack 1 (10 percent) is
        // skipped as a favourite, and attack 9 (90 percent) is above it. A threshold of 0 takes
        // nothing.
        class_1799 low = axe(2), fav = axe(1), good = axe(9);
        inv.set(9, low); inv.set(10, fav); inv.set(11, good);
        ArmoryFeature.toggleFavourite(GearParser.parse(fav).get().key());
        List<String> picked = ArmoryFeature.inventorySalvageCandidates(40).stream().map(GearItem::key).toList();
        assertEquals(List.of(GearParser.parse(low).get().key()), picked);
        assertTrue(ArmoryFeature.inventorySalvageCandidates(0).isEmpty());
    }

    @Test
    void withdrawingIntoAFullInventoryKeepsThePieceCachedAndSaysSo() {
        class_1799 piece = axe(5);
        // The piece is cached in CHEST and OTHER is cached empty, so CHEST is the only place to
        // withdraw from.
        RoomCache.put(CHEST, List.of(piece));
        RoomCache.put(OTHER, List.of());
        // All 36 slots get full stacks of 64, leaving no room for the axe.
        for (int i = 0; i < 36; i++) mc.field_1724.method_31548().field_7547.set(i, new class_1799(net.minecraft.class_1802.field_8871, 64));
        ArmoryFeature.onArmoryUsed(TABLE);
        ArmoryFeature.requestWithdraw(GearParser.parse(piece).get().key());
        ArmoryFeature.clientTick(mc);                       // uses the chest
        class_1277 chest = new class_1277(27);
        chest.method_5447(0, piece);
        mc.field_1724.field_7512 = new class_1707(7, mc.field_1724.method_31548(), chest, 3);
        // The id is set by hand, as the open-screen packet would set it, to match the handler
        // built with 7.
        ArmoryFeature.withdrawContainerId = 7;
        // System.out is swapped for a buffer to capture the full-inventory message, then restored
        // in finally.
        java.io.PrintStream stdout = System.out;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(out, true));
        try {
            ArmoryFeature.clientTick(mc);                   // finds the piece, then the inventory full
            ArmoryFeature.clientTick(mc);                   // the emptied queue finishes the run
        } finally {
            System.setOut(stdout);
        }
        assertFalse(ArmoryFeature.withdrawing());
        assertEquals(1, ArmoryFeature.aggregate().size(), "the piece is still listed");
        // The same stack object is still in chest slot 0, so nothing was moved out.
        assertSame(piece, chest.method_5438(0));
        assertTrue(out.toString().contains("Your inventory is full"), out::toString);
    }

    @Test
    void depositLeavesHotbarAndFavouriteGearInTheInventory() {
        List<class_1799> inv = mc.field_1724.method_31548().field_7547;
        class_1799 crown = axe(5), fav = axe(1), plain = axe(9);
        // Slot 1 is in the hotbar and slot 9 holds a favourite, so only the plain axe in slot 10
        // should be deposited.
        inv.set(1, crown); inv.set(9, fav); inv.set(10, plain);
        ArmoryFeature.toggleFavourite(GearParser.parse(fav).get().key());
        ArmoryFeature.onArmoryUsed(TABLE);
        ArmoryFeature.openArmory();
        // A first draw comes before the click; the text from the second draw is what gets checked.
        mc.field_1755.method_25394(new class_332(480, 270), 0, 0, 0f);
        // The x is 16 plus the width of the text Vault plus 40, and y is 45.
        mc.field_1755.method_25402(16 + mc.field_1772.method_1727("Vault") + 40, 45, 0);   // the Deposit tab
        class_332 g = new class_332(480, 270);
        mc.field_1755.method_25394(g, 0, 0, 0f);
        // The summary counts one gear piece, the plain axe, and no bundles.
        assertTrue(g.drawnText.contains("§f1 gear §8· §f0 bundles §8(0 inside)"), g.drawnText::toString);

        ArmoryFeature.requestDepositGear();
        ArmoryFeature.clientTick(mc);                       // uses the first container
        mc.field_1724.field_7512 = new class_1707(7, mc.field_1724.method_31548(), new class_1277(27), 3);
        ArmoryFeature.depositContainerId = 7;               // as the open-screen packet sets it
        // The second tick moves the plain axe out of slot 10 into container 7 and ends the
        // deposit.
        ArmoryFeature.clientTick(mc);
        assertTrue(inv.get(10).method_7960());
        assertSame(crown, inv.get(1));
        assertSame(fav, inv.get(9));
        assertFalse(ArmoryFeature.depositing());

        // The chest was closed as the game closes it, so a refresh reads every container.
        assertTrue(mc.field_1724.field_3944.sent.contains(new class_2815(7)));
        // The count of 2 block uses includes the one made for the deposit, plus the refresh's
        // first use.
        ArmoryFeature.requestScan();
        ArmoryFeature.clientTick(mc);
        assertTrue(ArmoryFeature.scanning());
        assertEquals(2, mc.field_1761.blockUses.size());
    }
}
