/*
 * Tests the screen that MenuContainerMixin shows in place of a server menu titled Auction House.
 * Open and content packets are passed to the mixin's bgplus$menuOpen and bgplus$menuContent
 * handlers through MixinHooks, and a true result means the mixin took the packet. Screens are
 * rendered into a class_332 to read the text they draw, and clicks are sent by screen coordinates.
 * Slot clicks are detected from lines printed to System.out, which setUp redirects into a buffer
 * and restore puts back. Content only counts for a window id that was opened first and not yet
 * closed.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.AuctionConfirmScreen;
import cody.bgplus.client.gui.AuctionScreen;
import cody.bgplus.client.mixin.MenuContainerMixin;
import cody.bgplus.client.mixin.MixinHooks;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3917;
import net.minecraft.class_3944;
import net.minecraft.class_636;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Auction House window taken over by MenuContainerMixin, browsed, paged and bought from. */
class AuctionFeatureTest {
    private static final class_310 mc = class_310.method_1551();
    /**
     * Collects everything printed during a test; slot clicks show up there as "[slot click] <slot>
     * button <button>".
     */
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
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
        mc.method_1507(null);
        mc.field_1724 = null;
    }

    /**
     * Invokes the named mixin handler with the packet and returns whether it consumed it.
     */
    private static boolean hook(String method, Object packet) throws Exception {
        return MixinHooks.hook(MenuContainerMixin.class, method, packet);
    }

    private static boolean open(int id, String title) throws Exception {
        // Builds an open packet with the given window id and a plain-text title.
        return hook("bgplus$menuOpen", new class_3944(id, class_3917.field_17327, class_2561.method_43470(title)));
    }

    private static boolean content(int id, List<class_1799> items) throws Exception {
        return hook("bgplus$menuContent", new class_2649(id, items));
    }

    private static class_1799 item(String id, int count, String name, String... lore) {
        // Looks the id up in field_41178; get() throws if the id is not registered.
        class_1799 st = new class_1799(class_7923.field_41178.method_17966(class_2960.method_60654(id)).get(), count);
        // The name goes into component field_49631, and each lore string into a class_9290 under
        // field_49632; price, seller and expiry are read from those lore lines.
        st.method_57379(class_9334.field_49631, class_2561.method_43470(name));
        List<class_2561> lines = new ArrayList<>();
        for (String l : lore) lines.add(class_2561.method_43470(l));
        st.method_57379(class_9334.field_49632, new class_9290(lines));
        return st;
    }

    private static List<class_1799> window() {
        List<class_1799> items = new ArrayList<>();
        // 90 empty stacks, with slots 45 to 53 filled by panes named " "; tests place listings
        // from slot 0 and controls inside that filler row.
        for (int i = 0; i < 90; i++) items.add(class_1799.field_8037);
        for (int i = 45; i < 54; i++) items.set(i, item("minecraft:black_stained_glass_pane", 1, " "));
        return items;
    }

    private static String drawn() {
        class_332 g = new class_332(427, 240);
        // Renders the open screen with the mouse at 0,0 and joins every drawn string with "|" so
        // one contains check can search it all.
        mc.field_1755.method_25394(g, 0, 0, 0f);
        return String.join("|", g.drawnText);
    }

    @Test
    void auctionHouseIsBrowsedPagedAndAListingBoughtAfterConfirm() throws Exception {
        ModConfig cfg = ModConfig.get();
        int mode = cfg.auctionViewMode;
        try {
            cfg.auctionViewMode = AuctionFeature.MODE_LIST;
            // A paged title: the Auction House is taken before the shop's "(n/m)" pattern sees it.
            assertTrue(open(21, "§6Auction House (1/2)"));
            assertTrue(mc.field_1755 instanceof AuctionScreen);
            List<class_1799> items = window();
            items.set(0, item("minecraft:diamond", 3, "Diamond", "Price: 1,250 Coins", "Seller: Steve", "Expires: 1h 5m"));
            items.set(1, item("minecraft:iron_sword", 1, "Iron Sword", "Price: 80 Coins", "Seller: Alex", "Expires: 12m"));
            items.set(53, item("minecraft:arrow", 1, "Next Page"));
            assertTrue(content(21, items));

            // Listings compare by value: slot, stack, name, count, price parsed from "1,250 Coins"
            // to 1250, seller and expiry text.
            assertEquals(List.of(new AuctionFeature.Listing(0, items.get(0), "Diamond", 3, 1250, "Steve", "1h 5m"),
                    new AuctionFeature.Listing(1, items.get(1), "Iron Sword", 1, 80, "Alex", "12m")), AuctionFeature.listings());
            String text = drawn();
            assertTrue(text.contains("Diamond ×3") && text.contains("1,250 Coins") && text.contains("Steve") && text.contains("1h 5m"), text);

            // Next › clicks the window's own paging item.
            assertTrue(mc.field_1755.method_25402(380, 10, 0));
            // Slot 53 holds the Next Page arrow, so the Next button clicks it with button 0.
            assertTrue(out.toString().contains("[slot click] 53 button 0"), out.toString());

            // A listing asks first: Cancel goes back without buying, Confirm clicks its slot.
            assertTrue(mc.field_1755.method_25402(100, 35, 0));
            assertTrue(mc.field_1755 instanceof AuctionConfirmScreen);
            // Cancel at (230, 150) returns to the auction screen without any click on slot 0.
            assertTrue(mc.field_1755.method_25402(230, 150, 0), "Cancel");
            assertTrue(mc.field_1755 instanceof AuctionScreen);
            assertFalse(out.toString().contains("[slot click] 0 button"));
            assertTrue(mc.field_1755.method_25402(100, 35, 0));
            // Confirm at (150, 150) clicks slot 0 with button 0 and then returns to the auction
            // screen.
            assertTrue(mc.field_1755.method_25402(150, 150, 0), "Confirm");
            assertTrue(out.toString().contains("[slot click] 0 button 0"), out.toString());
            assertTrue(mc.field_1755 instanceof AuctionScreen);

            // The view toggle switches to the grid and saves it.
            assertTrue(mc.field_1755.method_25402(240, 10, 0));
            assertTrue(AuctionFeature.gridMode());
            // The saved config file must now hold view mode 1, the grid.
            assertTrue(Files.readString(TestEnv.init().resolve("config/bgplus.json")).contains("\"auctionViewMode\": 1"));

            mc.field_1755.method_25419();
            // After the screen closes, a content packet for window 21 is no longer taken by the
            // mixin.
            assertFalse(content(21, items), "after closing, the window's packets are left alone");
        } finally {
            cfg.auctionViewMode = mode;
            // Saving after restoring puts the config file back to the earlier view mode.
            AutoConfig.getConfigHolder(ModConfig.class).save();
        }
    }

    @Test
    void otherWindowsTheSettingAndAnEmptyPage() throws Exception {
        ModConfig cfg = ModConfig.get();
        // With the screen setting off, the Auction House title is left to the vanilla menu.
        cfg.auctionScreenEnabled = false;
        try {
            assertFalse(open(31, "Auction House"), "setting off: vanilla opens it");
        } finally {
            cfg.auctionScreenEnabled = true;
        }
        // Titles other than Auction House are not taken and open no auction screen.
        assertFalse(open(32, "Bank Vault"));
        assertFalse(mc.field_1755 instanceof AuctionScreen);

        // A page with only filler and a Close item: no listings and no paging.
        assertTrue(open(33, "Auction House"));
        // Before any content arrives the screen shows a loading message.
        assertTrue(drawn().contains("Loading…"));
        List<class_1799> items = window();
        items.set(49, item("minecraft:barrier", 1, "Close"));
        assertTrue(content(33, items));
        assertTrue(AuctionFeature.listings().isEmpty());
        assertFalse(AuctionFeature.hasNextPage() || AuctionFeature.hasPreviousPage());
        assertTrue(drawn().contains("No listings on this page"));
        // With no Next Page item the Next button is inactive, returns false and prints no slot
        // click.
        assertFalse(mc.field_1755.method_25402(380, 10, 0), "Next › is inactive");
        assertFalse(out.toString().contains("[slot click]"));
        mc.field_1755.method_25419();
    }
}
