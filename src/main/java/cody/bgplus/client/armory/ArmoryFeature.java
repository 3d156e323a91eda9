package cody.bgplus.client.armory;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.AltarFeature;
import cody.bgplus.client.gui.ArmoryScreen;
import cody.bgplus.client.rune.RoomCache;
import cody.bgplus.client.rune.RoomScanner;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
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
import net.minecraft.class_9290;
import net.minecraft.class_9334;
import net.minecraft.class_9837;

/**
 * The Armoury: every gear item sitting in any container of a sealed room that
 * contains a Smithing Table, an Anvil and a Gold Block.
 * <p>
 * Usage: right-click the SMITHING TABLE of such a room and your Armoury opens.
 * The room <em>anchors</em> to the table you used.
 */
@Environment(EnvType.CLIENT)
public final class ArmoryFeature {

    /**
     * Static-only holder; all state is class-level and shared by the whole client.
     */
    private ArmoryFeature() {}

    /**
     * Anchor table position and dimension. A null position means no Armoury is known yet.
     */
    private static class_2338 armoryPos = null;
    private static class_5321<class_1937> armoryDim = null;
    private static String armoryLabel = "Armory";

    /**
     * Reach limit in blocks, measured from the table's centre. Withdraw, deposit and refresh all
     * refuse beyond it.
     */
    private static final double ON_ARMORY = 3.0;
    private static boolean openPending = false;

    private static void msg(class_310 mc, String text) {
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(text), false);
    }

    /** Smithing table detection — by block itself, not tag. */
    public static boolean isSmithingTable(class_2680 s) {
        return s.method_27852(class_2246.field_16329);
    }

    /** A SEALED room carrying at least one anvil (any damage state) and one gold block. */
    private static boolean roomSignatureOk(RoomScanner.Room r) {
        if (!r.sealed()) return false;
        // All three anvil blocks count toward the anvil total.
        int anvils = r.count(class_2246.field_10535) + r.count(class_2246.field_10105) + r.count(class_2246.field_10414);
        return anvils > 0 && r.count(class_2246.field_10205) > 0;
    }

    public static boolean isArmoryRoom(class_1937 level, class_2338 smithingTable) {
        // The position must itself hold a smithing table before the room is scanned.
        if (level == null || smithingTable == null || !isSmithingTable(level.method_8320(smithingTable))) return false;
        return roomSignatureOk(RoomScanner.scan(level, smithingTable));
    }

    /** Called when the player right-clicks a smithing table: anchors the Armoury there and arms the read. */
    public static void onArmoryUsed(class_2338 tablePos) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || tablePos == null) return;
        armoryPos = tablePos.method_10062();
        armoryDim = mc.field_1687.method_27983();
        armoryLabel = "Armory";
        // Arms the read that consumeArmed() accepts within 2 s.
        pendingArmoryRead = true;
        pendingSince = System.currentTimeMillis();
    }

    /** When the Armoury was last used. */
    private static long pendingSince = 0L;

    /** Set when a smithing table was just used; cleared by {@link #consumeArmed()}. */
    public static boolean pendingArmoryRead = false;

    /** True (once) if the Armoury was used within the last 2s. */
    public static boolean consumeArmed() {
        // Both conditions are needed: the flag must be set and the use must be under 2000 ms old.
        // Used at t=1000 and consumed at t=2500 is armed (1500 ms); consumed at t=3100 is not. The
        // flag is cleared either way, so a stale arm can never fire later.
        boolean armed = pendingArmoryRead && (System.currentTimeMillis() - pendingSince) < 2000L;
        pendingArmoryRead = false;
        return armed;
    }

    /** Open the Armoury on the next tick with no screen up. */
    public static void openFromArmed() { openPending = true; }

    /** Forget the anchor — next right-click of a valid table rebuilds it. */
    public static String clear() {
        armoryPos = null;
        // Only the anchor is forgotten; the room cache and favourites are untouched.
        armoryDim = null;
        return "§a[armory] Forgot the last Armoury. Right-click a smithing table in a valid room to reopen.";
    }

    public static String info() {
        if (armoryPos == null) return "§7No Armoury used yet. Build a sealed room with a §fsmithing table§7, an §fanvil§7, and a §fgold block§7, then right-click the table.";
        return "§7Last Armoury: §f" + armoryLabel + "§7 at §f"
                + armoryPos.method_10263() + "," + armoryPos.method_10264() + "," + armoryPos.method_10260();
    }

    public static boolean isSet() { return armoryPos != null; }

    /** Distance to the Armoury's smithing table, or -1 if unknown / wrong dimension. */
    private static double armoryDistance() {
        class_310 mc = class_310.method_1551();
        // Returns -1 in another dimension or with no anchor. Callers treat any negative value as
        // out of reach.
        if (armoryPos == null || mc.field_1687 == null || mc.field_1724 == null || mc.field_1687.method_27983() != armoryDim) return -1.0;
        // Measured to the block centre (+0.5 on each axis). A player 2 blocks from that centre
        // along one axis is at 2.0, which is within reach.
        return Math.sqrt(mc.field_1724.method_19538().method_1028(
                armoryPos.method_10263() + 0.5, armoryPos.method_10264() + 0.5, armoryPos.method_10260() + 0.5));
    }

    /** A smithing table under the crosshair, or null. */
    private static class_2338 lookedAtSmithingTable(class_310 mc) {
        if (mc.field_1765 instanceof class_3965 bh && mc.field_1687 != null
                && isSmithingTable(mc.field_1687.method_8320(bh.method_17777()))) {
            return bh.method_17777();
        }
        return null;
    }

    /** Why the looked-at room isn't qualifying (anvil / gold / sealed). */
    private static String roomDiagnostic(class_310 mc) {
        class_2338 table = lookedAtSmithingTable(mc);
        if (table == null) {
            return "§eThe Armoury opens from a §fsmithing table§e in a sealed room with an §fanvil§e and a §fgold block§e. Right-click one (or look at it and run this).";
        }
        RoomScanner.Room room = RoomScanner.scan(mc.field_1687, table);
        if (!room.sealed()) return "§e[armory] That room isn't sealed (or is bigger than 9x9x7). Wall it in.";
        int anvils = room.count(class_2246.field_10535) + room.count(class_2246.field_10105) + room.count(class_2246.field_10414);
        boolean gold = room.count(class_2246.field_10205) > 0;
        if (anvils == 0 || !gold) {
            return "§e[armory] The room still needs "
                    + (anvils == 0 ? "§fan anvil§e" : "") + (anvils == 0 && !gold ? " and " : "") + (!gold ? "§fa gold block§e" : "") + " to be an Armoury.";
        }
        return "§a[armory] Valid Armoury - right-click the smithing table to open it.";
    }

    /** Open the Armoury — validate the room first (so we never open a broken screen). */
    public static void requestOpen() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        // Prefer the last-used Armoury if it is still valid in this dimension;
        // otherwise fall back to the looked-at smithing table, or explain what's missing.
        boolean lastValid = armoryPos != null && mc.field_1687.method_27983() == armoryDim
                && isArmoryRoom(mc.field_1687, armoryPos);
        if (!lastValid) {
            class_2338 look = lookedAtSmithingTable(mc);
            if (look == null || !isArmoryRoom(mc.field_1687, look)) {
                msg(mc, roomDiagnostic(mc));
                return;
            }
            // The anchor moves to the looked-at table; armoryLabel is left unchanged.
            armoryPos = look.method_10062();
            armoryDim = mc.field_1687.method_27983();
        }
        openPending = true;
    }

    public static void openArmory() {
        class_310 mc = class_310.method_1551();
        // With no anchor, aggregate() returns an empty list and the screen gets null position and
        // dimension.
        mc.method_1507(new ArmoryScreen(aggregate(), armoryDim, armoryPos));
    }

    /** Every gear item in the Armoury's room + the anchor. */
    public static List<GearScan.Agg> aggregate() {
        class_310 mc = class_310.method_1551();
        List<class_1799> pool = new ArrayList<>();
        if (mc.field_1687 != null && armoryPos != null) {
            RoomScanner.Room room = RoomScanner.scan(mc.field_1687, armoryPos);
            // The LinkedHashSet keeps scan order and stops the anchor from being read twice if the
            // scan already listed it.
            Set<class_2338> conts = new LinkedHashSet<>(room.containers());
            // The anchor is always included, even if the scan did not list it.
            conts.add(armoryPos);
            for (class_2338 c : conts) {
                List<class_1799> items = readContainer(mc, c);
                if (items != null) pool.addAll(items);
            }
        }
        return GearScan.scanStacks(pool);
    }

    /** Read a container's items from the integrated server when available, else from the shared client cache. */
    private static List<class_1799> readContainer(class_310 mc, class_2338 c) {
        // Only when an integrated server exists, i.e. singleplayer.
        if (mc.method_1576() != null && mc.field_1687 != null) {
            try {
                class_3218 sl = mc.method_1576().method_3847(mc.field_1687.method_27983());
                if (sl != null && sl.method_8321(c) instanceof class_1263 srv) {
                    List<class_1799> out = new ArrayList<>();
                    drain(srv, out);
                    // DOUBLE CHEST: one chest is only half of the container —
                    // pull the partner half too.
                    class_2680 st = sl.method_8320(c);
                    // Only a chest whose type property is not the single value has a partner half.
                    // Without this, only half of a double chest's items would be read.
                    if (st.method_26204() instanceof class_2281
                            && st.method_28498(class_2281.field_10770)
                            && st.method_11654(class_2281.field_10770) != class_2745.field_12569) {
                        class_2338 partner = c.method_10093(class_2281.method_9758(st));
                        if (sl.method_8321(partner) instanceof class_1263 srv2) {
                            drain(srv2, out);
                        }
                    }
                    return out;
                }
            } catch (Throwable ignored) { /* fall through to client cache */ }
        }
        // Fallback: the shared client cache.
        return RoomCache.get(c);
    }

    private static void drain(class_1263 c, List<class_1799> out) {
        for (int i = 0; i < c.method_5439(); i++) {
            class_1799 s = c.method_5438(i);
            // Empty slots are skipped, so the pool holds only real stacks.
            if (!s.method_7960()) out.add(s.method_7972());
        }
    }

    // ---- Favourites (CONFIG-persisted, keyed by gear key) ----

    public static boolean isFavourite(String key) {
        if (key == null) return false;
        List<String> list = ModConfig.get().armoryFavourites;
        if (list == null) return false;
        // Case-insensitive to match toggleFavourite, so keys differing only in case share one
        // favourite entry.
        for (String k : list) if (key.equalsIgnoreCase(k)) return true;
        return false;
    }

    /** Toggles a favourite, persists to config, returns the new state. */
    public static boolean toggleFavourite(String key) {
        if (key == null) return false;
        ModConfig cfg = ModConfig.get();
        // Works on a copy, treating a null config list as empty, and only assigns it back just
        // before saving.
        List<String> list = new ArrayList<>(cfg.armoryFavourites == null ? List.of() : cfg.armoryFavourites);
        boolean nowFav;
        // removeIf drops every case variant of the key at once. Only if none was present is the
        // key added.
        if (list.removeIf(k -> key.equalsIgnoreCase(k))) nowFav = false;
        else { list.add(key); nowFav = true; }
        cfg.armoryFavourites = list;
        AutoConfig.getConfigHolder(ModConfig.class).save();
        return nowFav;
    }

    // ===========================================================
    //  Withdraw. Opens the chest the piece is in, moves it into the player's
    //  inventory (or pulls it out of a bundle) and re-opens the Armoury.
    // ===========================================================

    private static List<String> withdrawQueue = null;   // keys still to fetch (bulk)
    private static boolean withdrawBulk = false;        // true = withdraw-all (one summary message)
    private static String withdrawKey = null;
    private static class_2338 withdrawPos = null;
    private static boolean withdrawSent = false;
    private static int withdrawWait = 0;
    private static int withdrawDone = 0;
    /** Menu id of the chest being withdrawn from; -1 until it opens. */
    public static int withdrawContainerId = -1;

    /**
     * A non-null queue means a withdraw is in progress, even while it is momentarily empty between
     * units.
     */
    public static boolean withdrawing() { return withdrawQueue != null; }

    /** True while ANY bulk op owns the chests — mutually exclusive. */
    public static boolean busy() { return withdrawing() || depositing() || salvaging() || scanning(); }

    /** The Altar shares the SAME chests — the two vaults must never run at once. */
    private static boolean otherVaultBusy() { return AltarFeature.busy(); }

    /** Withdrawing clicks the chests directly, so the player must stand within reach of the Armoury. */
    private static boolean notInReach(class_310 mc) {
        double d = armoryDistance();
        if (d < 0 || d > ON_ARMORY) { msg(mc, "§eStand next to the Armory block to withdraw."); return true; }
        return false;
    }

    /** Withdraw one item to the player's inventory: opens its chest, takes it, re-opens. */
    public static void requestWithdraw(String key) {
        class_310 mc = class_310.method_1551();
        if (key == null || busy() || otherVaultBusy()
                || mc.field_1687 == null || mc.field_1724 == null || armoryPos == null) return;
        if (notInReach(mc)) return;
        // A single withdraw reuses the bulk queue machinery with one key, differing only in
        // messaging.
        withdrawQueue = new ArrayList<>(List.of(key));
        withdrawBulk = false;
        withdrawDone = 0;
        beginNextWithdraw(mc);
    }

    /** Withdraw every listed piece in one go. */
    public static void requestWithdrawAll(List<String> keys) {
        class_310 mc = class_310.method_1551();
        if (keys == null || keys.isEmpty() || busy() || otherVaultBusy()
                || mc.field_1687 == null || mc.field_1724 == null || armoryPos == null) return;
        if (notInReach(mc)) return;
        withdrawQueue = new ArrayList<>(keys);
        withdrawBulk = true;
        withdrawDone = 0;
        msg(mc, "§b[armory] Withdrawing " + withdrawQueue.size() + " piece" + (withdrawQueue.size() == 1 ? "" : "s") + "...");
        beginNextWithdraw(mc);
    }

    private static void resetWithdraw() {
        withdrawQueue = null; withdrawBulk = false; withdrawKey = null; withdrawPos = null;
        withdrawSent = false; withdrawWait = 0; withdrawContainerId = -1; withdrawDone = 0;
    }

    /** Pick the next queued key that has a known container, or finish (single vs bulk). */
    private static void beginNextWithdraw(class_310 mc) {
        // Keys with no known container are skipped. In single mode each skip prints its own
        // notice.
        while (withdrawQueue != null && !withdrawQueue.isEmpty()) {
            String key = withdrawQueue.remove(0);
            class_2338 found = findChestWith(mc, key);
            if (found != null) {
                withdrawKey = key;
                withdrawPos = found;
                withdrawSent = false;
                withdrawWait = 0;
                withdrawContainerId = -1;
                if (!withdrawBulk) msg(mc, "§b[armory] Fetching the gear...");
                return;
            }
            // no known container for this key — skip it
            if (!withdrawBulk) msg(mc, "§e[armory] Couldn't find that piece - open its chest once so the Armory can see it.");
        }
        // queue exhausted — report + reopen the card view
        int done = withdrawDone;
        boolean bulk = withdrawBulk;
        resetWithdraw();
        if (bulk && done > 0) msg(mc, "§a[armory] Withdrew " + done + " piece" + (done == 1 ? "" : "s") + " to your inventory.");
        else if (bulk) msg(mc, "§e[armory] Couldn't withdraw any - open those chests once so the Armory can see them.");
        // Always reopens the card view, so the aggregate is rebuilt after every run.
        openArmory();
    }

    /** Which known container (this room + the anchor) holds an item with this key? */
    private static class_2338 findChestWith(class_310 mc, String key) {
        if (mc.field_1687 == null || armoryPos == null) return null;
        RoomScanner.Room room = RoomScanner.scan(mc.field_1687, armoryPos);
        // Same container set and order as aggregate(), so the first hit here is the first
        // container in scan order holding this key.
        Set<class_2338> conts = new LinkedHashSet<>(room.containers());
        conts.add(armoryPos);
        for (class_2338 c : conts) {
            List<class_1799> items = readContainer(mc, c);
            if (items == null) continue;
            for (GearScan.Agg a : GearScan.scanStacks(items)) {
                // Keys are compared case-sensitively here, unlike favourites, which ignore case.
                if (a.gear().key().equals(key)) return c.method_10062();
            }
        }
        return null;
    }

    /** Close the chest and clear the current piece so the next tick picks the next key. */
    private static void advanceAfterUnit(class_310 mc) {
        mc.field_1724.method_7346();
        withdrawKey = null;
        withdrawPos = null;
        withdrawSent = false;
        withdrawWait = 0;
        withdrawContainerId = -1;
    }

    /** One tick of the withdraw: open the chest, then take the piece (loose or from a bundle). */
    private static void withdrawStep(class_310 mc) {
        if (withdrawQueue == null) return;
        if (mc.field_1724 == null || mc.field_1687 == null) { resetWithdraw(); return; }
        if (withdrawKey == null) { beginNextWithdraw(mc); return; }
        if (!withdrawSent) {
            // The use is sent once. withdrawSent stops it repeating while the chest opens.
            class_2350 face = faceAndSend(mc, withdrawPos);
            class_3965 hit = new class_3965(class_243.method_24953(withdrawPos), face, withdrawPos, false);
            mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808, hit);
            mc.field_1724.method_6104(class_1268.field_5808);
            withdrawSent = true; withdrawWait = 0;
            return;
        }
        class_1703 menu = mc.field_1724.field_7512;
        boolean open = menu != null && menu != mc.field_1724.field_7498;
        // This step only continues once withdrawContainerId is non-negative. This class itself
        // only ever resets it to -1, so until another part of the mod records the opened menu's
        // id, the code below falls through to the 40-tick open timeout.
        if (open && withdrawContainerId >= 0) {
            // Container slots are everything before the trailing 36 player slots. A 63-slot
            // single-chest menu gives 27; a 90-slot double-chest menu gives 54. Max(0, …) keeps a
            // short menu from going negative.
            int containerSlots = Math.max(0, menu.field_7761.size() - 36);
            // Loose piece: shift-click it into the inventory.
            for (int i = 0; i < containerSlots; i++) {
                class_1799 s = menu.field_7761.get(i).method_7677();
                if (s.method_7960()) continue;
                Optional<GearItem> e = GearParser.parse(s);
                if (e.isPresent() && e.get().key().equals(withdrawKey)) {
                    boolean room = false;
                    for (int j = containerSlots; j < menu.field_7761.size(); j++) {
                        if (menu.field_7761.get(j).method_7677().method_7960()) { room = true; break; }
                    }
                    if (!room) {
                        if (withdrawDone > 0) msg(mc, "§e[armory] Withdrew " + withdrawDone + " - your inventory is full, make room and try again.");
                        else msg(mc, "§e[armory] Your inventory is full - make room and try again.");
                        if (withdrawQueue != null) withdrawQueue.clear();
                        advanceAfterUnit(mc);
                        return;
                    }
                    // Loose pieces are searched before bundles, so a loose copy is always
                    // preferred over one inside a bundle.
                    mc.field_1761.method_2906(withdrawContainerId, i, 0, class_1713.field_7794, mc.field_1724);
                    dropFromCache(withdrawPos, withdrawKey);
                    withdrawDone++;
                    if (!withdrawBulk) msg(mc, "§a[armory] Withdrew the gear to your inventory.");
                    advanceAfterUnit(mc);
                    return;
                }
            }
            // Piece inside a bundle in the chest.
            for (int i = 0; i < containerSlots; i++) {
                class_1799 s = menu.field_7761.get(i).method_7677();
                class_9276 bc = s.method_57824(class_9334.field_49650);
                if (bc == null) continue;
                List<class_1799> inner = bc.method_59707().toList();
                for (int k = 0; k < inner.size(); k++) {
                    Optional<GearItem> ie = GearParser.parse(inner.get(k));
                    if (ie.isPresent() && ie.get().key().equals(withdrawKey)) {
                        bundleExtract(mc, menu, i, k);
                        return;
                    }
                }
            }
            // About 2 s (40 ticks) of scanning an open chest lets late slot contents arrive before
            // the piece is declared gone.
            if (++withdrawWait > 40) {
                if (!withdrawBulk) msg(mc, "§e[armory] That piece isn't in the chest anymore.");
                advanceAfterUnit(mc);
            }
            return;
        }
        // The chest never opened, or its id never arrived, within 40 ticks; this unit is skipped
        // and the queue carries on.
        if (++withdrawWait > 40) {
            if (!withdrawBulk) msg(mc, "§e[armory] Couldn't open the chest (out of reach?).");
            advanceAfterUnit(mc);
        }
    }

    /** Select the piece in the bundle, pick it out onto the cursor, and drop it into a free inventory slot. */
    private static void bundleExtract(class_310 mc, class_1703 menu, int bundleSlot, int bundleIndex) {
        int containerSlots = Math.max(0, menu.field_7761.size() - 36);
        int free = -1;
        // The free slot is searched only among the player slots, so the extracted piece never
        // lands back in the chest.
        for (int j = containerSlots; j < menu.field_7761.size(); j++) {
            if (menu.field_7761.get(j).method_7677().method_7960()) { free = j; break; }
        }
        if (free < 0) {
            if (withdrawDone > 0) msg(mc, "§e[armory] Withdrew " + withdrawDone + " - your inventory is full, make room and try again.");
            else msg(mc, "§e[armory] Your inventory is full - make room and try again.");
            // Clearing the queue makes the next tick's beginNextWithdraw() finish the run,
            // printing the bulk summary and reopening the Armoury.
            if (withdrawQueue != null) withdrawQueue.clear();
            advanceAfterUnit(mc);
            return;
        }
        class_634 conn = mc.method_1562();
        if (conn == null) { resetWithdraw(); return; }
        Int2ObjectOpenHashMap<class_1799> empty = new Int2ObjectOpenHashMap<>();
        // Order matters: the bundle index must be selected before the pickup click on the bundle
        // slot (button 1), and only then is the cursor item placed into the free slot (button 0).
        // Both clicks pass an empty changed-slot map and an empty carried stack.
        conn.method_52787(new class_9837(bundleSlot, bundleIndex));
        conn.method_52787(new class_2813(withdrawContainerId, -1, bundleSlot, 1, class_1713.field_7790, class_1799.field_8037, empty));
        conn.method_52787(new class_2813(withdrawContainerId, -1, free, 0, class_1713.field_7790, class_1799.field_8037, empty));
        dropFromCache(withdrawPos, withdrawKey);
        withdrawDone++;
        if (!withdrawBulk) msg(mc, "§a[armory] Withdrew the gear from a bundle to your inventory.");
        advanceAfterUnit(mc);
    }

    private static void dropFromCache(class_2338 pos, String key) {
        // Only the first matching cached stack is removed, so other copies of the same key stay
        // listed.
        RoomCache.removeFirst(pos, st -> {
            Optional<GearItem> e = GearParser.parse(st);
            return e.isPresent() && e.get().key().equals(key);
        });
    }

    // ---- Deposit: dump the player's gear into the Armoury's containers ----
    // Opens each container in turn and shift-clicks matching stacks from the
    // inventory into it. Stops when the inventory has none left. Only runs while
    // NO other Armoury op owns the chests. Snapshots the deposited containers
    // into the shared cache.

    private static List<class_2338> depositQueue = null;
    private static int depositIdx = 0, depositWait = 0;
    private static boolean depositSent = false;
    /** Predicate over the inventory — gear for "Deposit", gear BUNDLES for the bundle
     *  pass. Same loop, different target. */
    private static Predicate<class_1799> depositMatch = null;
    public static int depositContainerId = -1;

    public static boolean depositing() { return depositQueue != null; }

    /** Dump the gear into the Armoury's containers. */
    public static void requestDepositGear() { startDeposit(ArmoryFeature::isGearStack, "gear"); }

    /** BUNDLE pass: dump bundles holding gear into the same containers. */
    public static void requestDepositBundles() { startDeposit(ArmoryFeature::isGearBundle, "bundles"); }

    private static void startDeposit(Predicate<class_1799> match, String what) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || armoryPos == null || busy() || otherVaultBusy()) return;
        double d = armoryDistance();
        if (d < 0 || d > ON_ARMORY) { msg(mc, "§eStand next to the Armory block to deposit."); return; }

        if (!inventoryHas(mc, match)) { msg(mc, "§e[armory] No " + what + " in your inventory to deposit."); return; }

        RoomScanner.Room room = RoomScanner.scan(mc.field_1687, armoryPos);
        depositQueue = new ArrayList<>(room.containers());
        // The anchor is added last, unless the scan already listed it.
        if (!depositQueue.contains(armoryPos)) depositQueue.add(armoryPos);   // anchor too
        depositMatch = match;
        depositIdx = 0; depositWait = 0; depositSent = false; depositContainerId = -1;
        msg(mc, "§7Depositing your " + what + " into the Armory...");
    }

    private static void resetDeposit() {
        depositQueue = null; depositIdx = 0; depositWait = 0;
        depositSent = false; depositContainerId = -1; depositMatch = null;
    }

    /** A non-empty stack that parses as gear and is not a favourite. */
    private static boolean isGearStack(class_1799 s) { return s != null && !s.method_7960() && GearParser.parse(s).filter(g -> !isFavourite(g.key())).isPresent(); }

    /** A BUNDLE carrying at least one gear piece. */
    private static boolean isGearBundle(class_1799 s) {
        if (s == null || s.method_7960()) return false;
        class_9276 b = s.method_57824(class_9334.field_49650);
        if (b == null) return false;
        for (class_1799 inner : b.method_59707().toList()) if (GearParser.isGear(inner)) return true;
        return false;
    }

    private static boolean inventoryHas(class_310 mc, Predicate<class_1799> match) {
        // Slots 0-8 are the hotbar, which a deposit leaves alone.
        for (class_1799 s : mc.field_1724.method_31548().field_7547.subList(9, 36)) if (match.test(s)) return true;
        return false;
    }

    private static void finishDeposit(class_310 mc, String msgText) {
        mc.field_1724.method_7346();
        resetDeposit();
        if (msgText != null) msg(mc, msgText);
        openArmory();
    }

    private static void depositStep(class_310 mc) {
        if (depositQueue == null) return;
        if (mc.field_1724 == null || mc.field_1687 == null) { resetDeposit(); return; }
        Predicate<class_1799> match = depositMatch;

        class_1703 menu = mc.field_1724.field_7512;
        boolean containerOpen = menu != null && menu != mc.field_1724.field_7498;
        if (containerOpen && depositContainerId >= 0) {
            // Quick-move every matching INVENTORY stack (the hotbar's last 9 slots excepted) into the container.
            int first = Math.max(0, menu.field_7761.size() - 36);
            for (int j = first; j < menu.field_7761.size() - 9; j++) {
                // Every matching inventory stack is shift-clicked in the same tick. Stacks that
                // don't fit stay in the inventory and are caught by inventoryHas() below.
                if (match.test(menu.field_7761.get(j).method_7677()))
                    mc.field_1761.method_2906(depositContainerId, j, 0, class_1713.field_7794, mc.field_1724);
            }
            // Snapshot to cache, close, advance.
            List<class_1799> cont = new ArrayList<>();
            // The snapshot is taken right after the clicks, without waiting for the server.
            for (int i = 0; i < first; i++) cont.add(menu.field_7761.get(i).method_7677().method_7972());
            // Cached under the container's position, for reads when there is no integrated server.
            RoomCache.put(depositQueue.get(depositIdx), cont);
            mc.field_1724.method_7346();
            depositIdx++;
            depositContainerId = -1; depositSent = false; depositWait = 0;
            // The inventory is rechecked after closing. Only when nothing matching is left does
            // the deposit count as complete.
            if (!inventoryHas(mc, match)) {   // all deposited
                finishDeposit(mc, "§a[armory] Deposited your gear into the Armory.");
                return;
            }
            // The last container has been used and matching stacks remain.
            if (depositIdx >= depositQueue.size()) {   // containers full
                finishDeposit(mc, "§e[armory] Armory is full - some gear is still in your inventory.");
                return;
            }
            return;
        }

        // This is reached when the last container timed out without opening.
        if (depositIdx >= depositQueue.size()) {   // ran out of containers with gear left
            finishDeposit(mc, "§e[armory] Armory is full - some gear is still in your inventory.");
            return;
        }
        if (!depositSent) {
            class_2338 c = depositQueue.get(depositIdx);
            class_2350 face = faceAndSend(mc, c);
            class_3965 hit = new class_3965(class_243.method_24953(c), face, c, false);
            mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808, hit);
            mc.field_1724.method_6104(class_1268.field_5808);
            depositSent = true; depositWait = 0;
        } else {
            // Poll up to ~1.5s; always advance (next container) rather than hang.
            if (++depositWait > 30) { depositIdx++; depositSent = false; depositWait = 0; }
        }
    }

    // ===========================================================
    //  Salvage. Picks the Salvage Kit up onto the cursor in the player's own
    //  inventory, right-clicks each queued gear piece with it, then puts the
    //  kit back. Gated behind the "Armory salvage" setting.
    // ===========================================================

    private static List<String> salvageQueue = null;
    private static boolean salvageKitUp = false;
    private static int salvageKitSlot = -1;
    private static int salvageWait = 0;
    private static int salvageDone = 0;

    public static boolean salvaging() { return salvageQueue != null; }

    /** Inventory gear with a known roll under {@code thresholdPct}, favourites excluded. */
    public static List<GearItem> inventorySalvageCandidates(int thresholdPct) {
        class_310 mc = class_310.method_1551();
        List<GearItem> out = new ArrayList<>();
        if (mc.field_1724 == null) return out;
        for (class_1799 s : mc.field_1724.method_31548().field_7547) {
            Optional<GearItem> e = GearParser.parse(s);
            if (e.isEmpty()) continue;
            GearItem g = e.get();
            // A roll must be known and strictly below the threshold. With a threshold of 30, a
            // roll of 29 is a candidate and 30 is not. Favourites are never offered.
            if (g.rollKnown() && g.rollPercent() < thresholdPct && !isFavourite(g.key())) out.add(g);
        }
        return out;
    }

    public static void requestSalvage(String key) {
        class_310 mc = class_310.method_1551();
        if (!salvageAllowed(mc)) return;
        if (!inInventory(mc, key)) {
            msg(mc, "§e[armory] The salvage kit only works on inventory items - withdraw it first, then salvage.");
            return;
        }
        startSalvage(mc, new ArrayList<>(List.of(key)));
    }

    public static void requestMassSalvage() {
        class_310 mc = class_310.method_1551();
        if (!salvageAllowed(mc)) return;
        List<String> keys = new ArrayList<>();
        for (GearItem g : inventorySalvageCandidates(ModConfig.get().armorySalvageThreshold)) keys.add(g.key());
        if (keys.isEmpty()) {
            msg(mc, "§e[armory] No inventory gear under the threshold to salvage.");
            return;
        }
        startSalvage(mc, keys);
    }

    private static boolean salvageAllowed(class_310 mc) {
        if (!ModConfig.get().armorySalvageEnabled) {
            msg(mc, "§e[armory] Salvage is off - turn on 'Armory salvage' in Settings (test on junk first).");
            return false;
        }
        if (mc.field_1724 == null || busy() || otherVaultBusy()) return false;
        // Checks whichever menu is current for a kit.
        if (findKitSlot(mc.field_1724.field_7512) < 0) {
            msg(mc, "§e[armory] No Salvage Kit in your inventory.");
            return false;
        }
        return true;
    }

    private static void startSalvage(class_310 mc, List<String> keys) {
        salvageQueue = keys;
        salvageKitUp = false;
        salvageKitSlot = -1;
        salvageWait = 0;
        salvageDone = 0;
        msg(mc, "§7Salvaging " + keys.size() + " piece" + (keys.size() == 1 ? "" : "s") + "...");
    }

    private static void resetSalvage() {
        salvageQueue = null;
        salvageKitUp = false;
        salvageKitSlot = -1;
        salvageWait = 0;
        salvageDone = 0;
    }

    private static void finishSalvage(class_310 mc, String msgText) {
        resetSalvage();
        if (msgText != null) msg(mc, msgText);
        if (mc.field_1755 instanceof ArmoryScreen) openArmory();
    }

    private static boolean inInventory(class_310 mc, String key) {
        for (class_1799 s : mc.field_1724.method_31548().field_7547) {
            Optional<GearItem> e = GearParser.parse(s);
            if (e.isPresent() && e.get().key().equals(key)) return true;
        }
        return false;
    }

    /** Recognised by its custom name "Salvage Kit" or a lore line mentioning "salvage it". */
    private static boolean isSalvageKit(class_1799 s) {
        if (s == null || s.method_7960()) return false;
        class_2561 cn = s.method_57824(class_9334.field_49631);
        // Formatting codes are stripped before comparing, so "§6Salvage Kit" matches.
        if (cn != null && cn.getString().replaceAll("§.", "").trim().equalsIgnoreCase("Salvage Kit")) return true;
        class_9290 lore = s.method_57824(class_9334.field_49632);
        if (lore != null) {
            for (class_2561 line : lore.comp_2400()) {
                // Locale.ROOT keeps the lower-casing independent of the user's locale.
                if (line.getString().toLowerCase(Locale.ROOT).contains("salvage it")) return true;
            }
        }
        return false;
    }

    private static int findKitSlot(class_1703 menu) {
        if (menu == null) return -1;
        for (int i = 0; i < menu.field_7761.size(); i++) {
            if (isSalvageKit(menu.field_7761.get(i).method_7677())) return i;
        }
        return -1;
    }

    /** Slot of the gear piece with this key, skipping the crafting and armour slots (0-8). */
    private static int findGearSlot(class_1703 menu, String key) {
        for (int i = 9; i < menu.field_7761.size(); i++) {
            Optional<GearItem> e = GearParser.parse(menu.field_7761.get(i).method_7677());
            if (e.isPresent() && e.get().key().equals(key)) return i;
        }
        return -1;
    }

    /** One tick of salvage: pick up the kit, then one right-click per queued piece. */
    private static void salvageStep(class_310 mc) {
        if (salvageQueue == null) return;
        if (mc.field_1724 == null) { resetSalvage(); return; }
        class_1703 menu = mc.field_1724.field_7512;
        // Salvage runs only while the player's own inventory menu is current; its clicks go to
        // container id 0.
        if (menu != null && menu == mc.field_1724.field_7498) {
            int cid = 0;
            if (!salvageKitUp) {
                int kit = findKitSlot(menu);
                if (kit < 0) {
                    finishSalvage(mc, "§e[armory] Lost the Salvage Kit - stopped.");
                    return;
                }
                salvageKitSlot = kit;
                // Picking the kit up takes a whole tick. The right-clicks start on the next one,
                // once salvageKitUp is set.
                mc.field_1761.method_2906(0, kit, 0, class_1713.field_7790, mc.field_1724);
                salvageKitUp = true;
                salvageWait = 0;
                return;
            }
            while (!salvageQueue.isEmpty()) {
                int slot = findGearSlot(menu, salvageQueue.get(0));
                // A piece no longer in the inventory is dropped from the queue without counting
                // it, and the loop tries the next key in the same tick.
                if (slot < 0) { salvageQueue.remove(0); continue; }
                // Button 1 is a right-click with the kit on the cursor. Only one piece is clicked
                // per tick.
                mc.field_1761.method_2906(0, slot, 1, class_1713.field_7790, mc.field_1724);
                salvageQueue.remove(0);
                salvageDone++;
                salvageWait = 0;
                return;
            }
            // The kit goes back before the summary, so it isn't left on the cursor.
            dropKitBack(mc);
            finishSalvage(mc, "§a[armory] Salvaged " + salvageDone + " piece" + (salvageDone == 1 ? "" : "s") + " into scrap.");
            return;
        }
        // Another container is open — give up after ~2s.
        if (++salvageWait > 40) {
            dropKitBack(mc);
            finishSalvage(mc, salvageDone > 0
                    ? "§e[armory] Salvage stopped after " + salvageDone + " piece" + (salvageDone == 1 ? "" : "s") + " (a container opened)."
                    : "§e[armory] Salvage stopped (a container opened).");
        }
    }

    /** Put the kit on the cursor back into its old slot, or the first empty one. */
    private static void dropKitBack(class_310 mc) {
        if (!salvageKitUp || mc.field_1724 == null) return;
        class_1703 menu = mc.field_1724.field_7498;
        if (mc.field_1724.field_7512 != menu) return;
        // The kit goes back to its original slot only if that slot is still empty and in range;
        // otherwise it goes to the first empty slot from 9. If there is none, no click is sent but
        // salvageKitUp is still cleared.
        int back = salvageKitSlot >= 0 && salvageKitSlot < menu.field_7761.size()
                && menu.field_7761.get(salvageKitSlot).method_7677().method_7960()
                ? salvageKitSlot : firstEmptySlot(menu);
        if (back >= 0) mc.field_1761.method_2906(0, back, 0, class_1713.field_7790, mc.field_1724);
        salvageKitUp = false;
    }

    private static int firstEmptySlot(class_1703 menu) {
        // Starts at 9, like findGearSlot(), so the kit never lands in a crafting or armour slot.
        for (int i = 9; i < menu.field_7761.size(); i++) {
            if (menu.field_7761.get(i).method_7677().method_7960()) return i;
        }
        return -1;
    }

    // ---- Refresh: open every container in the room once to read its contents ----

    private static List<class_2338> scanQueue = null;
    private static int scanIdx;
    private static int scanWait;
    private static int scanCooldown;
    private static int scanRead;
    private static class_2338 scanTarget = null;
    private static boolean scanWaiting = false;
    public static int scanContainerId = -1;
    private static float scanOrigYaw;
    private static float scanOrigPitch;

    public static boolean scanning() { return scanQueue != null; }

    public static boolean scanArmed() { return scanWaiting; }

    public static void requestScan() {
        class_310 mc = class_310.method_1551();
        if (scanning() || busy() || otherVaultBusy() || mc.field_1687 == null || mc.field_1724 == null
                || armoryPos == null) return;
        if (mc.field_1687.method_27983() != armoryDim || !isArmoryRoom(mc.field_1687, armoryPos)) {
            msg(mc, "§eThe Armoury room is no longer valid (needs a sealed room + smithing table + anvil + gold).");
            return;
        }
        double d = armoryDistance();
        if (d < 0 || d > ON_ARMORY) { msg(mc, "§eStand next to the Armoury to refresh."); return; }
        RoomScanner.Room room = RoomScanner.scan(mc.field_1687, armoryPos);
        // Singleplayer reads the server directly — nothing to open.
        if (mc.method_1576() != null) {
            openArmory();
            msg(mc, "§aRefreshed the Armory.");
            return;
        }
        scanQueue = new ArrayList<>();
        // The anchor is never opened by a refresh.
        for (class_2338 c : room.containers()) if (!c.equals(armoryPos)) scanQueue.add(c);
        // The rotation is saved because faceAndSend() turns the player toward each container.
        // abortScan() and finishScan() restore it.
        scanOrigYaw = mc.field_1724.method_36454();
        scanOrigPitch = mc.field_1724.method_36455();
        scanIdx = 0; scanCooldown = 0; scanWait = 0; scanRead = 0;
        scanTarget = null; scanWaiting = false; scanContainerId = -1;
        if (scanQueue.isEmpty()) {
            scanQueue = null;
            msg(mc, "§eNo other containers found in the room.");
            return;
        }
        msg(mc, "§7Refreshing " + scanQueue.size() + " containers...");
    }

    /** Contents of the container just opened by the refresh (container slots followed by the 36 player slots). */
    public static void onScanContent(List<class_1799> all) {
        if (scanTarget != null) {
            // Only the leading container slots are cached. With 63 entries the first 27 are
            // stored; a list of 36 or fewer is stored whole.
            RoomCache.put(scanTarget, all.size() > 36 ? all.subList(0, all.size() - 36) : all);
            scanRead++;
        }
        scanContainerId = -1;
        scanWaiting = false;
        scanWait = 0;
        scanIdx++;
        // Wait 3 ticks before opening the next container.
        scanCooldown = 3;
    }

    private static void abortScan(class_310 mc, String why) {
        scanQueue = null;
        scanTarget = null;
        scanWaiting = false;
        scanContainerId = -1;
        restoreRotation(mc);
        if (why != null && !"cancelled".equals(why)) msg(mc, "§7Armory refresh stopped (" + why + ").");
    }

    private static void finishScan(class_310 mc) {
        int read = scanRead;
        int total = scanQueue.size();
        scanQueue = null;
        scanTarget = null;
        scanWaiting = false;
        scanContainerId = -1;
        restoreRotation(mc);
        msg(mc, "§aArmory refreshed - read " + read + "/" + total + " containers.");
        openArmory();
    }

    private static void restoreRotation(class_310 mc) {
        if (mc.field_1724 == null) return;
        mc.field_1724.method_36456(scanOrigYaw);
        mc.field_1724.method_36457(scanOrigPitch);
        mc.field_1724.method_5847(scanOrigYaw);
        if (mc.method_1562() != null) {
            mc.method_1562().method_52787(new class_2828.class_2831(scanOrigYaw, scanOrigPitch,
                    mc.field_1724.method_24828(), mc.field_1724.field_5976));
        }
    }

    /** One tick of the refresh: wait for the open container, then open the next one. */
    private static void scanStep(class_310 mc) {
        if (scanQueue == null) return;
        // Closing the Armoury screen or changing dimension cancels silently ("cancelled" prints
        // nothing).
        if (mc.field_1724 == null || mc.field_1687 == null || !(mc.field_1755 instanceof ArmoryScreen)
                || mc.field_1687.method_27983() != armoryDim) {
            abortScan(mc, "cancelled");
            return;
        }
        if (mc.field_1724.field_7512 != mc.field_1724.field_7498) {
            abortScan(mc, "you opened a container");
            return;
        }
        if (scanWaiting) {
            // No contents after ~1s — skip this container.
            if (++scanWait > 20) {
                scanContainerId = -1;
                scanWaiting = false;
                scanWait = 0;
                scanIdx++;
                scanCooldown = 2;
            }
            return;
        }
        if (scanCooldown > 0) { scanCooldown--; return; }
        // Finishing requires every queued container to have been read or skipped.
        if (scanIdx >= scanQueue.size()) { finishScan(mc); return; }
        class_2338 target = scanQueue.get(scanIdx);
        scanTarget = target;
        scanWaiting = true;
        scanWait = 0;
        scanContainerId = -1;
        class_2350 face = faceAndSend(mc, target);
        class_3965 hit = new class_3965(class_243.method_24953(target), face, target, false);
        mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808, hit);
        mc.field_1724.method_6104(class_1268.field_5808);
        scanCooldown = 4;
    }

    /** Turn the player toward the block centre, send the rotation, and return the face pointing at the player. */
    private static class_2350 faceAndSend(class_310 mc, class_2338 b) {
        class_746 p = mc.field_1724;
        double dx = b.method_10263() + 0.5 - p.method_23317();
        double dy = b.method_10264() + 0.5 - p.method_23320();
        double dz = b.method_10260() + 0.5 - p.method_23321();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Yaw is measured from +z, so a target straight along +z (dx=0, dz=1) gives 0 and one
        // along +x gives -90.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // Pitch is negative when the target is above. For dy=1 and horiz=1 it is -45.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horiz));
        p.method_36456(yaw);
        p.method_36457(pitch);
        p.method_5847(yaw);
        if (mc.method_1562() != null) {
            mc.method_1562().method_52787(new class_2828.class_2831(yaw, pitch, p.method_24828(), p.field_5976));
        }
        // The vector is negated so the face returned points back toward the player, which the
        // use-item hit then claims to strike.
        return class_2350.method_10142(-dx, -dy, -dz);
    }

    public static void clientTick(class_310 mc) {
        // The open is deferred until no screen is up, so it never replaces a screen that is still
        // showing.
        if (openPending && mc.field_1755 == null) {
            openPending = false;
            openArmory();
        }
        // All four steps run every tick. Each returns at once unless its queue is set, and busy()
        // lets only one start at a time.
        withdrawStep(mc);
        depositStep(mc);
        salvageStep(mc);
        scanStep(mc);
    }
}
