package cody.bgplus.client.features;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.RuneLibraryScreen;
import cody.bgplus.client.rune.RoomCache;
import cody.bgplus.client.rune.RoomScanner;
import cody.bgplus.client.rune.RuneEntry;
import cody.bgplus.client.rune.RuneParser;
import cody.bgplus.client.rune.RuneScan;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2745;
import net.minecraft.class_2813;
import net.minecraft.class_2828;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.class_634;
import net.minecraft.class_746;
import net.minecraft.class_9276;
import net.minecraft.class_9334;
import net.minecraft.class_9837;

/**
 * The Rune Altar: the rune vault of a sealed room. Using the altar opens the server's altar
 * window; it is closed unseen, its contents are cached, and the {@link RuneLibraryScreen} opens
 * with every rune in the room's containers and the altar. From the library the runes are
 * withdrawn (the container holding one is opened and the rune taken out), the inventory's runes
 * deposited into the room, and the room re-read ("Refresh", which opens each container in turn).
 * Each of these owns the room's chests while it runs ({@link #busy()}), and so does the Armory's.
 * An altar whose window title names a rune-shop code opens as that shop instead.
 */
@Environment(EnvType.CLIENT)
public final class AltarFeature {
    private AltarFeature() {}

    /** The altar window's title. */
    private static final String ALTAR_TITLE = "Rune Altar";
    /** A linked altar's window title: "Rune Shop: CODE" (the altar named after the shop's code). */
    private static final Pattern LINKED = Pattern.compile("^Rune Shop:\\s*([A-Za-z0-9_-]+)$");
    /** Reach from the altar's centre for withdraw, deposit and refresh. */
    private static final double ON_ALTAR = 3.5;

    /** The altar's position and dimension; null until an altar was used or set. */
    private static class_2338 altarPos = null;
    private static class_5321<class_1937> altarDim = null;

    private static boolean pendingAltarRead = false;
    private static long pendingSince = 0L;
    /** The altar window whose contents open the library; -1 when none. */
    public static int pendingContainerId = -1;

    private static void msg(class_310 mc, String text) {
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(text), false);
    }

    private static String clean(String s) { return s.replaceAll("§.", "").trim(); }

    // ---- The altar itself ----

    /** The known altar is at {@code pos} (in this dimension). */
    public static boolean isAltar(class_2338 pos) {
        class_310 mc = class_310.method_1551();
        return pos != null && altarPos != null && mc.field_1687 != null
                && mc.field_1687.method_27983() == altarDim && altarPos.equals(pos);
    }

    /** The known altar was used: its window, when it opens within 2 s, becomes the library. */
    public static void onAltarUsed() {
        pendingAltarRead = true;
        pendingSince = System.currentTimeMillis();
    }

    /** True (once) if the altar was used within the last 2 s. */
    public static boolean consumeArmed() {
        boolean armed = pendingAltarRead && System.currentTimeMillis() - pendingSince < 2000L;
        pendingAltarRead = false;
        return armed;
    }

    public static boolean isAltarTitle(class_2561 title) {
        return title != null && clean(title.getString()).equalsIgnoreCase(ALTAR_TITLE);
    }

    /** The shop code a linked altar's title names, or null for any other window. */
    public static String linkedAltarCode(class_2561 title) {
        if (title == null) return null;
        Matcher m = LINKED.matcher(clean(title.getString()));
        return m.matches() ? m.group(1) : null;
    }

    /** An altar window opened from a block the mod did not know: that block becomes the altar
     *  when it stands in a sealed room. */
    public static boolean registerFromLastUse() {
        class_310 mc = class_310.method_1551();
        class_2338 used = RoomCache.lastUsedPos();
        if (used == null || mc.field_1687 == null) return false;
        if (!RoomScanner.scan(mc.field_1687, used).sealed()) return false;
        altarPos = used.method_10062();
        altarDim = mc.field_1687.method_27983();
        return true;
    }

    /** The altar window's own slots (the trailing 36 are the player's) are cached as the altar's. */
    public static void cacheAltarBlock(List<class_1799> all) {
        if (altarPos == null || all == null) return;
        RoomCache.put(altarPos, all.size() > 36 ? all.subList(0, all.size() - 36) : all);
    }

    /** Opens the Rune Library on the client thread (the content packet may arrive off it). */
    public static void openAltar() {
        class_310 mc = class_310.method_1551();
        mc.execute(AltarFeature::openLibrary);
    }

    private static void openLibrary() {
        class_310 mc = class_310.method_1551();
        RuneLibraryScreen screen = new RuneLibraryScreen(null, aggregate(), "Rune Altar", AltarFeature::requestScan, null);
        screen.setOnWithdraw(AltarFeature::requestWithdraw);
        screen.setOnDeposit(AltarFeature::requestDeposit);
        screen.setOnLocate(AltarFeature::locate);
        RuneSelectionStore.Sel sel = RuneSelectionStore.get(altarDim, altarPos);
        screen.enableMultiWithdraw(sel.checked, sel.pins, AltarFeature::requestWithdrawAll,
                (checked, pins) -> RuneSelectionStore.put(altarDim, altarPos, checked, pins));
        mc.method_1507(screen);
    }

    /** A linked altar: the shop of that code, with the runes of the room it stands in; the owner
     *  (the code is this client's {@code runeShopCode}) gets the manage view. */
    public static void openLinkedShop(String code) {
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            class_2338 used = RoomCache.lastUsedPos();
            List<class_1799> pool = new ArrayList<>();
            if (mc.field_1687 != null && used != null) pool = roomItems(mc, used);
            RuneLibraryScreen screen = new RuneLibraryScreen(null, RuneScan.scanStacks(pool), "Rune Shop " + code);
            RuneLibraryScreen.ShopMode shop = new RuneLibraryScreen.ShopMode(code);
            shop.isOwner = code.equalsIgnoreCase(ModConfig.get().runeShopCode.trim());
            shop.onReserve = key -> order(mc, shop, key, true);
            shop.onRelease = key -> order(mc, shop, key, false);
            screen.setShop(shop);
            mc.method_1507(screen);
        });
    }

    /** Places (or cancels) this player's order of the rune at the shop on the community server;
     *  once it answers, the shop shows the rune as held by you (or not). */
    private static void order(class_310 mc, RuneLibraryScreen.ShopMode shop, String key, boolean place) {
        ModConfig cfg = ModConfig.get();
        java.util.function.Consumer<CommunityClient.Result> done = r -> mc.execute(() -> {
            if (!r.ok()) { msg(mc, "§e[shop] " + (r.message().isEmpty() ? "Couldn't reach the community server." : r.message())); return; }
            if (place) shop.reservedByYou.add(key); else shop.reservedByYou.remove(key);
        });
        if (place) CommunityClient.placeShopOrder(cfg.communityEndpointUrl, cfg.communityToken, shop.code, key, done);
        else CommunityClient.cancelShopOrder(cfg.communityEndpointUrl, cfg.communityToken, shop.code, key, done);
    }

    /** Every rune in the altar's room and in the altar. */
    private static List<RuneScan.Agg> aggregate() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || altarPos == null) return new ArrayList<>();
        return RuneScan.scanStacks(roomItems(mc, altarPos));
    }

    /** The room's containers (scan order) and then the altar itself. */
    private static Set<class_2338> containers(class_310 mc, class_2338 altar) {
        Set<class_2338> conts = new LinkedHashSet<>(RoomScanner.scan(mc.field_1687, altar).containers());
        conts.add(altar.method_10062());
        return conts;
    }

    private static List<class_1799> roomItems(class_310 mc, class_2338 altar) {
        List<class_1799> pool = new ArrayList<>();
        for (class_2338 c : containers(mc, altar)) {
            List<class_1799> items = readContainer(mc, c);
            if (items != null) pool.addAll(items);
        }
        return pool;
    }

    /** A container's items from the integrated server when there is one, else from the room cache. */
    private static List<class_1799> readContainer(class_310 mc, class_2338 c) {
        if (mc.method_1576() != null && mc.field_1687 != null) {
            try {
                class_3218 sl = mc.method_1576().method_3847(mc.field_1687.method_27983());
                if (sl != null && sl.method_8321(c) instanceof class_1263 srv) {
                    List<class_1799> out = new ArrayList<>();
                    drain(srv, out);
                    class_2680 st = sl.method_8320(c);
                    if (st.method_26204() instanceof class_2281 && st.method_28498(class_2281.field_10770)
                            && st.method_11654(class_2281.field_10770) != class_2745.field_12569
                            && sl.method_8321(c.method_10093(class_2281.method_9758(st))) instanceof class_1263 srv2) {
                        drain(srv2, out);
                    }
                    return out;
                }
            } catch (Throwable ignored) { /* fall through to the client cache */ }
        }
        return RoomCache.get(c);
    }

    private static void drain(class_1263 c, List<class_1799> out) {
        for (int i = 0; i < c.method_5439(); i++) {
            class_1799 s = c.method_5438(i);
            if (!s.method_7960()) out.add(s.method_7972());
        }
    }

    /** Distance to the altar's centre, or -1 when unknown or in another dimension. */
    public static double altarDistance() {
        class_310 mc = class_310.method_1551();
        if (altarPos == null || mc.field_1687 == null || mc.field_1724 == null || mc.field_1687.method_27983() != altarDim) return -1.0;
        return Math.sqrt(mc.field_1724.method_19538().method_1028(
                altarPos.method_10263() + 0.5, altarPos.method_10264() + 0.5, altarPos.method_10260() + 0.5));
    }

    private static boolean notInReach(class_310 mc, String what) {
        double d = altarDistance();
        if (d < 0 || d > ON_ALTAR) { msg(mc, "§eStand next to the Rune Altar to " + what + "."); return true; }
        return false;
    }

    // ---- /bgdev altar ----

    /** The looked-at block becomes the altar when its room is sealed. */
    public static String setFromLook() {
        class_310 mc = class_310.method_1551();
        if (!(mc.field_1765 instanceof class_3965 bh) || mc.field_1687 == null) return "§eLook at the Rune Altar block first.";
        class_2338 pos = bh.method_17777();
        if (!RoomScanner.scan(mc.field_1687, pos).sealed()) return "§e[altar] That block's room isn't sealed (or is bigger than 9x9x7).";
        altarPos = pos.method_10062();
        altarDim = mc.field_1687.method_27983();
        return "§a[altar] Rune Altar set at " + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260() + ".";
    }

    public static String clear() {
        altarPos = null;
        altarDim = null;
        return "§a[altar] Forgot the Rune Altar. Use one in a sealed room to set it again.";
    }

    public static String info() {
        if (altarPos == null) return "§7No Rune Altar known yet. Use the altar of a sealed room.";
        return "§7Rune Altar at §f" + altarPos.method_10263() + "," + altarPos.method_10264() + "," + altarPos.method_10260()
                + "§7 in §f" + altarDim.method_29177() + "§7, " + RoomCache.size() + " containers cached.";
    }

    /** What the altar's room (or the looked-at block's) holds, or why it doesn't qualify. */
    public static String roomDiagnostic() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return "§eNot in a world.";
        class_2338 at = mc.field_1765 instanceof class_3965 bh ? bh.method_17777() : altarPos;
        if (at == null) return "§eLook at the Rune Altar (or use it) first.";
        RoomScanner.Room room = RoomScanner.scan(mc.field_1687, at);
        if (!room.sealed()) return "§e[altar] That room isn't sealed (or is bigger than 9x9x7). Wall it in.";
        return "§a[altar] Sealed room: " + room.volume() + " cells, " + room.containers().size() + " containers, "
                + room.bookshelves() + " bookshelves" + (room.hasOutline() ? ", outline" : "") + ".";
    }

    // ---- Withdraw: open the container holding the rune, take it, reopen the library ----

    private static List<String> withdrawQueue = null;
    private static boolean withdrawBulk = false;
    private static String withdrawKey = null;
    private static class_2338 withdrawPos = null;
    private static boolean withdrawSent = false;
    private static int withdrawWait = 0, withdrawDone = 0;
    /** Menu id of the container being withdrawn from; -1 until it opens. */
    public static int withdrawContainerId = -1;

    public static boolean withdrawing() { return withdrawQueue != null; }

    /** True while any altar op owns the room's chests. */
    public static boolean busy() { return withdrawing() || depositing() || scanning(); }

    private static boolean canStart(class_310 mc, String what) {
        if (busy() || cody.bgplus.client.armory.ArmoryFeature.busy()
                || mc.field_1687 == null || mc.field_1724 == null || altarPos == null) return false;
        return !notInReach(mc, what);
    }

    public static void requestWithdraw(String key) {
        class_310 mc = class_310.method_1551();
        if (key == null || !canStart(mc, "withdraw")) return;
        withdrawQueue = new ArrayList<>(List.of(key));
        withdrawBulk = false;
        withdrawDone = 0;
        beginNextWithdraw(mc);
    }

    public static void requestWithdrawAll(List<String> keys) {
        class_310 mc = class_310.method_1551();
        if (keys == null || keys.isEmpty() || !canStart(mc, "withdraw")) return;
        withdrawQueue = new ArrayList<>(keys);
        withdrawBulk = true;
        withdrawDone = 0;
        msg(mc, "§b[altar] Withdrawing " + keys.size() + " rune" + (keys.size() == 1 ? "" : "s") + "...");
        beginNextWithdraw(mc);
    }

    private static void resetWithdraw() {
        withdrawQueue = null; withdrawBulk = false; withdrawKey = null; withdrawPos = null;
        withdrawSent = false; withdrawWait = 0; withdrawContainerId = -1; withdrawDone = 0;
    }

    private static void beginNextWithdraw(class_310 mc) {
        while (withdrawQueue != null && !withdrawQueue.isEmpty()) {
            String key = withdrawQueue.remove(0);
            class_2338 found = findContainerWith(mc, key);
            if (found != null) {
                withdrawKey = key; withdrawPos = found;
                withdrawSent = false; withdrawWait = 0; withdrawContainerId = -1;
                return;
            }
            if (!withdrawBulk) msg(mc, "§e[altar] Couldn't find that rune - refresh the library so the altar can see it.");
        }
        int done = withdrawDone;
        boolean bulk = withdrawBulk;
        resetWithdraw();
        if (bulk) msg(mc, done > 0 ? "§a[altar] Withdrew " + done + " rune" + (done == 1 ? "" : "s") + " to your inventory."
                : "§e[altar] Couldn't withdraw any - refresh the library so the altar can see them.");
        openLibrary();
    }

    /** Locate: names the room's container that holds the rune (as the room cache knows it). */
    private static void locate(String key) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || altarPos == null) return;
        class_2338 c = findContainerWith(mc, key);
        msg(mc, c == null ? "§e[altar] Couldn't find that rune - refresh the library so the altar can see it."
                : "§b[altar] That rune is in the container at " + c.method_10263() + "," + c.method_10264() + "," + c.method_10260() + ".");
    }

    private static class_2338 findContainerWith(class_310 mc, String key) {
        for (class_2338 c : containers(mc, altarPos)) {
            List<class_1799> items = readContainer(mc, c);
            if (items == null) continue;
            for (RuneScan.Agg a : RuneScan.scanStacks(items)) if (a.rune().key().equals(key)) return c;
        }
        return null;
    }

    private static void advanceAfterUnit(class_310 mc) {
        mc.field_1724.method_7346();
        withdrawKey = null; withdrawPos = null; withdrawSent = false; withdrawWait = 0; withdrawContainerId = -1;
    }

    private static boolean isKey(class_1799 s, String key) {
        Optional<RuneEntry> e = RuneParser.parse(s);
        return e.isPresent() && e.get().key().equals(key);
    }

    private static void withdrawStep(class_310 mc) {
        if (withdrawQueue == null) return;
        if (mc.field_1724 == null || mc.field_1687 == null) { resetWithdraw(); return; }
        if (withdrawKey == null) { beginNextWithdraw(mc); return; }
        if (!withdrawSent) {
            use(mc, withdrawPos);
            withdrawSent = true; withdrawWait = 0;
            return;
        }
        class_1703 menu = mc.field_1724.field_7512;
        if (menu != null && menu != mc.field_1724.field_7498 && withdrawContainerId >= 0) {
            int n = Math.max(0, menu.field_7761.size() - 36);
            for (int i = 0; i < n; i++) {
                if (!isKey(menu.field_7761.get(i).method_7677(), withdrawKey)) continue;
                mc.field_1761.method_2906(withdrawContainerId, i, 0, class_1713.field_7794, mc.field_1724);
                tookOne(mc);
                return;
            }
            for (int i = 0; i < n; i++) {
                class_9276 bc = menu.field_7761.get(i).method_7677().method_57824(class_9334.field_49650);
                if (bc == null) continue;
                List<class_1799> inner = bc.method_59707().toList();
                for (int k = 0; k < inner.size(); k++)
                    if (isKey(inner.get(k), withdrawKey)) { bundleExtract(mc, menu, i, k); return; }
            }
            if (++withdrawWait > 40) {
                if (!withdrawBulk) msg(mc, "§e[altar] That rune isn't in the container anymore.");
                advanceAfterUnit(mc);
            }
            return;
        }
        if (++withdrawWait > 40) {
            if (!withdrawBulk) msg(mc, "§e[altar] Couldn't open the container (out of reach?).");
            advanceAfterUnit(mc);
        }
    }

    private static void tookOne(class_310 mc) {
        RoomCache.dropRune(withdrawPos, withdrawKey);
        withdrawDone++;
        if (!withdrawBulk) msg(mc, "§a[altar] Withdrew the rune to your inventory.");
        advanceAfterUnit(mc);
    }

    /** Selects the rune in the bundle, picks it out onto the cursor and drops it in a free inventory slot. */
    private static void bundleExtract(class_310 mc, class_1703 menu, int bundleSlot, int bundleIndex) {
        int n = Math.max(0, menu.field_7761.size() - 36), free = -1;
        for (int j = n; j < menu.field_7761.size(); j++)
            if (menu.field_7761.get(j).method_7677().method_7960()) { free = j; break; }
        if (free < 0) {
            msg(mc, "§e[altar] Your inventory is full - make room and try again.");
            if (withdrawQueue != null) withdrawQueue.clear();
            advanceAfterUnit(mc);
            return;
        }
        class_634 conn = mc.method_1562();
        if (conn == null) { resetWithdraw(); return; }
        Int2ObjectOpenHashMap<class_1799> empty = new Int2ObjectOpenHashMap<>();
        conn.method_52787(new class_9837(bundleSlot, bundleIndex));
        conn.method_52787(new class_2813(withdrawContainerId, -1, bundleSlot, 1, class_1713.field_7790, class_1799.field_8037, empty));
        conn.method_52787(new class_2813(withdrawContainerId, -1, free, 0, class_1713.field_7790, class_1799.field_8037, empty));
        tookOne(mc);
    }

    // ---- Deposit: the inventory's runes into the room's containers ----

    private static List<class_2338> depositQueue = null;
    private static int depositIdx = 0, depositWait = 0;
    private static boolean depositSent = false;
    public static int depositContainerId = -1;

    public static boolean depositing() { return depositQueue != null; }

    private static boolean isRune(class_1799 s) { return s != null && !s.method_7960() && RuneParser.parse(s).isPresent(); }

    private static boolean inventoryHasRunes(class_310 mc) {
        for (class_1799 s : mc.field_1724.method_31548().field_7547) if (isRune(s)) return true;
        return false;
    }

    public static void requestDeposit() {
        class_310 mc = class_310.method_1551();
        if (!canStart(mc, "deposit")) return;
        if (!inventoryHasRunes(mc)) { msg(mc, "§e[altar] No runes in your inventory to deposit."); return; }
        depositQueue = new ArrayList<>(containers(mc, altarPos));
        depositIdx = 0; depositWait = 0; depositSent = false; depositContainerId = -1;
        msg(mc, "§7Depositing your runes into the altar room...");
    }

    private static void finishDeposit(class_310 mc, String text) {
        mc.field_1724.method_7346();
        depositQueue = null; depositIdx = 0; depositWait = 0; depositSent = false; depositContainerId = -1;
        msg(mc, text);
        openLibrary();
    }

    private static void depositStep(class_310 mc) {
        if (depositQueue == null) return;
        if (mc.field_1724 == null || mc.field_1687 == null) { depositQueue = null; depositContainerId = -1; return; }
        class_1703 menu = mc.field_1724.field_7512;
        if (menu != null && menu != mc.field_1724.field_7498 && depositContainerId >= 0) {
            int first = Math.max(0, menu.field_7761.size() - 36);
            for (int j = first; j < menu.field_7761.size(); j++)
                if (isRune(menu.field_7761.get(j).method_7677()))
                    mc.field_1761.method_2906(depositContainerId, j, 0, class_1713.field_7794, mc.field_1724);
            List<class_1799> cont = new ArrayList<>();
            for (int i = 0; i < first; i++) cont.add(menu.field_7761.get(i).method_7677().method_7972());
            RoomCache.put(depositQueue.get(depositIdx), cont);
            mc.field_1724.method_7346();
            depositIdx++;
            depositContainerId = -1; depositSent = false; depositWait = 0;
            if (!inventoryHasRunes(mc)) finishDeposit(mc, "§a[altar] Deposited your runes.");
            else if (depositIdx >= depositQueue.size()) finishDeposit(mc, "§e[altar] The room is full - some runes are still in your inventory.");
            return;
        }
        if (depositIdx >= depositQueue.size()) {
            finishDeposit(mc, "§e[altar] The room is full - some runes are still in your inventory.");
            return;
        }
        if (!depositSent) {
            use(mc, depositQueue.get(depositIdx));
            depositSent = true; depositWait = 0;
        } else if (++depositWait > 30) {
            depositIdx++; depositSent = false; depositWait = 0;
        }
    }

    // ---- Refresh: open every container of the room once to read it ----

    private static List<class_2338> scanQueue = null;
    private static int scanIdx, scanWait, scanCooldown, scanRead;
    private static class_2338 scanTarget = null;
    private static boolean scanWaiting = false;
    public static int scanContainerId = -1;
    private static float scanOrigYaw, scanOrigPitch;

    public static boolean scanning() { return scanQueue != null; }

    /** A container of the refresh was just used and its window is awaited. */
    public static boolean scanArmed() { return scanWaiting; }

    public static void requestScan() {
        class_310 mc = class_310.method_1551();
        if (!canStart(mc, "refresh")) return;
        if (mc.method_1576() != null) { openLibrary(); msg(mc, "§aRefreshed the Rune Library."); return; }
        scanQueue = new ArrayList<>();
        for (class_2338 c : containers(mc, altarPos)) if (!c.equals(altarPos)) scanQueue.add(c);
        scanOrigYaw = mc.field_1724.method_36454();
        scanOrigPitch = mc.field_1724.method_36455();
        scanIdx = 0; scanCooldown = 0; scanWait = 0; scanRead = 0;
        scanTarget = null; scanWaiting = false; scanContainerId = -1;
        if (scanQueue.isEmpty()) { scanQueue = null; msg(mc, "§eNo other containers found in the room."); return; }
        msg(mc, "§7Refreshing " + scanQueue.size() + " containers...");
    }

    /** Contents of the container the refresh opened (its slots, then the player's 36). */
    public static void onScanContent(List<class_1799> all) {
        if (scanTarget != null) {
            RoomCache.put(scanTarget, all.size() > 36 ? all.subList(0, all.size() - 36) : all);
            scanRead++;
        }
        scanContainerId = -1;
        scanWaiting = false;
        scanWait = 0;
        scanIdx++;
        scanCooldown = 3;
    }

    private static void endScan(class_310 mc) {
        scanQueue = null; scanTarget = null; scanWaiting = false; scanContainerId = -1;
        if (mc.field_1724 == null) return;
        mc.field_1724.method_36456(scanOrigYaw);
        mc.field_1724.method_36457(scanOrigPitch);
        mc.field_1724.method_5847(scanOrigYaw);
        if (mc.method_1562() != null)
            mc.method_1562().method_52787(new class_2828.class_2831(scanOrigYaw, scanOrigPitch, mc.field_1724.method_24828(), mc.field_1724.field_5976));
    }

    private static void scanStep(class_310 mc) {
        if (scanQueue == null) return;
        // Closing the library or changing dimension cancels the refresh.
        if (mc.field_1724 == null || mc.field_1687 == null || !(mc.field_1755 instanceof RuneLibraryScreen)
                || mc.field_1687.method_27983() != altarDim) { endScan(mc); return; }
        if (mc.field_1724.field_7512 != mc.field_1724.field_7498) {
            endScan(mc);
            msg(mc, "§7Rune Library refresh stopped (you opened a container).");
            return;
        }
        if (scanWaiting) {
            if (++scanWait > 20) { scanContainerId = -1; scanWaiting = false; scanWait = 0; scanIdx++; scanCooldown = 2; }
            return;
        }
        if (scanCooldown > 0) { scanCooldown--; return; }
        if (scanIdx >= scanQueue.size()) {
            int read = scanRead, total = scanQueue.size();
            endScan(mc);
            msg(mc, "§aRune Library refreshed - read " + read + "/" + total + " containers.");
            if (mc.field_1755 instanceof RuneLibraryScreen lib) lib.externalRefresh(aggregate());
            return;
        }
        scanTarget = scanQueue.get(scanIdx);
        scanWaiting = true;
        scanWait = 0;
        scanContainerId = -1;
        use(mc, scanTarget);
        scanCooldown = 4;
    }

    /** Turns to the block's centre and uses it with the main hand. */
    private static void use(class_310 mc, class_2338 b) {
        class_746 p = mc.field_1724;
        double dx = b.method_10263() + 0.5 - p.method_23317();
        double dy = b.method_10264() + 0.5 - p.method_23320();
        double dz = b.method_10260() + 0.5 - p.method_23321();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        p.method_36456(yaw);
        p.method_36457(pitch);
        p.method_5847(yaw);
        if (mc.method_1562() != null) mc.method_1562().method_52787(new class_2828.class_2831(yaw, pitch, p.method_24828(), p.field_5976));
        class_3965 hit = new class_3965(class_243.method_24953(b), class_2350.method_10142(-dx, -dy, -dz), b, false);
        mc.field_1761.method_2896(p, class_1268.field_5808, hit);
        p.method_6104(class_1268.field_5808);
    }

    public static void clientTick(class_310 mc) {
        withdrawStep(mc);
        depositStep(mc);
        scanStep(mc);
    }
}
