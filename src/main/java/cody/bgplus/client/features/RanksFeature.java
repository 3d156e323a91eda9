package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.RanksScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_310;
import net.minecraft.class_3944;
import net.minecraft.class_7923;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * The /ranks menu as cards: the server's window is taken over when it opens, each rank item is
 * read into a {@link RankEntry}, and {@link RanksScreen} shows them. Buying clicks the rank's
 * slot in the server's window.
 */
@Environment(EnvType.CLIENT)
public final class RanksFeature {
    private RanksFeature() {}

    /** The /ranks window's title. */
    public static final String TITLE = "Ranks";
    private static final Pattern COST = Pattern.compile("(?:Cost|Price):\\s*([\\d,]+)");
    private static final Pattern FIELD = Pattern.compile("^([A-Za-z ]+):\\s*(.+)$");

    @Environment(EnvType.CLIENT)
    public enum Status { CURRENT, PURCHASABLE, OWNED, LOCKED }

    /** One rank: its slot, name, status, price (-1 when none shown), requirement and perks. */
    @Environment(EnvType.CLIENT)
    public record RankEntry(int slot, String name, Status status, long cost, String requirement,
                            String auctions, String chestShops, String backpack, List<String> commands) {}

    private static final List<RankEntry> ranks = new ArrayList<>();
    /** -1 while no /ranks window is taken over. */
    private static int containerId = -1;

    public static List<RankEntry> ranks() { return ranks; }

    /** The name of the CURRENT rank, or "" before the menu was read. */
    public static String currentRank() {
        for (RankEntry r : ranks) if (r.status() == Status.CURRENT) return r.name();
        return "";
    }

    /** Opens the ranks browser by asking the server for its /ranks menu. */
    public static void open() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.field_3944.method_45730("ranks");
    }

    /** Takes over the /ranks window: a local 9x6 menu on its id, and the card screen instead. */
    public static boolean onOpenScreen(class_3944 pkt) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.customMenusEnabled || !cfg.ranksScreenEnabled || !ServerGuard.isAllowed()) return false;
        if (!pkt.method_17594().getString().replaceAll("§.", "").trim().startsWith(TITLE)) return false;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return false;
        containerId = pkt.method_17592();
        mc.field_1724.field_7512 = class_1707.method_19251(containerId, mc.field_1724.method_31548());
        if (mc.field_1755 instanceof RanksScreen rs) rs.onDataChanged();
        else mc.method_1507(new RanksScreen());
        return true;
    }

    /** Content of the taken-over window becomes the rank list. */
    public static boolean onContent(class_2649 pkt) {
        if (containerId < 0 || pkt.method_11440() != containerId) return false;
        parse(pkt.method_11441());
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof RanksScreen rs) rs.onDataChanged();
        return true;
    }

    /** Clicks the rank's slot; the server confirms the purchase and refreshes the window. */
    public static void buy(int slot) {
        class_310 mc = class_310.method_1551();
        if (containerId < 0 || mc.field_1724 == null || mc.field_1761 == null) return;
        mc.field_1761.method_2906(containerId, slot, 0, class_1713.field_7790, mc.field_1724);
    }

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

    static void parse(List<class_1799> items) {
        ranks.clear();
        int n = Math.min(items.size(), 54);
        for (int slot = 0; slot < n; slot++) {
            class_1799 st = items.get(slot);
            if (st == null || st.method_7960()) continue;
            if (class_7923.field_41178.method_10221(st.method_7909()).method_12832().endsWith("glass_pane")) continue;
            class_9290 lore = st.method_57824(class_9334.field_49632);
            if (lore == null) continue;
            RankEntry r = parseRank(slot, clean(st.method_7964().getString()), lore.comp_2400());
            if (r != null) ranks.add(r);
        }
    }

    /** A rank item has a price or a status line; anything else (close, info) is not a rank. */
    static RankEntry parseRank(int slot, String name, List<class_2561> lore) {
        long cost = -1;
        String requirement = "", auctions = "0", shops = "0", backpack = "";
        List<String> commands = new ArrayList<>();
        Status status = null;
        for (class_2561 t : lore) {
            String s = clean(t.getString());
            String low = s.toLowerCase();
            Matcher cm = COST.matcher(s);
            if (cm.find()) { cost = Long.parseLong(cm.group(1).replace(",", "")); continue; }
            if (s.startsWith("/")) { commands.add(s); continue; }
            if (low.contains("current rank")) { status = Status.CURRENT; continue; }
            if (low.contains("you own") || low.equals("owned")) { status = Status.OWNED; continue; }
            if (low.contains("click to purchase") || low.contains("click to buy")) { status = Status.PURCHASABLE; continue; }
            if (low.contains("unlocked")) { if (status == null) status = Status.OWNED; continue; }
            if (low.contains("locked")) { if (status == null) status = Status.LOCKED; continue; }
            Matcher fm = FIELD.matcher(s);
            if (!fm.matches()) continue;
            String key = fm.group(1).trim().toLowerCase(), val = fm.group(2).trim();
            switch (key) {
                case "auctions", "auction slots" -> auctions = val;
                case "chest shops", "shops" -> shops = val;
                case "backpack" -> backpack = val;
                case "requires", "requirement", "required rank" -> requirement = val;
                default -> {}
            }
        }
        if (status == null && cost < 0) return null;
        if (status == null) status = Status.LOCKED;
        return new RankEntry(slot, name.replaceAll("^\\[|]$", ""), status, cost, requirement, auctions, shops, backpack, commands);
    }

    private static String clean(String s) {
        return s.replaceAll("§.", "").trim();
    }
}
