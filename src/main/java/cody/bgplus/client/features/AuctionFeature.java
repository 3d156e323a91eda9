package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.AuctionScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.shedaniel.autoconfig.AutoConfig;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_310;
import net.minecraft.class_3917;
import net.minecraft.class_3944;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * The server's Auction House as a custom browser: its 9x6 window is taken over when it opens,
 * each listing item is read into a {@link Listing}, and {@link AuctionScreen} shows them as a list
 * or a grid ({@code auctionViewMode}). Paging and buying click the window's own slots.
 */
@Environment(EnvType.CLIENT)
public final class AuctionFeature {
    private AuctionFeature() {}

    /** The Auction House window's title contains this. */
    public static final String TITLE = "Auction House";
    /** {@code auctionViewMode} values. */
    public static final int MODE_LIST = 0, MODE_GRID = 1;

    // The server's exact lore format is not in the repository; these are the plainest lines a
    // listing can carry: "Price: 1,250 Coins", "Seller: Name", "Expires: 1h 5m". The window's
    // paging items are named "Next Page" and "Previous Page". An item without a price is not a
    // listing.
    private static final Pattern PRICE = Pattern.compile("^Price:\\s*(\\d[\\d,]*)");
    private static final Pattern SELLER = Pattern.compile("^Seller:\\s*(.+)$");
    private static final Pattern EXPIRES = Pattern.compile("^Expires:\\s*(.+)$");
    private static final String NEXT_PAGE = "Next Page", PREVIOUS_PAGE = "Previous Page";

    /** One listing: its slot in the server's window, the item, its price, seller and time left. */
    @Environment(EnvType.CLIENT)
    public record Listing(int slot, class_1799 stack, String name, int count, long price, String seller, String timeLeft) {}

    private static final List<Listing> listings = new ArrayList<>();
    /** -1 while no Auction House window is taken over. */
    private static int containerId = -1;
    /** The window's paging slots, -1 when the page has none. */
    private static int nextSlot = -1, previousSlot = -1;
    /** False between the window's open and its first content. */
    private static boolean loaded = false;

    public static List<Listing> listings() { return listings; }

    public static boolean loaded() { return loaded; }

    public static boolean hasNextPage() { return nextSlot >= 0; }

    public static boolean hasPreviousPage() { return previousSlot >= 0; }

    public static void register() {
        // Window ids are reused on the next server: forget the bound window when the connection ends.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> containerId = -1);
    }

    /** Takes over the Auction House window: a local 9x6 menu on its id, and the browser instead. */
    public static boolean onOpenScreen(class_3944 pkt) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.customMenusEnabled || !cfg.auctionScreenEnabled || !ServerGuard.isAllowed()) return false;
        if (pkt.method_17593() != class_3917.field_17327) return false;
        if (!clean(pkt.method_17594().getString()).contains(TITLE)) return false;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return false;
        containerId = pkt.method_17592();
        listings.clear();
        nextSlot = previousSlot = -1;
        loaded = false;
        mc.field_1724.field_7512 = class_1707.method_19251(containerId, mc.field_1724.method_31548());
        if (mc.field_1755 instanceof AuctionScreen s) s.onDataChanged();
        else mc.method_1507(new AuctionScreen());
        return true;
    }

    /** Content of the taken-over window becomes the listings of the page. */
    public static boolean onContent(class_2649 pkt) {
        if (containerId < 0 || pkt.method_11440() != containerId) return false;
        parse(pkt.method_11441());
        loaded = true;
        if (class_310.method_1551().field_1755 instanceof AuctionScreen s) s.onDataChanged();
        return true;
    }

    /** Clicks a slot of the server's window (a listing to buy it, or a paging item). */
    public static void click(int slot) {
        class_310 mc = class_310.method_1551();
        if (containerId < 0 || slot < 0 || mc.field_1724 == null || mc.field_1761 == null) return;
        mc.field_1761.method_2906(containerId, slot, 0, class_1713.field_7790, mc.field_1724);
    }

    public static void nextPage() { click(nextSlot); }

    public static void previousPage() { click(previousSlot); }

    /** Closes the server's window and puts the player's own menu back; a purchase changed the balance. */
    public static void onScreenClosed() {
        if (containerId >= 0) {
            SilentReadCloser.requestClose(containerId);
            containerId = -1;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.field_7512 = mc.field_1724.field_7498;
        CoinHudFeature.requestBalance();
    }

    /** True in grid mode; any other stored value browses as a list. */
    public static boolean gridMode() {
        return ModConfig.get().auctionViewMode == MODE_GRID;
    }

    /** Switches list/grid and saves it, so the next open browses the same way. */
    public static void toggleViewMode() {
        ModConfig.get().auctionViewMode = gridMode() ? MODE_LIST : MODE_GRID;
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    static void parse(List<class_1799> items) {
        listings.clear();
        nextSlot = previousSlot = -1;
        int n = Math.min(items.size(), 54);
        for (int slot = 0; slot < n; slot++) {
            class_1799 st = items.get(slot);
            if (st == null || st.method_7960()) continue;
            String name = clean(st.method_7964().getString());
            if (name.equals(NEXT_PAGE)) { nextSlot = slot; continue; }
            if (name.equals(PREVIOUS_PAGE)) { previousSlot = slot; continue; }
            class_9290 lore = st.method_57824(class_9334.field_49632);
            if (lore == null) continue;
            long price = -1;
            String seller = "", timeLeft = "";
            for (class_2561 line : lore.comp_2400()) {
                String text = clean(line.getString());
                Matcher m;
                if ((m = PRICE.matcher(text)).find()) price = Long.parseLong(m.group(1).replace(",", ""));
                else if ((m = SELLER.matcher(text)).find()) seller = m.group(1);
                else if ((m = EXPIRES.matcher(text)).find()) timeLeft = m.group(1);
            }
            if (price >= 0) listings.add(new Listing(slot, st, name, st.method_7947(), price, seller, timeLeft));
        }
    }

    private static String clean(String s) {
        return s.replaceAll("§.", "").trim();
    }
}
