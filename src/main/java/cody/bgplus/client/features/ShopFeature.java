package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.ShopScreen;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bnjc.bglib.BGIData;
import dev.bnjc.bglib.BGIField;
import dev.bnjc.bglib.BGIParseResult;
import dev.bnjc.bglib.BGIParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3917;
import net.minecraft.class_3944;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Custom shop screen (client side).
 *
 * <p>Buying: clicking a shop item triggers a server craft that reopens the menu;
 * auto-crafting clicks again after each reopen. Containers are closed through
 * {@link SilentReadCloser} when the screen closes.</p>
 */
@Environment(EnvType.CLIENT)
public final class ShopFeature {

    private ShopFeature() {
    }

    /** Shop menu titles end in a (page/total) count. */
    private static final Pattern SHOP_TITLE = Pattern.compile(".*\\(\\d+/\\d+\\)\\s*$");
    /** Other container screens (compendium, collection, bestiary) end in a count like "(1/12)"
     *  too, so the shop-title regex alone false-positives on them. Block these names even if
     *  they match the count pattern. */
    private static final Pattern NON_SHOP_TITLE = Pattern.compile(
            "(?i).*\\b(compendium|collection|bestiary)\\b.*");
    private static final Pattern COIN = Pattern.compile("Requires ([\\d,.]+) Coin");
    private static final Pattern ESSENCE = Pattern.compile("(\\p{L}+)\\s+Essence");
    private static final Pattern ROMAN = Pattern.compile("^(I{1,3}|IV|VI{0,3}|IX|X)$");

    /**
     * -1 means no shop is bound. onContent and clicks do nothing while it is -1.
     */
    private static int containerId = -1;
    private static String title = "";
    private static final List<ShopEntry> entries = new ArrayList<>();
    private static final List<Category> categories = new ArrayList<>();

    private static int queueSlot = -1;
    private static int queueRemaining = 0;

    // Craft -> server reopens the shop. Wait for that reopen before the next craft, with a
    // deadline so a lost reopen can't wedge the queue forever.
    private static boolean awaitReopen = false;
    private static long craftDeadline = 0L;
    private static int craftRetries = 0;

    // Coin spent since the last balance refresh.
    private static float spentSinceOpen = 0f;
    private static String lastBalRaw = "";

    // Recipe-preview scan state.
    private static boolean scanning = false;
    private static final ArrayDeque<Integer> scanQueue = new ArrayDeque<>();
    private static final List<String[]> scanResults = new ArrayList<>(); // [itemId,name,lore]
    /**
     * -1 outside a scan. finishScan resets it.
     */
    private static int previewId = -1;
    private static boolean scanAwaitPreview = false;
    private static boolean scanAwaitShop = false;
    private static int scanTotal = 0;
    private static long scanDeadline = 0L;
    private static String scanTitle = "";

    /**
     * coin is -1 for an entry without a parsable "Requires … Coin" line. doNextCraft only counts a
     * spend when coin is above 0.
     */
    @Environment(EnvType.CLIENT)
    public record ShopEntry(int slot, class_1799 stack, String name, double coin, boolean affordable, boolean coinAffordable) {}

    @Environment(EnvType.CLIENT)
    public record Category(String label, List<ShopEntry> items) {}

    public static List<ShopEntry> entries() {
        return entries;
    }

    public static List<Category> categories() {
        return categories;
    }

    public static String title() {
        return title;
    }

    /**
     * Stays true between a craft click and the shop's reopen, even when nothing more is queued.
     */
    public static boolean crafting() {
        return queueRemaining > 0 || awaitReopen;
    }

    public static int queued() {
        return queueRemaining;
    }

    public static boolean scanning() {
        return scanning;
    }

    public static int scanTotal() {
        return scanTotal;
    }

    public static int scanDone() {
        // Items finished are the total minus those still queued and the one whose preview is in
        // flight; with 10 total, 6 queued and one awaiting its preview that gives 10 - 6 - 1 = 3.
        // The clamp keeps the count at 0 or above.
        return Math.max(0, scanTotal - scanQueue.size() - (scanAwaitPreview ? 1 : 0));
    }

    /** Estimated current balance = live balance minus what we've spent since the last refresh. */
    public static float coins() {
        float bal = CoinHudFeature.currentBalance();
        // -1 passes through as "balance unknown". Otherwise the estimate is clamped, so a balance
        // of 100 with 130 spent shows 0.
        return bal < 0 ? -1f : Math.max(0f, bal - spentSinceOpen);
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Both deadlines are checked every client tick, so a stalled craft or scan ends within
            // one tick of timing out.
            if (awaitReopen && System.currentTimeMillis() > craftDeadline) {
                onReopenLost();
            }
            // A timed-out scan still finishes and writes whatever results were collected so far.
            if (scanning && System.currentTimeMillis() > scanDeadline) {
                finishScan();
            }
            tickCoinCapture(mc);
        });
    }

    public static boolean onOpenScreen(class_3944 packet) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            return false;
        }
        ModConfig cfg = ModConfig.get();
        if (!cfg.customMenusEnabled || !cfg.shopScreenEnabled) {
            return false;
        }
        if (!ServerGuard.isAllowed()) {
            return false;
        }
        // Returning false leaves any other menu type to the vanilla handler.
        if (packet.method_17593() != class_3917.field_17327) {
            return false; // not a shop layout -> vanilla opens
        }
        String titleText = packet.method_17594().getString();
        if (!SHOP_TITLE.matcher(titleText).matches()) {
            return false;
        }
        // Exclude the other count-titled GUIs (compendium etc.) from the shop style.
        if (NON_SHOP_TITLE.matcher(titleText).matches()) {
            return false;
        }
        // A reopen of the same title while a craft queue, a pending reopen or a scan is active
        // keeps the entries, the queue and the spend estimate. Any other open starts fresh. The
        // container id is still taken from every packet, because each reopen can carry a new id.
        boolean sameShopReopen = (queueRemaining > 0 || awaitReopen || scanning) && titleText.equals(title);
        containerId = packet.method_17592();
        title = titleText;
        if (!sameShopReopen) {
            entries.clear();
            categories.clear();
            stopQueue();
            spentSinceOpen = 0f;
            lastBalRaw = CoinHudFeature.balanceRaw();
        }
        // Local 9x6 menu bound to the server's container id so slot clicks reach the shop.
        mc.field_1724.field_7512 = class_1707.method_19251(containerId, mc.field_1724.method_31548());
        if (!(mc.field_1755 instanceof ShopScreen)) {
            mc.method_1507(new ShopScreen());
        }
        return true; // consume: never show vanilla container GUI
    }

    public static boolean onContent(class_2649 packet) {
        // Content for other container ids, such as the preview, is left to other handlers.
        if (containerId < 0 || packet.method_11440() != containerId) {
            return false;
        }
        parse(packet.method_11441());
        // detect a balance refresh: if the balance item changed, reset local spend accumulator
        String raw = CoinHudFeature.balanceRaw();
        // A changed balance item means the server has refreshed the balance, so spends already
        // counted there are dropped from the estimate.
        if (!raw.equals(lastBalRaw)) {
            lastBalRaw = raw;
            spentSinceOpen = 0f;
        }
        // parse runs first, so entryAt in doNextCraft sees the refreshed entry and its
        // affordability.
        if (awaitReopen) {
            awaitReopen = false;
            craftRetries = 0;
            doNextCraft();
        }
        // During a scan the next preview is only opened once shop content has come back after
        // leaving the previous one.
        if (scanning && scanAwaitShop) {
            scanAwaitShop = false;
            previewNext();
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof ShopScreen screen) {
            screen.onDataChanged();
        }
        return true;
    }

    public static void onScreenClosed() {
        if (scanning) {
            finishScan();
        }
        // Closing cancels any craft queue. Crafts already clicked are not undone.
        stopQueue();
        // Remember the id before we forget it, then:
        //   1. close the server container through SilentReadCloser;
        //   2. swap our local container back to the player inventory.
        int closingId = containerId;
        // The id is cleared before the close request so that onContent ignores any late content
        // packets for the container being closed.
        containerId = -1;
        if (closingId >= 0) {
            SilentReadCloser.requestClose(closingId);
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            // Restores the player's own menu as the local container.
            mc.field_1724.field_7512 = mc.field_1724.field_7498;
        }
        // Buying changed the balance: request a fresh balance read so the next open is current.
        CoinHudFeature.requestBalance();
    }

    /**
     * Craft {@code count} of one entry.
     * Buying reopens the shop after each craft, so this clicks the same slot again
     * until {@code count} is reached or the entry is no longer affordable.
     */
    public static void craftMany(int slot, int count) {
        // A new call replaces any queue that is running.
        if (containerId < 0 || count <= 0) {
            return;
        }
        queueSlot = slot;
        queueRemaining = count;
        doNextCraft();
    }

    private static void doNextCraft() {
        if (queueSlot < 0 || queueRemaining <= 0) {
            stopQueue();
            return;
        }
        ShopEntry e = entryAt(queueSlot);
        if (e == null || !e.affordable()) {
            stopQueue();
            return;
        }
        if (e.coin() > 0) {
            // This is added when the click is sent, not when the server confirms it. onContent
            // resets it to 0 once the balance item changes.
            spentSinceOpen += (float) e.coin();
        }
        // The count is taken down and awaitReopen is set before the click. onContent then runs the
        // next craft when the shop reopens. If nothing arrives within 4000 ms, the tick handler
        // calls onReopenLost.
        queueRemaining--;
        awaitReopen = true;
        craftDeadline = System.currentTimeMillis() + 4000;
        click(queueSlot, 0);
    }

    public static void click(int slot, int button) {
        clickContainer(containerId, slot, button);
    }

    /**
     * With no container, player or interaction manager the click is dropped.
     */
    private static void clickContainer(int id, int slot, int button) {
        class_310 mc = class_310.method_1551();
        if (id < 0 || mc.field_1724 == null || mc.field_1761 == null) {
            return;
        }
        mc.field_1761.method_2906(id, slot, button, class_1713.field_7790, mc.field_1724);
    }

    /** Queue a scan of every shop item's recipe preview (right-click on each slot, read-only). */
    public static void startScan() {
        // Only one scan at a time, and only once entries exist.
        if (containerId < 0 || scanning || entries.isEmpty()) {
            return;
        }
        scanQueue.clear();
        scanResults.clear();
        for (ShopEntry e : entries) {
            scanQueue.add(e.slot());
        }
        scanTotal = scanQueue.size();
        // The title is captured at start, so the file name and the chat message stay the same even
        // if the title changes mid-scan.
        scanTitle = baseTitle();
        scanning = true;
        previewNext();
    }

    private static void previewNext() {
        if (scanQueue.isEmpty()) {
            finishScan();
            return;
        }
        // Slots are previewed in entry order. The queue is known to be non-empty here.
        int slot = scanQueue.poll();
        scanAwaitPreview = true;
        scanDeadline = System.currentTimeMillis() + 6000;
        clickContainer(containerId, slot, 1); // preview; we react in onPreviewContent
    }

    public static boolean onPreviewOpen(class_3944 packet) {
        if (!scanning) {
            return false;
        }
        if (!"Recipe Preview".equals(packet.method_17594().getString())) {
            return false;
        }
        previewId = packet.method_17592();
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            // The local menu is bound to the preview id so the click that leaves the preview
            // reaches that container.
            mc.field_1724.field_7512 = class_1707.method_19250(previewId, mc.field_1724.method_31548());
        }
        return true; // consume — silent, like the shop
    }

    public static boolean onPreviewContent(class_2649 packet) {
        if (!scanning || packet.method_11440() != previewId) {
            return false;
        }
        // Only the first content packet of each preview is recorded. Later packets for the same
        // preview id are still consumed.
        if (scanAwaitPreview) {
            scanAwaitPreview = false;
            recordPreview(packet.method_11441());
            // Wait for the shop content again before previewing the next slot.
            scanAwaitShop = true;
            scanDeadline = System.currentTimeMillis() + 6000;
            clickContainer(previewId, 10, 0); // leave the preview -> back to the shop
        }
        return true;
    }

    /** Record the output item of a Recipe Preview: its BGI id, name and lore. */
    private static void recordPreview(List<class_1799> items) {
        // The output is read from slot 16 first. Only if that slot is empty or decorative,
        // fall back to the first real item in slots 11..25.
        class_1799 out = items.size() > 16 ? items.get(16) : class_1799.field_8037;
        if (out.method_7960() || isDecorative(out)) {
            for (int s = 11; s <= 25 && s < items.size(); s++) {
                if (!items.get(s).method_7960() && !isDecorative(items.get(s))) {
                    out = items.get(s);
                    break;
                }
            }
        }
        // Removes each "§" together with the one character after it, so formatting codes never
        // reach the stored text.
        String name = out.method_7960() ? "(empty)" : out.method_7964().getString().replaceAll("§.", "");
        StringBuilder lore = new StringBuilder();
        class_9290 loreComp = out.method_7960() ? null : out.method_57824(class_9334.field_49632);
        if (loreComp != null) {
            for (class_2561 line : loreComp.comp_2400()) {
                lore.append(line.getString().replaceAll("§.", "")).append("\n");
            }
        }
        String id = "";
        try {
            BGIParseResult<BGIData> parsed = BGIParser.parse(out);
            if (parsed instanceof BGIParseResult.BGIParseSuccess<BGIData> s) {
                id = s.getValue().getString(BGIField.ITEM_ID).orElse("");
            }
        } catch (Throwable ignored) {
        }
        // The order must match the [itemId,name,lore] layout that writeScanFile reads.
        scanResults.add(new String[]{id, name, lore.toString().trim()});
    }

    private static void finishScan() {
        scanning = false;
        scanAwaitShop = false;
        scanAwaitPreview = false;
        previewId = -1;
        // The file is written even when no results were collected.
        writeScanFile();
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470(
                    "§a[Blockgame+] Scanned " + scanResults.size() + " recipes -> bgplus/shop-scan/"
                            + safeFile(scanTitle) + ".json"), false);
        }
    }

    private static void writeScanFile() {
        try {
            Path dir = FabricLoader.getInstance().getGameDir().resolve("bgplus/shop-scan");
            Files.createDirectories(dir);
            JsonObject root = new JsonObject();
            root.addProperty("shop", scanTitle);
            root.addProperty("scannedAt", Instant.now().toString());
            JsonArray arr = new JsonArray();
            for (String[] r : scanResults) {
                JsonObject o = new JsonObject();
                o.addProperty("itemId", r[0]);
                o.addProperty("name", r[1]);
                o.addProperty("lore", r[2]);
                arr.add(o);
            }
            root.add("items", arr);
            // One file per shop name, so scanning the same shop again overwrites its earlier file.
            // Write failures are dropped silently.
            Files.writeString(dir.resolve(safeFile(scanTitle) + ".json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(root));
        } catch (Exception ignored) {
        }
    }

    private static String safeFile(String s) {
        // Runs of disallowed characters become one "_" and any leading or trailing "_" is trimmed.
        // "Armor: Tier II" becomes "Armor_Tier_II". A null or all-symbol title becomes "shop".
        String out = (s == null ? "shop" : s).replaceAll("[^a-zA-Z0-9._-]+", "_").replaceAll("^_+|_+$", "");
        return out.isBlank() ? "shop" : out;
    }

    private static void stopQueue() {
        queueSlot = -1;
        queueRemaining = 0;
        awaitReopen = false;
        craftRetries = 0;
    }

    private static void onReopenLost() {
        awaitReopen = false;
        // The shop never reopened after the craft. Retry a bounded number of times while
        // the entry is still there and affordable, otherwise give up on the queue.
        ShopEntry e = entryAt(queueSlot);
        // Retries are capped at 5. craftRetries goes back to 0 on every successful reopen, so the
        // cap only counts consecutive lost reopens. Each retry goes through doNextCraft, which
        // again takes one off queueRemaining and adds the price to the spend.
        if (queueRemaining > 0 && containerId >= 0
                && e != null && e.affordable() && craftRetries < 5) {
            craftRetries++;
            doNextCraft();
        } else {
            stopQueue();
        }
    }

    /**
     * Returns null when the slot is no longer an entry, which stops the queue.
     */
    private static ShopEntry entryAt(int slot) {
        for (ShopEntry e : entries) {
            if (e.slot() == slot) {
                return e;
            }
        }
        return null;
    }

    private static void parse(List<class_1799> items) {
        entries.clear();
        // Only the first 54 slots (the 9x6 grid bound in onOpenScreen) can become entries. Later
        // slots in the packet are never parsed as shop items.
        int limit = Math.min(items.size(), 54);
        for (int slot = 0; slot < limit; slot++) {
            class_1799 st = items.get(slot);
            if (st.method_7960() || isDecorative(st)) {
                continue;
            }
            // affordable is false if any lore line contains "✖". coinAffordable only looks at the
            // coin price line. coin is -1 when no price is found.
            entries.add(new ShopEntry(slot, st, st.method_7964().getString(), parseCoin(st), !loreHas(st, "✖"), coinAffordable(st)));
        }
        buildCategories();
    }

    // ── type-grouped view (toggle): all "X Helmet/Boots/…" across tiers in one column ──

    private static boolean groupByType = false;

    public static boolean groupByType() {
        return groupByType;
    }

    public static void setGroupByType(boolean enabled) {
        groupByType = enabled;
        buildCategories(); // re-lay out in place (entries/search unchanged)
    }

    /** Label for the current shop in its active view (refined tier or grouped-type name). */
    public static String viewLabel() {
        return groupByType ? ShopCategories.typeLabel(baseTitle()) : ShopCategories.tierLabel(baseTitle());
    }

    /** Shop title with the "(page/total)" suffix stripped — the real shop name. */
    private static String baseTitle() {
        // "Weaponsmith (2/5)" becomes "Weaponsmith".
        return title.replaceAll("\\s*\\(\\d+/\\d+\\)\\s*$", "").trim();
    }

    /** True when at least one item ends in a Roman tier, so "Group by type" actually does something. */
    public static boolean hasTiers() {
        for (ShopEntry e : entries) {
            if (tierSuffix(e.name()) != null) {
                return true;
            }
        }
        // A curated type rail counts even when items don't end in a tier numeral, so those
        // shops still offer the grouping toggle.
        return ShopCategories.hasTypeRail(baseTitle());
    }

    /** The trailing Roman-tier token of an item name (e.g. "Titan Sword IV" -> "IV"), else null. */
    private static String tierSuffix(String name) {
        String[] p = name.replaceAll("§.", "").trim().split("\\s+");
        return p.length > 0 && ROMAN.matcher(p[p.length - 1]).matches() ? p[p.length - 1] : null;
    }

    /** The type a grouped column holds: name with its trailing tier removed. */
    private static String typeKey(String name) {
        String s = name.replaceAll("§.", "").trim();
        String suf = tierSuffix(name);
        if (suf != null) {
            s = s.substring(0, s.length() - suf.length()).trim();
        }
        // A name that is only a numeral would strip down to nothing, so it falls back to the full
        // cleaned name as its key.
        return s.isEmpty() ? name.replaceAll("§.", "").trim() : s;
    }

    /**
     * Section the entries into named columns.
     *
     * <p>Tier view: a shop with a curated layout in {@link ShopCategories} uses it; any other
     * shop falls back to physical-row sections. Type view (toggle on): group all
     * "X Helmet/Boots/…" across tiers into one column, tiered shops only.</p>
     */
    private static void buildCategories() {
        categories.clear();
        // The toggle has no effect unless hasTiers is true. Untiered shops keep the tier view.
        if (groupByType && hasTiers()) {
            buildByType();
            return;
        }
        // A shop with a curated layout always wins — the row categorizer below is only for
        // shops the curation doesn't cover.
        List<Category> override = ShopCategories.apply(baseTitle(), entries);
        // A curated layout, when present, takes precedence over the row-derived labels below.
        if (override != null) {
            categories.addAll(override);
            return;
        }
        // Otherwise derive categories from the items themselves.
        Map<Integer, List<ShopEntry>> byRow = new LinkedHashMap<>();
        for (ShopEntry e : entries) {
            // The row is slot / 9, so slot 23 goes to row 2, labelled "Row 3". Entries are added
            // in ascending slot order and the LinkedHashMap keeps that order, so rows come out top
            // to bottom.
            byRow.computeIfAbsent(e.slot() / 9, k -> new ArrayList<>()).add(e);
        }
        for (Map.Entry<Integer, List<ShopEntry>> row : byRow.entrySet()) {
            categories.add(new Category(rowLabel(row.getValue(), row.getKey()), row.getValue()));
        }
    }

    /** Type view: one column per item type, each an ordered list of that type's tiered entries. */
    private static void buildByType() {
        // A curated type rail for this shop wins; otherwise group by name with the tier removed.
        List<Category> override = ShopCategories.applyType(baseTitle(), entries);
        if (override != null) {
            categories.addAll(override);
            return;
        }
        Map<String, List<ShopEntry>> byType = new LinkedHashMap<>();
        for (ShopEntry e : entries) {
            byType.computeIfAbsent(typeKey(e.name()), k -> new ArrayList<>()).add(e);
        }
        for (Map.Entry<String, List<ShopEntry>> t : byType.entrySet()) {
            categories.add(new Category(t.getKey(), t.getValue()));
        }
    }

    /**
     * Derive a column label for one row's entries by majority vote, most-specific signal first:
     * <ol>
     *   <li><b>Tier</b> — items ending in matching Roman numerals (I … X) read as "Tier N".
     *   <li><b>Armor slot</b> — items that are mostly helmets/chestplates/leggings/boots.
     *   <li><b>Trailing noun</b> — the last name word shared by most items, pluralized
     *       ("Cobweb" -> "Cobwebs", "… Wand" -> "Wands", "PVP Book" -> "Books").
     *   <li><b>Essence</b> — unique lore mentions of e.g. "Eon Essence".
     *   <li><b>Equipment kind</b> — armor / tools.
     * </ol>
     * Falls back to a generic "Row N" so an unclassifiable row is still labelled.
     */
    private static String rowLabel(List<ShopEntry> rowItems, int row) {
        String tier = tierLabel(rowItems);
        if (tier != null) {
            return tier;
        }
        String slot = armorSlot(rowItems);
        if (slot != null) {
            return slot;
        }
        String word = commonTrailingWord(rowItems);
        if (word != null) {
            return pluralize(word);
        }
        String ess = dominantEssence(rowItems);
        if (ess != null) {
            return ess;
        }
        String kind = equipmentKind(rowItems);
        if (kind != null) {
            return kind;
        }
        // Row labels are 1-based.
        return "Row " + (row + 1);
    }

    /** "Tier N" when a majority of named items end in the same Roman numeral, else null. */
    private static String tierLabel(List<ShopEntry> items) {
        Map<String, Integer> tally = new LinkedHashMap<>();
        int n = 0;
        for (ShopEntry e : items) {
            String nm = e.name().replaceAll("§.", "").trim();
            if (nm.isEmpty()) {
                continue;
            }
            n++;
            String[] parts = nm.split("\\s+");
            String last = parts[parts.length - 1];
            if (ROMAN.matcher(last).matches()) {
                tally.merge(last, 1, Integer::sum);
            }
        }
        String best = null;
        int bestN = 0;
        for (Map.Entry<String, Integer> t : tally.entrySet()) {
            if (t.getValue() > bestN) {
                bestN = t.getValue();
                best = t.getKey();
            }
        }
        // A strict majority of all named items is needed, not only of those ending in a numeral.
        // With 3 of 5 ending in "II", 6 > 5 gives "Tier II". With 2 of 4, 4 > 4 fails. On a tie
        // between numerals the first one seen is kept.
        return (best != null && bestN * 2 > n) ? "Tier " + best : null;
    }

    /**
     * Name the row by the equipment slot that a majority of its items fill. null otherwise.
     */
    private static String armorSlot(List<ShopEntry> items) {
        int n = 0, helmets = 0, chestplates = 0, leggings = 0, boots = 0;
        for (ShopEntry e : items) {
            String path = class_7923.field_41178.method_10221(e.stack().method_7909()).method_12832();
            n++;
            if (path.endsWith("helmet")) {
                helmets++;
            } else if (path.endsWith("chestplate")) {
                chestplates++;
            } else if (path.endsWith("leggings")) {
                leggings++;
            } else if (path.endsWith("boots")) {
                boots++;
            }
        }
        if (n == 0) {
            return null;
        }
        // Each slot needs a strict majority of every entry in the row, and the slots are tried in
        // this order.
        if (helmets * 2 > n) {
            return "Helmets";
        }
        if (chestplates * 2 > n) {
            return "Chestplates";
        }
        if (leggings * 2 > n) {
            return "Leggings";
        }
        if (boots * 2 > n) {
            return "Boots";
        }
        return null;
    }

    /** The trailing item-noun shared by a majority of entries, as display text (e.g. "Wand"); null if none. */
    private static String commonTrailingWord(List<ShopEntry> items) {
        Map<String, Integer> tally = new LinkedHashMap<>();
        Map<String, String> disp = new LinkedHashMap<>();
        int n = 0;
        for (ShopEntry e : items) {
            String nm = e.name().replaceAll("§.", "").trim();
            if (nm.isEmpty()) {
                continue;
            }
            String[] parts = nm.split("\\s+");
            // Non-letters are removed first, so "Book," becomes "Book". I, II, IV, VI and similar
            // are skipped for being under 3 letters, but III, VII and VIII pass.
            String last = parts[parts.length - 1].replaceAll("[^A-Za-z]", "");
            if (last.length() < 3) {
                continue; // skip numerals, short words and punctuation
            }
            String key = last.toLowerCase(Locale.ROOT);
            tally.merge(key, 1, Integer::sum);
            // The display form comes from the first item seen with that word.
            disp.putIfAbsent(key, last);
            // n only counts entries with a usable word, so the majority is taken among those, not
            // the whole row.
            n++;
        }
        String best = null;
        int bestN = 0;
        for (Map.Entry<String, Integer> t : tally.entrySet()) {
            if (t.getValue() > bestN) {
                bestN = t.getValue();
                best = t.getKey();
            }
        }
        return (best != null && bestN * 2 > n) ? disp.get(best) : null;
    }

    /**
     * "Wand" becomes "Wands", "Torch" becomes "Torches", "Box" becomes "Boxes", and "Berry"
     * becomes "Berries".
     */
    private static String pluralize(String w) {
        String lw = w.toLowerCase(Locale.ROOT);
        if (lw.endsWith("s") || lw.endsWith("x") || lw.endsWith("z") || lw.endsWith("ch") || lw.endsWith("sh")) {
            return w + "es";
        }
        if (lw.endsWith("y") && w.length() > 1) {
            return w.substring(0, w.length() - 1) + "ies";
        }
        return w + "s";
    }

    /** The single essence family a row mentions (e.g. "Eon"), or null if none/ambiguous. */
    private static String dominantEssence(List<ShopEntry> rowItems) {
        Map<String, Integer> tally = new LinkedHashMap<>();
        for (ShopEntry e : rowItems) {
            class_9290 lore = e.stack().method_57824(class_9334.field_49632);
            if (lore == null) {
                continue;
            }
            for (class_2561 line : lore.comp_2400()) {
                Matcher m = ESSENCE.matcher(line.getString().replaceAll("§.", ""));
                // Every match on every line is counted, so one item can vote more than once. The
                // captured group is the letters directly before "Essence".
                while (m.find()) {
                    tally.merge(m.group(1), 1, Integer::sum);
                }
            }
        }
        String best = null;
        int bestN = 0;
        boolean tie = false;
        // Any family whose count equals the current best marks a tie and gives null, unless a
        // higher count turns up later and clears it.
        for (Map.Entry<String, Integer> t : tally.entrySet()) {
            if (t.getValue() > bestN) {
                bestN = t.getValue();
                best = t.getKey();
                tie = false;
            } else if (t.getValue() == bestN) {
                tie = true;
            }
        }
        return (best != null && !tie) ? best : null;
    }

    /** Generic equipment bucket (armor / tools) for un-tiered, un-worded mixed rows. */
    private static String equipmentKind(List<ShopEntry> items) {
        int armor = 0, tools = 0, n = 0;
        for (ShopEntry e : items) {
            String path = class_7923.field_41178.method_10221(e.stack().method_7909()).method_12832();
            n++;
            if (path.endsWith("helmet") || path.endsWith("chestplate") || path.endsWith("leggings") || path.endsWith("boots")) {
                armor++;
            } else if (path.endsWith("pickaxe") || path.endsWith("axe") || path.endsWith("shovel")
                    || path.endsWith("hoe") || path.endsWith("sword") || path.endsWith("fishing_rod")) {
                tools++;
            }
        }
        if (n == 0) {
            return null;
        }
        if (armor * 2 > n) {
            return "Armor";
        }
        if (tools * 2 > n) {
            return "Tools";
        }
        return null;
    }

    // ── coin icon: a Gold Coin captured from your inventory, else the configured item ──
    // On load it uses a saved capture if present; otherwise it checks your inventory every
    // 1.5 seconds and, the first time it sees a Gold Coin, saves it to the game folder so it
    // works across restarts. Until then the item from the config (default gold nugget) is shown.

    private static String coinIconSpec = null;
    private static class_1799 coinIconCache = null;
    private static class_1799 capturedCoin = null;
    private static boolean coinLoaded = false;
    private static long lastCoinScan = 0L;

    /** The icon to draw next to a price: the captured Gold Coin, else the configured item. */
    public static class_1799 coinIcon() {
        // Whichever runs first, this or the tick handler, loads the saved coin exactly once.
        if (!coinLoaded) { loadCoin(); coinLoaded = true; }
        if (capturedCoin != null) {
            return capturedCoin;
        }
        String spec = ModConfig.get().shopCoinItemId;
        if (spec == null || spec.isBlank()) {
            spec = "minecraft:gold_nugget";
        }
        // The cached stack is reused until the configured spec string changes.
        if (coinIconCache != null && spec.equals(coinIconSpec)) {
            return coinIconCache;
        }
        coinIconSpec = spec;
        coinIconCache = buildCoin(spec);
        return coinIconCache;
    }

    /** Item stack for an "namespace:id" spec; anything after '#' is ignored. Gold nugget if unknown. */
    private static class_1799 buildCoin(String spec) {
        try {
            // "minecraft:gold_nugget#x" is read as "minecraft:gold_nugget". An invalid or unknown
            // id falls back to the gold nugget.
            String idPart = spec.contains("#") ? spec.substring(0, spec.indexOf('#')).trim() : spec.trim();
            class_2960 id = class_2960.method_60654(idPart);
            class_1792 item = class_7923.field_41178.method_17966(id).orElse(null);
            return new class_1799(item != null ? item : class_1802.field_8397);
        } catch (Exception e) {
            return new class_1799(class_1802.field_8397);
        }
    }

    /** Periodic scan: if we don't have a coin yet, look for one in the player's inventory. */
    private static void tickCoinCapture(class_310 mc) {
        if (!coinLoaded) { loadCoin(); coinLoaded = true; }
        if (capturedCoin != null || mc.field_1724 == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The inventory scan is throttled to once every 1500 ms and stops at the first match.
        if (now - lastCoinScan < 1500) {
            return;
        }
        lastCoinScan = now;
        for (class_1799 st : mc.field_1724.method_31548().field_7547) {
            if (!st.method_7960() && isGoldCoin(st)) {
                captureCoin(st);
                return;
            }
        }
    }

    /** True only for an item whose BGI identifies as the Gold Coin. */
    private static boolean isGoldCoin(class_1799 st) {
        try {
            BGIParseResult<BGIData> res = BGIParser.parse(st);
            if (!(res instanceof BGIParseResult.BGIParseSuccess<BGIData> ok)) {
                return false;
            }
            return "GOLD_COIN".equals(ok.getValue().getString(BGIField.ITEM_ID).orElse(null));
        } catch (Exception e) {
            return false;
        }
    }

    private static void captureCoin(class_1799 st) {
        class_1799 copy = st.method_7972();
        copy.method_7939(1);
        // Once this is set, tickCoinCapture stops scanning for the rest of the session.
        capturedCoin = copy;
        saveCoin(copy);
    }

    private static Path coinFile() {
        return FabricLoader.getInstance()
                .getGameDir().resolve("bgplus/shop-coin.json");
    }

    /** Persist the coin's item + raw BGI bytes, so it renders next session. */
    private static void saveCoin(class_1799 st) {
        try {
            class_9279 cd = st.method_57824(class_9334.field_49628);
            // Without custom data or non-empty "bgi" bytes nothing is saved. The capture still
            // lasts for this session.
            if (cd == null) return;
            byte[] bgi = cd.method_57461().method_10547("bgi");
            if (bgi.length == 0) return;
            JsonObject o = new JsonObject();
            o.addProperty("item", class_7923.field_41178
                    .method_10221(st.method_7909()).toString());
            // Base64 lets the raw bytes travel inside the JSON string.
            o.addProperty("bgi", Base64.getEncoder().encodeToString(bgi));
            Path f = coinFile();
            Files.createDirectories(f.getParent());
            Files.writeString(f, o.toString());
        } catch (Exception ignored) {
        }
    }

    /** Restore a previously saved coin (no-op if none saved). */
    private static void loadCoin() {
        try {
            Path f = coinFile();
            if (!Files.exists(f)) {
                return;
            }
            JsonObject o = JsonParser.parseString(
                    Files.readString(f)).getAsJsonObject();
            class_1792 item = class_7923.field_41178
                    .method_17966(class_2960.method_60654(o.get("item").getAsString()))
                    .orElse(null);
            // An item id that no longer resolves means no restored coin, so the configured icon is
            // used. Missing keys or bad Base64 throw and are ignored the same way.
            if (item == null) return;
            byte[] bgi = Base64.getDecoder().decode(o.get("bgi").getAsString());
            class_1799 st = new class_1799(item);
            class_2487 tag = new class_2487();
            tag.method_10570("bgi", bgi);
            st.method_57379(class_9334.field_49628,
                    class_9279.method_57456(tag));
            capturedCoin = st;
        } catch (Exception ignored) {
        }
    }

    private static boolean isDecorative(class_1799 st) {
        String path = class_7923.field_41178.method_10221(st.method_7909()).method_12832();
        // Glass panes are filler. parse and recordPreview both skip them.
        return path.endsWith("stained_glass_pane") || path.equals("glass_pane");
    }

    /** False if the lore shows a coin price the player can't afford (red ✖). */
    private static boolean coinAffordable(class_1799 st) {
        class_9290 lore = st.method_57824(class_9334.field_49632);
        if (lore == null) {
            return true;
        }
        for (class_2561 line : lore.comp_2400()) {
            String text = line.getString();
            // Only the first coin line decides the result.
            if (COIN.matcher(text).find()) {
                return !text.contains("✖");
            }
        }
        return true;
    }

    private static double parseCoin(class_1799 st) {
        class_9290 lore = st.method_57824(class_9334.field_49632);
        if (lore == null) {
            return -1;
        }
        for (class_2561 line : lore.comp_2400()) {
            Matcher m = COIN.matcher(line.getString());
            if (m.find()) {
                try {
                    // "1,250.5" parses as 1250.5. A line that fails to parse lets the search go on
                    // to the next coin line.
                    return Double.parseDouble(m.group(1).replace(",", ""));
                } catch (Exception ignored) {
                }
            }
        }
        return -1;
    }

    private static boolean loreHas(class_1799 st, String needle) {
        class_9290 lore = st.method_57824(class_9334.field_49632);
        if (lore == null) {
            return false;
        }
        for (class_2561 line : lore.comp_2400()) {
            if (line.getString().contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
