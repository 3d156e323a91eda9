package cody.bgplus.client.gui;

import cody.bgplus.client.features.AltarFeature;
import cody.bgplus.client.rune.RuneEntry;
import cody.bgplus.client.rune.RuneFit;
import cody.bgplus.client.rune.RuneIndex;
import cody.bgplus.client.rune.RuneScan;
import cody.bgplus.client.tooltips.StatTiers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * The Rune Library: a kinds/stats rail, a scrollable card list and a detail
 * pane with the full stat breakdown plus storage or shop actions. Esc closes.
 */
@Environment(EnvType.CLIENT)
public class RuneLibraryScreen extends class_437 {
    private static final int VEIL = 0xFF0A0A12, PANEL = 0xFF161C27, PANEL_SEL = 0xFF2A3340, DETAIL_BG = 0xFF12161F, BORDER = 0xFF2A313E, GOLD = 0xFFFFD76B, HOVER = 0xFF20202C;
    private final class_437 parent;
    private List<RuneScan.Agg> all;
    private final String source;
    private final java.lang.Runnable onRefresh, onPublish;
    private java.lang.Runnable onDeposit = null;
    public void setOnDeposit(java.lang.Runnable r) { onDeposit = r; }
    private int[] refreshRect = null, publishRect = null, depositRect = null;

    /** Left-rail entry: a display category and how many runes hold it. */
    private record Kind(String label, int count) {}
    private List<Kind> kinds = new ArrayList<>();
    /**
     * cards() treats any value <= 0 as no kind filter.
     */
    private int selKindIdx = 0;             // 0 = all
    private String selRuneKey = null;       // selected rune card (detail pane)
    private class_342 searchBox;
    private int railScroll = 0, cardScroll = 0;

    // --- Smart Storage: "best runes for this item" ---
    // Hold gear in your main hand and click the Item slot in the detail pane;
    // the cards then rank by fit (primary stats green, secondary yellow) and
    // runes above your item's tier are hidden.
    private class_1799 fitTarget = class_1799.field_8037;   // empty = browse mode
    private StatTiers.Theme fitTheme = null;
    private String fitName = "";
    private int fitGearTier = 0;
    private int fitHidden = 0;                               // runes above your tier
    private final java.util.Map<String, RuneFit.Fit> fits = new java.util.HashMap<>(); // rune key -> fit
    private int railX, railW, railTop, railBottom, railMaxScroll;
    private int cardsX, cardsW, cardsTop, cardsBottom, cardMaxScroll;
    private final List<int[]> railRects = new ArrayList<>();   // kinds or stat rows
    private final List<int[]> cardRects = new ArrayList<>();
    private final List<String> cardKeys = new ArrayList<>();
    private int[] itemSlotRect = null;
    /** The rail shows one of two tab-switched modes: display kinds (click to
     *  select), or stat families (click to pin - pinned stats narrow the card
     *  list to runes carrying all of them). */
    private enum RailMode { KINDS, STATS }
    private RailMode railMode = RailMode.KINDS;
    /** A stat family on a rune, with how many held runes roll it. */
    private record StatRow(String label, int count) {}
    private List<StatRow> statRows = new ArrayList<>();
    private final Set<String> statFilters = new LinkedHashSet<>(); // pinned stat labels (AND)
    private final List<int[]> detailStatRects = new ArrayList<>();
    private final List<String> detailStatLabels = new ArrayList<>();
    private int[] kindsTabRect = null, statsTabRect = null, clearPinsRect = null;
    private int railListTop; // first list row's y, set by renderRail (click hit bounds)

    // --- Shop mode: the owner gets a manage hint, customers reserve or
    // release runes. ---
    @Environment(EnvType.CLIENT) public static final class ShopMode {
        public final String code;
        public boolean isOwner;
        public java.util.Set<String> reservedByYou = new java.util.HashSet<>();
        /** Called with the rune key when the customer reserves it. */
        public java.util.function.Consumer<String> onReserve;
        /** Customer cancels their reservation. */
        public java.util.function.Consumer<String> onRelease;
        public ShopMode(String code) { this.code = code; }
    }
    private ShopMode shop = null;
    private int[] reserveBtnRect = null;
    public void setShop(ShopMode s) { shop = s; }
    public ShopMode shop() { return shop; }

    /** The detail pane's Locate button; receives the selected rune's key. */
    private java.util.function.Consumer<String> onLocate = null;
    public void setOnLocate(java.util.function.Consumer<String> c) { onLocate = c; }
    private int[] locateBtnRect = null;

    /** The detail pane's Withdraw button; receives the selected rune's key. */
    private java.util.function.Consumer<String> onWithdraw = null;
    public void setOnWithdraw(java.util.function.Consumer<String> c) { onWithdraw = c; }
    private int[] withdrawBtnRect = null;

    /** The stack shown as a tooltip for the hovered card or Item slot. */
    private class_1799 hoverStack = class_1799.field_8037;

    /** Multi-select: a click on a card's checkbox gutter (or a shift-click on
     *  the card) toggles its check so several runes withdraw at once; other
     *  clicks still select the rune for the detail pane. */
    private boolean multiSelect = false;
    private final java.util.Set<String> checked = new java.util.LinkedHashSet<>();
    private java.util.function.Consumer<java.util.List<String>> onWithdrawMany = null;
    /** Persists the checked set + pins back to whatever opened us so it
     *  survives reopening the library. */
    private java.util.function.BiConsumer<java.util.Set<String>, java.util.Set<String>> selectionSaver = null;
    private int[] bulkWithdrawRect = null, clearSelRect = null;
    private static final int CARD_H = 32, CARD_STEP = CARD_H + 4;
    /** Rail list step (rows are 20 high with a 2px gap). */
    private static final int RAIL_STEP = 22;
    /** Beyond this distance from the altar the Refresh button warns that the
     *  whole room can't be scanned. */
    private static final double ON_ALTAR_DIST = 3.5;

    /** Turn on multi-pick: pre-check {@code initialChecked}, restore
     *  {@code initialPins} (the stat pins), and report every confirmed haul to
     *  {@code onWithdrawMany}. {@code selectionSaver} persists the live
     *  checked+pin set back to the opener so it survives reopening. */
    public void enableMultiWithdraw(java.util.Collection<String> initialChecked,
                                    java.util.Collection<String> initialPins,
                                    java.util.function.Consumer<java.util.List<String>> onWithdrawMany,
                                    java.util.function.BiConsumer<java.util.Set<String>, java.util.Set<String>> selectionSaver) {
        this.multiSelect = true;
        // Null collections are ignored. Both sets add to whatever they already hold.
        if (initialChecked != null) checked.addAll(initialChecked);
        if (initialPins != null) statFilters.addAll(initialPins);
        this.onWithdrawMany = onWithdrawMany;
        this.selectionSaver = selectionSaver;
    }
    /** Hand the live checked+pin set to the opener. */
    private void saveSelection() { if (selectionSaver != null) selectionSaver.accept(checked, statFilters); }
    /** Toggle a rune's check and persist (the checkbox / card click path). */
    private void toggleChecked(String key) {
        if (key == null) return;
        // remove returns false when the key was absent; that is the signal to add it, so one call
        // toggles.
        if (!checked.remove(key)) checked.add(key);
        saveSelection();
    }
    /** Drop checks whose rune no longer exists in the snapshot, and persist if
     *  that changed anything. */
    private void pruneChecked() {
        if (checked.isEmpty()) return;
        java.util.Set<String> live = new java.util.HashSet<>();
        for (RuneScan.Agg a : all) live.add(a.rune().key());
        // retainAll reports true only when it removed something, so the opener is told only when
        // checks actually changed.
        if (checked.retainAll(live)) saveSelection();
    }

    public RuneLibraryScreen(class_437 parent, List<RuneScan.Agg> runes, String source) {
        this(parent, runes, source, null, null);
    }

    public RuneLibraryScreen(class_437 parent, List<RuneScan.Agg> runes, String source,
                             java.lang.Runnable onRefresh, java.lang.Runnable onPublish) {
        super(class_2561.method_43470("Rune Library"));
        this.parent = parent; this.all = runes;
        // Null becomes "", so the header can test isEmpty without a null check.
        this.source = source == null ? "" : source;
        this.onRefresh = onRefresh; this.onPublish = onPublish;
    }

    /** Replace the snapshot (when given), re-derive kinds/stats and clamp the
     *  rail selection. */
    public void externalRefresh(List<RuneScan.Agg> fresh) {
        if (fresh != null) all = fresh;
        buildKinds();
        fits.clear();                  // snapshot replaced: drop cached fits
        // Cached fits belong to the old snapshot's keys. The new ones are scored up front, and
        // only while a fit target is set.
        if (fitMode()) for (RuneScan.Agg a : all) fitOf(a.rune()); // and score the new snapshot
        // The kinds list may have shrunk, so an index beyond it falls back to 0 ("All runes").
        if (selKindIdx >= kinds.size()) selKindIdx = 0;
        pruneChecked();                // drop checks for runes no longer present
    }

    @Override
    protected void method_25426() {
        // Rebuilt on every call here, so kinds, stats and checks match the current snapshot.
        buildKinds();
        pruneChecked();   // drop any checked runes that left since the last open
        // Search box top-right, clear of the rail.
        searchBox = new class_342(this.field_22793, this.field_22789 - 10 - 240, 9, 240, 16, class_2561.method_43470("Search"));
        searchBox.method_47404(class_2561.method_43470("name / rank / stat  e.g. violence 4 critical"));
        searchBox.method_1880(64);
        searchBox.method_1863(s -> cardScroll = 0);
        this.method_37063(searchBox);
        // Guide button bottom-right; shop screens open the shop page.
        this.method_37063(GuideButton.create(
                this, shop != null ? "rune-shops" : "rune-vault",
                this.field_22789 - 10 - 52, this.field_22790 - 20));
    }

    /** Category list: "All runes" first, then one entry per display name as
     *  counted by RuneIndex. */
    private void buildKinds() {
        kinds = new ArrayList<>();
        // This is the number of copies held, not distinct runes, matching the per-kind counts.
        int total = all.stream().mapToInt(RuneScan.Agg::count).sum();
        kinds.add(new Kind("All runes", total));
        for (var e : RuneIndex.countByKind(all).entrySet())
            kinds.add(new Kind(e.getKey(), e.getValue()));
        buildStats();
    }

    /** Stat families across the snapshot, most-common first (alphabetical
     *  tie-break). */
    private void buildStats() {
        java.util.Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        for (RuneScan.Agg a : all)
            for (RuneEntry.Stat s : a.rune().stats())
                counts.merge(s.label(), a.count(), Integer::sum);
        statRows = new ArrayList<>();
        for (var e : counts.entrySet()) statRows.add(new StatRow(e.getKey(), e.getValue()));
        statRows.sort((x, y) -> {
            int c = Integer.compare(y.count(), x.count());
            // Example: (Crit, 5), (armor, 5), (Speed, 9) sorts to Speed, armor, Crit; ties compare
            // ignoring case.
            return c != 0 ? c : x.label().compareToIgnoreCase(y.label());
        });
    }

    private boolean isPinned(String label) {
        for (String f : statFilters)
            if (f.equalsIgnoreCase(label)) return true;
        return false;
    }

    /** Toggle a stat pin (pinning an already-pinned stat unpins it). Resets
     *  the card scroll since the list just changed. */
    private void togglePin(String label) {
        for (String f : statFilters)
            if (f.equalsIgnoreCase(label)) { statFilters.remove(f); cardScroll = 0; return; }
        statFilters.add(label);
        cardScroll = 0;
    }

    /** The visible cards: kind filter, search, then in Smart Storage only
     *  tier-compatible runes ranked by fit for your held item, and finally the
     *  pinned stat filters (a rune must carry every pinned stat). */
    private List<RuneScan.Agg> cards() {
        // With no kind selected, base is the snapshot list itself. This method only adds to base
        // in the other branch, so the snapshot is never modified here.
        List<RuneScan.Agg> base = selKindIdx <= 0 ? all : new ArrayList<>();
        if (selKindIdx > 0) {
            String label = kinds.get(selKindIdx).label();
            for (RuneScan.Agg a : all) if (a.rune().display().equals(label)) base.add(a);
        }
        List<RuneScan.Agg> out = RuneIndex.search(base, searchBox == null ? "" : searchBox.method_1882());
        // This is reset on every call, and cards() runs every frame, so the header's hidden count
        // always reflects the current search and kind. It is counted before the pin filter runs.
        fitHidden = 0;
        if (fitMode()) {
            List<RuneScan.Agg> kept = new ArrayList<>();
            for (RuneScan.Agg a : out) {
                if (compatible(a.rune())) { kept.add(a); }
                else fitHidden += a.count();   // above your gear's tier: held, not shown
            }
            // best fit first: fit score, then primary-stat count, then count held
            kept.sort((x, y) -> {
                RuneFit.Fit fx = fitOf(x.rune()), fy = fitOf(y.rune());
                // Arguments are swapped (fy before fx), so the highest score sorts first. The two
                // tie-breaks below are descending in the same way.
                int c = Double.compare(fy.score(), fx.score());
                if (c != 0) return c;
                c = Integer.compare(fy.primary(), fx.primary());
                if (c != 0) return c;
                return Integer.compare(y.count(), x.count());
            });
            out = kept;
        }
        if (!statFilters.isEmpty()) {
            int need = statFilters.size();
            List<RuneScan.Agg> kept = new ArrayList<>();
            // AND filter: a rune stays only if every pinned label matched. For example, with 2
            // pins a rune carrying just one of them scores 1 and is dropped.
            for (RuneScan.Agg a : out) if (statMatch(a.rune()) == need) kept.add(a);
            out = kept;
        }
        return out;
    }

    /** How many distinct pinned stats this rune carries (labels compare
     *  case-insensitively). */
    private int statMatch(RuneEntry r) {
        if (statFilters.isEmpty()) return 0;
        int n = 0;
        for (String f : statFilters)
            for (RuneEntry.Stat s : r.stats())
                if (s.label().equalsIgnoreCase(f)) { n++; break; }
        return n;
    }

    // --- Smart Storage mode helpers ---
    private boolean fitMode() { return !fitTarget.method_7960() && fitTheme != null; }
    private RuneFit.Fit fitOf(RuneEntry r) {
        // Fits are cached by rune key and are only valid for the current fitTheme. Anything that
        // changes the theme or the snapshot must clear this map.
        return fits.computeIfAbsent(r.key(), k -> RuneFit.score(fitTheme, r));
    }
    /** Whether the rune's rank fits the target gear's tier. */
    private boolean compatible(RuneEntry r) { return RuneFit.rankFits(r.rank(), fitGearTier); }

    /** Click the Item slot: set the target to your MAIN-HAND stack, or - if
     *  something's already targeted or your hand is empty - clear back to
     *  browse mode. Snapshot, not a live pin: swapping gear doesn't re-rank
     *  on you mid-click. */
    private void toggleFitTarget() {
        class_310 mc = class_310.method_1551();
        class_1799 held = mc.field_1724 == null ? class_1799.field_8037 : mc.field_1724.method_6047();
        // When a target is already set, any click clears it, even if the hand now holds a
        // different item. Retargeting takes a second click. With no player, held is empty and the
        // click also clears.
        if (fitMode() || held.method_7960()) {
            fitTarget = class_1799.field_8037; fitTheme = null; fitName = ""; fitGearTier = 0;
        } else {
            fitTarget = held.method_7972();
            fitTheme = RuneFit.themeFor(fitTarget);
            fitName = RuneFit.nameOf(fitTarget);
            fitGearTier = RuneFit.tierOf(fitTarget);
        }
        fits.clear();
        cardScroll = 0;
        // With no selection, the next renderCards picks the top card of the new ranking.
        selRuneKey = null;
    }
    private String themeLabel() {
        if (fitTheme == null) return "";
        if (!fitTheme.isProfession()) return "Combat gear";
        String p = fitTheme.profession();
        // Expects a non-empty profession name. Example: "MINING" → "Mining gear".
        return p.charAt(0) + p.substring(1).toLowerCase(java.util.Locale.ROOT) + " gear";
    }

    /** The backdrop is drawn first by render below, so the base render draws none over the content. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {}

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        super.method_25420(g, mx, my, delta);
        g.method_25294(0, 0, this.field_22789, this.field_22790, VEIL);
        // Hit rects are rebuilt on every frame. Clicks are tested against the rects of the last
        // drawn frame.
        railRects.clear(); cardRects.clear(); cardKeys.clear();
        hoverStack = class_1799.field_8037;

        // --- header: title + count/source, then the action row ---
        g.method_51433(this.field_22793, "§6§lRune Library", 12, 12, GOLD, false);
        List<RuneScan.Agg> cards = cards();
        // Both totals count copies. The shown total follows every active filter.
        int shownN = cards.stream().mapToInt(RuneScan.Agg::count).sum(), allN = all.stream().mapToInt(RuneScan.Agg::count).sum();
        String sub = fitMode()
                ? "§eBest runes for §f" + trim(fitName, 160) + " §8· " + themeLabel()
                        + (fitGearTier > 0 ? " §8· Tier " + fitGearTier : "")
                        + (fitHidden > 0 ? " §8· §7" + fitHidden + " too-high-tier hidden" : "")
                : "§7" + shownN + " / " + allN + " runes" + (source.isEmpty() ? "" : "  ·  " + source);
        g.method_51433(this.field_22793, sub, 12 + this.field_22793.method_1727("Rune Library ") + 8, 13, 0xFF8B93A0, false);
        g.method_25294(10, 28, this.field_22789 - 10, 29, 0x33FFAA00);

        // Action row, right-aligned, left of the fixed search box. Each button
        // only shows when its callback is set.
        refreshRect = null; publishRect = null;
        // 10px margin + 240px search box + 6px gap. This must match the search box geometry in
        // method_25426.
        int btnRight = this.field_22789 - 10 - 240 - 6;
        if (onRefresh != null) {
            // Away from the altar the button gets an orange border and a
            // warning line shows below the header.
            double dist = onPublish != null ? AltarFeature.altarDistance() : -1;
            // A negative distance never warns. Without a publish callback dist is -1, so the
            // warning only appears when both Refresh and Publish are wired.
            boolean offAltar = dist >= 0 && dist > ON_ALTAR_DIST;
            int bw = 62, bh = 16, bx = btnRight - bw, by = 9;
            boolean hov = mx >= bx && mx < bx + bw && my >= by && my < by + bh;
            g.method_25294(bx, by, bx + bw, by + bh, hov ? PANEL_SEL : PANEL);
            drawBorder(g, bx, by, bx + bw, by + bh, offAltar ? 0xFFE8B84D : hov ? GOLD : BORDER);
            g.method_25300(this.field_22793, offAltar ? "§6Refresh" : "§eRefresh", bx + bw / 2, by + 4, 0xFFFFFFFF);
            refreshRect = new int[]{bx, by, bx + bw, by + bh};
            btnRight = bx - 6;
            // Drawn at y 31, between the header rule at 28 and the columns at 38.
            if (offAltar)
                g.method_25300(this.field_22793, "§6Stand on the altar to scan the whole room §8(you're "
                        + (int) Math.round(dist) + " away)", this.field_22789 / 2, 31, 0xFFFFFFFF);
        }
        if (onPublish != null) {
            int bw = 58, bh = 16, bx = btnRight - bw, by = 9;
            boolean hov = mx >= bx && mx < bx + bw && my >= by && my < by + bh;
            g.method_25294(bx, by, bx + bw, by + bh, hov ? PANEL_SEL : PANEL);
            drawBorder(g, bx, by, bx + bw, by + bh, hov ? GOLD : BORDER);
            g.method_25300(this.field_22793, "§aPublish", bx + bw / 2, by + 4, 0xFFFFFFFF);
            publishRect = new int[]{bx, by, bx + bw, by + bh};
            btnRight = bx - 6;
        }
        depositRect = null;
        if (onDeposit != null) {
            int bw = 62, bh = 16, bx = btnRight - bw, by = 9;
            boolean hov = mx >= bx && mx < bx + bw && my >= by && my < by + bh;
            g.method_25294(bx, by, bx + bw, by + bh, hov ? PANEL_SEL : PANEL);
            drawBorder(g, bx, by, bx + bw, by + bh, hov ? GOLD : BORDER);
            g.method_25300(this.field_22793, "§bDeposit", bx + bw / 2, by + 4, 0xFFFFFFFF);
            depositRect = new int[]{bx, by, bx + bw, by + bh};
            btnRight = bx - 6;
        }
        // Multi-select: withdraw-all + clear, only while something is checked.
        // Clear just un-checks in place so you can re-tick.
        bulkWithdrawRect = null; clearSelRect = null;
        if (multiSelect && !checked.isEmpty() && onWithdrawMany != null) {
            String wl = "§aWithdraw " + checked.size();
            int bw = this.field_22793.method_1727("Withdraw " + checked.size()) + 14, bh = 16, bx = btnRight - bw, by = 9;
            boolean hov = mx >= bx && mx < bx + bw && my >= by && my < by + bh;
            g.method_25294(bx, by, bx + bw, by + bh, hov ? PANEL_SEL : PANEL);
            drawBorder(g, bx, by, bx + bw, by + bh, hov ? 0xFF6BE08A : BORDER);
            g.method_25300(this.field_22793, wl, bx + bw / 2, by + 4, 0xFFFFFFFF);
            bulkWithdrawRect = new int[]{bx, by, bx + bw, by + bh};
            btnRight = bx - 6;

            String cl = "§7Clear";
            // Clear sits left of Withdraw. btnRight isn't advanced because nothing follows it.
            int cw = this.field_22793.method_1727("Clear") + 12, cx = btnRight - cw;
            boolean chov = mx >= cx && mx < cx + cw && my >= by && my < by + bh;
            g.method_25294(cx, by, cx + cw, by + bh, chov ? PANEL_SEL : PANEL);
            drawBorder(g, cx, by, cx + cw, by + bh, chov ? GOLD : BORDER);
            g.method_25300(this.field_22793, cl, cx + cw / 2, by + 4, 0xFFFFFFFF);
            clearSelRect = new int[]{cx, by, cx + cw, by + bh};
        }

        // --- columns: kinds rail | cards | detail ---
        int top = 38, bottom = this.field_22790 - 22;
        int pad = 10;
        railW = 132; railX = pad; railTop = top; railBottom = bottom;
        // Detail pane is a third of the width, clamped to 180..240. Example: width 900 → 300 →
        // 240; width 480 → 160 → 180.
        int detailW = Math.max(180, Math.min(240, this.field_22789 / 3));
        int detailX = this.field_22789 - pad - detailW;
        // Cards take whatever lies between the rail and the detail pane, leaving a 12px gap before
        // the detail pane.
        cardsX = railX + railW + 10; cardsW = detailX - 12 - cardsX; cardsTop = top; cardsBottom = bottom;

        renderRail(g, mx, my, top, bottom);
        renderCards(g, mx, my, cards, top, bottom);
        renderDetail(g, mx, my, detailX, detailW, top, bottom);

        g.method_25300(this.field_22793, fitMode()
                ? "§7Ranked by fit for your held item · click the Item slot again to clear · Esc closes"
                : "§7Hold gear + click the Item slot for \"best runes for this item\" · search · Esc closes",
                this.field_22789 / 2, this.field_22790 - 11, 0xFF8B909C);
        // Widgets draw after the columns so the search box sits on top. The tooltip comes after
        // everything so nothing covers it.
        super.method_25394(g, mx, my, delta); // widgets (search box) draw above
        // hoverStack was set during this frame's card or Item-slot pass, or reset to empty at the
        // top of the frame.
        if (!hoverStack.method_7960()) g.method_51446(this.field_22793, hoverStack, mx, my);
    }

    private void renderRail(class_332 g, int mx, int my, int top, int bottom) {
        // Two tab buttons at the rail head switch the list below between
        // display kinds and stat families.
        int tabH = 15, halfW = railW / 2;
        kindsTabRect = new int[]{railX, top, railX + halfW, top + tabH};
        statsTabRect = new int[]{railX + halfW, top, railX + railW, top + tabH};
        drawTab(g, kindsTabRect, "Kinds", railMode == RailMode.KINDS, mx, my);
        drawTab(g, statsTabRect, "Stats", railMode == RailMode.STATS, mx, my);

        int listTop = top + tabH + 3;
        // Clear-pins row above the list, only in Stats mode with pins set.
        clearPinsRect = null;
        if (railMode == RailMode.STATS && !statFilters.isEmpty()) {
            clearPinsRect = new int[]{railX, listTop, railX + railW, listTop + 12};
            g.method_25294(railX, listTop, railX + railW, listTop + 12,
                    in(clearPinsRect, mx, my) ? HOVER : PANEL);
            g.method_51433(this.field_22793, "§cClear pins §8(" + statFilters.size() + ")", railX + 8, listTop + 2, 0xFFFFFFFF, false);
            listTop += 14;
        }
        railListTop = listTop;

        boolean kindsMode = railMode == RailMode.KINDS;
        int n = kindsMode ? kinds.size() : statRows.size();
        int step = RAIL_STEP;
        // Example: 10 rows × 22 = 220px of content in a 180px list gives a max scroll of 40. A
        // list that fits gives 0.
        railMaxScroll = Math.max(0, n * step - (bottom - listTop));
        railScroll = Math.max(0, Math.min(railScroll, railMaxScroll));

        g.method_44379(railX, listTop, railX + railW, bottom); // scissor the list
        int ry = listTop - railScroll;
        for (int i = 0; i < n; i++) {
            String label; int count; boolean active;
            if (kindsMode) { Kind k = kinds.get(i); label = k.label(); count = k.count(); active = i == selKindIdx; }
            else { StatRow s = statRows.get(i); label = s.label(); count = s.count(); active = isPinned(label); }
            // Only rows that overlap the list are drawn. Hover is limited to the visible part of a
            // half-clipped row.
            if (ry + 20 > listTop && ry < bottom) {
                boolean hov = mx >= railX && mx < railX + railW && my >= Math.max(ry, listTop) && my < Math.min(ry + 20, bottom);
                g.method_25294(railX, ry, railX + railW, ry + 20, active ? PANEL_SEL : hov ? HOVER : PANEL);
                if (active) g.method_25294(railX, ry, railX + 3, ry + 20, GOLD); // left-edge select bar
                else g.method_25294(railX, ry, railX + 3, ry + 20, BORDER);
                g.method_51433(this.field_22793, (active ? "§f" : "§7") + trim(label, railW - 36), railX + 8, ry + 2, 0xFFFFFFFF, false);
                g.method_51433(this.field_22793, "§8" + count + (kindsMode || !active ? "" : " §6pinned"), railX + 8, ry + 11, 0xFF6A6A78, false);
            }
            // A rect is recorded for every row, drawn or not, so index i here is also index i into
            // kinds or statRows when a click is matched.
            railRects.add(new int[]{railX, ry, railX + railW, ry + 20});
            ry += step;
        }
        g.method_44380();
        scrollThumb(g, railX + railW - 2, listTop, bottom, railScroll, railMaxScroll, 0xFF5A5A6A);
    }

    private void drawTab(class_332 g, int[] r, String label, boolean active, int mx, int my) {
        boolean hov = in(r, mx, my);
        g.method_25294(r[0], r[1], r[2], r[3], active ? PANEL_SEL : hov ? HOVER : PANEL);
        g.method_25294(r[0], r[3] - 1, r[2], r[3], active ? GOLD : BORDER); // underline bar
        g.method_25300(this.field_22793, (active ? "§f" : "§7") + label, (r[0] + r[2]) / 2, r[1] + 3, 0xFFFFFFFF);
    }

    private void renderCards(class_332 g, int mx, int my, List<RuneScan.Agg> cards, int top, int bottom) {
        // Keep the selected key valid as the filter changes.
        if (selRuneKey == null || cards.stream().noneMatch(a -> a.rune().key().equals(selRuneKey)))
            selRuneKey = cards.isEmpty() ? null : cards.get(0).rune().key();

        int step = CARD_STEP, cb = multiSelect ? 14 : 0; // checkbox gutter only in select mode
        // Example: 12 cards × 36 = 432px in a 300px column gives 132. The last card's 4px gap is
        // included.
        cardMaxScroll = Math.max(0, cards.size() * step - (bottom - top));
        cardScroll = Math.max(0, Math.min(cardScroll, cardMaxScroll));

        g.method_44379(cardsX, top, cardsX + cardsW, bottom);
        if (cards.isEmpty()) {
            String msg = all.isEmpty() ? "§8No runes here."
                    : (fitMode() && fitHidden > 0 ? "§8None of your runes fit Tier " + fitGearTier + " gear."
                    : "§8No runes match.");
            g.method_25300(this.field_22793, msg, cardsX + cardsW / 2, top + 24, 0xFFFFFFFF);
        }
        int cy = top - cardScroll;
        for (RuneScan.Agg a : cards) {
            RuneEntry r = a.rune();
            // Cards outside the column are skipped for drawing but still recorded below.
            if (cy + CARD_H > top && cy < bottom) {
                boolean sel = r.key().equals(selRuneKey);
                boolean hov = mx >= cardsX && mx < cardsX + cardsW && my >= Math.max(cy, top) && my < Math.min(cy + CARD_H, bottom);
                int accent = rarityColor(r.rarity());
                boolean checkedCard = multiSelect && checked.contains(r.key());
                g.method_25294(cardsX, cy, cardsX + cardsW, cy + CARD_H, checkedCard ? 0xFF1E3326 : sel ? PANEL_SEL : hov ? HOVER : PANEL);
                drawBorder(g, cardsX, cy, cardsX + cardsW, cy + CARD_H, sel ? GOLD : checkedCard ? 0xFF5FBF6A : accent); // sel / checked / rarity frame
                if (multiSelect) { // checkbox gutter: left-click toggles it
                    int boxX = cardsX + 3, boxY = cy + CARD_H / 2 - 4, boxS = 8;
                    g.method_25294(boxX, boxY, boxX + boxS, boxY + boxS, checkedCard ? 0xFF2E7D3A : 0xFF1A1F2A);
                    drawBorder(g, boxX, boxY, boxX + boxS, boxY + boxS, checkedCard ? 0xFF6BE08A : BORDER);
                    if (checkedCard) g.method_51433(this.field_22793, "§a✔", boxX, boxY - 1, 0xFFFFFFFF, false);
                }
                if (!a.icon().method_7960()) icon(g, a.icon(), cardsX + cb + 19, cy + CARD_H / 2, 1.3f);
                int nameRight = cardsX + cardsW - 8;
                // Smart Storage badge: fit dots when compatible, "needs T<n>"
                // when the rune's rank is above the gear's tier.
                boolean incompat = fitMode() && !compatible(r);
                if (fitMode()) {
                    // An incompatible rune shows the rank it needs instead of fit dots.
                    String badge = incompat ? "§cneeds T" + r.rank() : fitBadge(fitOf(r));
                    int bw = this.field_22793.method_1727(badge);
                    g.method_51433(this.field_22793, badge, cardsX + cardsW - 8 - bw, cy + 6, 0xFFFFFFFF, false);
                    nameRight -= bw + 6;
                } else if (shop != null && shop.reservedByYou.contains(r.key())) {
                    // Shop mode: mark runes you have reserved right in the list.
                    String badge = "§eheld";
                    int bw = this.field_22793.method_1727(badge);
                    g.method_51433(this.field_22793, badge, cardsX + cardsW - 8 - bw, cy + 6, 0xFFFFFFFF, false);
                    nameRight -= bw + 6;
                }
                g.method_51433(this.field_22793, trim(colorName(r) + (a.count() > 1 ? " §8x" + a.count() : ""), nameRight - (cardsX + cb + 36)), cardsX + cb + 36, cy + 6, incompat ? 0xFF6A6A78 : accent, false);
                g.method_51433(this.field_22793, "§7" + trim(statSummary(r), cardsW - cb - 44), cardsX + cb + 36, cy + 18, 0xFF8B93A0, false);
                if (hov) hoverStack = a.icon(); // tooltip drawn after the widgets
            }
            // As on the rail, every card records a rect and key, including cards off screen, so
            // cardRects and cardKeys stay index-aligned with the cards list.
            cardRects.add(new int[]{cardsX, cy, cardsX + cardsW, cy + CARD_H});
            cardKeys.add(r.key());
            cy += step;
        }
        g.method_44380();
        scrollThumb(g, cardsX + cardsW - 2, top, bottom, cardScroll, cardMaxScroll, 0xFF44506A);
    }

    private void renderDetail(class_332 g, int mx, int my, int dxp, int dw, int top, int bottom) {
        g.method_25294(dxp, top, dxp + dw, bottom, DETAIL_BG);
        drawBorder(g, dxp, top, dxp + dw, bottom, BORDER);
        detailStatRects.clear(); detailStatLabels.clear();
        RuneEntry r = selectedRune();
        int dx = dxp + 12, w = dw - 24, dy = top + 12;
        if (r == null) {
            g.method_25300(this.field_22793, "§8Select a rune", dxp + dw / 2, top + 30, 0xFFFFFFFF);
        } else {
            class_1799 ic = selectedIcon();
            if (ic != null && !ic.method_7960()) icon(g, ic, dxp + dw / 2, dy + 14, 2.0f);
            dy += 32;
            g.method_25300(this.field_22793, colorName(r), dxp + dw / 2, dy, rarityColor(r.rarity())); dy += 11;
            // Rank 0 is treated as having no rank and omits the suffix.
            g.method_25300(this.field_22793, "§8" + r.rarity() + (r.rank() > 0 ? " · Rank " + r.rank() : ""), dxp + dw / 2, dy, 0xFF6A6A78); dy += 13;
            if (fitMode()) { // this rune's read on the held item
                if (!compatible(r))
                    g.method_25300(this.field_22793, "§cNeeds Tier " + r.rank() + " gear (this is Tier " + fitGearTier + ")", dxp + dw / 2, dy, 0xFFFFFFFF);
                else g.method_25300(this.field_22793, fitSummary(fitOf(r)), dxp + dw / 2, dy, 0xFFFFFFFF);
                dy += 13;
            }
            dy += 3;
            // Each stat is a pin-toggle (same action as the rail's Stats
            // mode): click it here to narrow the card list.
            for (RuneEntry.Stat s : r.stats()) {
                boolean pinned = isPinned(s.label());
                // The hit row is one font height plus 1px above and below, matching the 2px line
                // step.
                int[] rect = {dxp + 6, dy - 1, dxp + dw - 6, dy + this.field_22793.field_2000 + 1};
                boolean hov = in(rect, mx, my);
                if (pinned) g.method_25294(rect[0], rect[1], rect[2], rect[3], 0x33FFD76B);
                else if (hov) g.method_25294(rect[0], rect[1], rect[2], rect[3], HOVER);
                // Smart Storage colours each stat by how valuable it is on the
                // held item (StatTiers); pins keep gold so the filter state
                // stays visible.
                int col = pinned ? GOLD : fitMode()
                        ? tierColor(StatTiers.tier(fitTheme, RuneFit.keyFor(s.label()))) : 0xFFB6BDC9;
                // The label is trimmed to leave room for the right-aligned value plus a 6px gap.
                g.method_51433(this.field_22793, trim((pinned ? "§l" : "") + s.label(), w - this.field_22793.method_1727(s.value()) - 6), dx, dy, col, false);
                g.method_51433(this.field_22793, "§f" + s.value(), dx + w - this.field_22793.method_1727(s.value()), dy, 0xFFFFFFFF, false);
                detailStatRects.add(rect); detailStatLabels.add(s.label());
                dy += this.field_22793.field_2000 + 2;
            }
            if (!r.stats().isEmpty())
                g.method_51433(this.field_22793, "§8click a stat to pin it as a filter", dx, dy + 1, 0xFF6A6A78, false);
        }
        // Shop mode: the bottom block is a single reserve/release/manage
        // action instead of the Storage block and the Bundle/Item/Rune row.
        if (shop != null) { renderShopAction(g, mx, my, dxp, dw, w, dx, bottom, r); return; }
        // --- bottom block: storage note, actions and the Bundle/Item/Rune slots ---
        int sy = bottom - 56;
        g.method_25294(dxp + 8, sy - 8, dxp + dw - 8, sy - 7, BORDER);
        g.method_51433(this.field_22793, "§7Storage", dx, sy - 4, 0xFF8B93A0, false);
        String storageNote = multiSelect
                ? (checked.isEmpty() ? "§8tick cards to grab several" : "§a" + checked.size() + " checked")
                : (fitMode() ? "§a● fitting" : "§8click Item: best fit");
        g.method_51433(this.field_22793, storageNote, dx + this.field_22793.method_1727("Storage  "), sy - 4, 0xFF8B93A0, false);
        // Locate / Withdraw, right-aligned on the Storage row. Drawn only when
        // wired and a rune is selected.
        locateBtnRect = null; withdrawBtnRect = null;
        int bRight = dxp + dw - 12;
        if (onLocate != null && r != null) {
            String lbl = "§bLocate";
            int lw = this.field_22793.method_1727(lbl) + 10, lx = bRight - lw, ly = sy - 8;
            boolean hov = mx >= lx && mx < lx + lw && my >= ly && my < ly + 12;
            g.method_25294(lx, ly, lx + lw, ly + 12, hov ? PANEL_SEL : 0xFF1E2636);
            drawBorder(g, lx, ly, lx + lw, ly + 12, hov ? GOLD : BORDER);
            g.method_51433(this.field_22793, lbl, lx + 5, ly + 2, 0xFFFFFFFF, false);
            locateBtnRect = new int[]{lx, ly, lx + lw, ly + 12};
            bRight = lx - 6;
        }
        if (onWithdraw != null && r != null) {
            String lbl = "§aWithdraw";
            int lw = this.field_22793.method_1727(lbl) + 10, lx = bRight - lw, ly = sy - 8;
            boolean hov = mx >= lx && mx < lx + lw && my >= ly && my < ly + 12;
            g.method_25294(lx, ly, lx + lw, ly + 12, hov ? PANEL_SEL : 0xFF1E2636);
            drawBorder(g, lx, ly, lx + lw, ly + 12, hov ? GOLD : BORDER);
            g.method_51433(this.field_22793, lbl, lx + 5, ly + 2, 0xFFFFFFFF, false);
            withdrawBtnRect = new int[]{lx, ly, lx + lw, ly + 12};
        }

        // Three equal cells: Bundle and Rune are placeholders ("soon"); the
        // Item cell toggles Smart Storage for the held item.
        int slotW = (w - 12) / 3;
        itemSlotRect = null;
        String[] labels = {"Bundle", "Item", "Rune"};
        for (int i = 0; i < 3; i++) {
            int bx = dx + i * (slotW + 6), slotY = sy + 8;
            boolean isItem = i == 1, active = isItem && fitMode();
            g.method_25294(bx, slotY, bx + slotW, slotY + 26, isItem ? 0xFF1E2636 : 0xFF1A1F2A);
            drawBorder(g, bx, slotY, bx + slotW, slotY + 26, active ? GOLD : isItem ? 0xFF44506A : BORDER);
            if (isItem) {
                itemSlotRect = new int[]{bx, slotY, bx + slotW, slotY + 26};
                // While fitting, the slot shows the stored target rather than the current hand.
                class_1799 show = fitMode() ? fitTarget : heldPreview();
                if (show != null && !show.method_7960()) {
                    icon(g, show, bx + slotW / 2, slotY + 13, 1.2f);
                    boolean hovSlot = mx >= bx && mx < bx + slotW && my >= slotY && my < slotY + 26;
                    if (hovSlot) hoverStack = show;
                } else {
                    g.method_25300(this.field_22793, "§8Item", bx + slotW / 2, slotY + 9, 0xFF6A6A78);
                }
                g.method_25300(this.field_22793, active ? "§aItem" : "§7Item", bx + slotW / 2, slotY + 30, 0xFFFFFFFF);
            } else {
                g.method_25300(this.field_22793, "§8" + labels[i], bx + slotW / 2, slotY + 9, 0xFF6A6A78);
                g.method_25300(this.field_22793, "§8soon", bx + slotW / 2, slotY + 30, 0xFF6A6A78);
            }
        }
    }

    /** Shop-mode bottom block: one action that replaces the Storage block -
     *  reserve/release for a customer, a manage hint for the owner. */
    private void renderShopAction(class_332 g, int mx, int my, int dxp, int dw, int w, int dx, int bottom, RuneEntry r) {
        reserveBtnRect = null;
        int by = bottom - 30, bx = dxp + 12, bw = w, bh = 20;
        g.method_25294(dxp + 8, by - 8, dxp + dw - 8, by - 7, BORDER);
        if (r == null) {
            g.method_25300(this.field_22793, "§8Select a rune", dxp + dw / 2, by + 6, 0xFFFFFFFF);
            return;
        }
        if (shop.isOwner) {
            g.method_25300(this.field_22793, "§8Your shop - manage in §7/bgplus shop orders", dxp + dw / 2, by + 6, 0xFFFFFFFF);
            return;
        }
        boolean mine = shop.reservedByYou.contains(r.key());
        boolean hov = mx >= bx && mx < bx + bw && my >= by && my < by + bh;
        g.method_25294(bx, by, bx + bw, by + bh, hov ? PANEL_SEL : PANEL);
        drawBorder(g, bx, by, bx + bw, by + bh, mine ? 0xFFE8B84D : 0xFF6BE08A);
        g.method_25300(this.field_22793, mine ? "§eRelease reservation" : "§aReserve this rune", bx + bw / 2, by + 6, 0xFFFFFFFF);
        reserveBtnRect = new int[]{bx, by, bx + bw, by + bh};
    }

    private static class_1799 heldPreview() {
        class_310 mc = class_310.method_1551();
        return mc.field_1724 == null ? class_1799.field_8037 : mc.field_1724.method_6047();
    }

    /** Compact fit read for a card: primary = green, secondary = yellow,
     *  both as • marks (the detail pane spells it out in words). */
    private static String fitBadge(RuneFit.Fit f) {
        if (f.primary() == 0 && f.secondary() == 0) return "§8·";
        // Each colour is capped at 6 dots so the badge stays narrow. A fit with 0 primary and 0
        // secondary shows a single grey dot.
        String p = f.primary() > 0 ? "§a" + "•".repeat(Math.min(f.primary(), 6)) : "";
        String s = f.secondary() > 0 ? "§e" + "•".repeat(Math.min(f.secondary(), 6)) : "";
        return p + s;
    }

    private static String fitSummary(RuneFit.Fit f) {
        if (f.primary() == 0 && f.secondary() == 0) return "§8off-theme for this item";
        StringBuilder b = new StringBuilder();
        if (f.primary() > 0) b.append("§a").append(f.primary()).append(" primary");
        if (f.secondary() > 0) {
            if (b.length() > 0) b.append(" §8· ");
            b.append("§e").append(f.secondary()).append(" secondary");
        }
        return b.toString();
    }

    /** StatTiers tier -> stat colour: 1 = green, 2 = gold, else muted. */
    private static int tierColor(int tier) {
        return switch (tier) {
            case 1 -> 0xFF6BE08A;
            case 2 -> GOLD;
            default -> 0xFF6A6A78;
        };
    }

    // --- selected-rune lookups (detail pane works off the card model) ---
    private RuneEntry selectedRune() {
        if (selRuneKey == null) return null;
        // Looks the key up in the whole snapshot, not the filtered cards. A rune hidden by filters
        // can still fill the pane until renderCards reselects.
        for (RuneScan.Agg a : all) if (a.rune().key().equals(selRuneKey)) return a.rune();
        return null;
    }
    private class_1799 selectedIcon() {
        if (selRuneKey == null) return class_1799.field_8037;
        for (RuneScan.Agg a : all) if (a.rune().key().equals(selRuneKey)) return a.icon();
        return class_1799.field_8037;
    }

    /** The rune's display name. */
    private static String colorName(RuneEntry r) { return r.display(); }

    private static String statSummary(RuneEntry r) {
        StringBuilder st = new StringBuilder();
        for (RuneEntry.Stat s : r.stats()) {
            if (st.length() > 0) st.append(", ");
            st.append(s.label()).append(' ').append(s.value());
        }
        return st.toString();
    }

    private static int rarityColor(String rarity) { return VaultStyle.rarityColor(rarity); }

    private void icon(class_332 g, class_1799 st, int cx, int cy, float scale) {
        // Push, move to the centre, scale, then draw the 16px item at -8,-8 so it stays centred at
        // any scale. Pop restores the matrix for later drawing.
        g.method_51448().method_22903();
        g.method_51448().method_46416(cx, cy, 0f);
        g.method_51448().method_22905(scale, scale, 1f);
        g.method_51427(st, -8, -8);
        g.method_51448().method_22909();
    }

    private static void drawBorder(class_332 g, int x0, int y0, int x1, int y1, int col) {
        // Four 1px edges drawn inside the rect: top, bottom, left, right.
        g.method_25294(x0, y0, x1, y0 + 1, col); g.method_25294(x0, y1 - 1, x1, y1, col);
        g.method_25294(x0, y0, x0 + 1, y1, col); g.method_25294(x1 - 1, y0, x1, y1, col);
    }

    /** Thin scroll thumb at x, drawn by VaultStyle. */
    private void scrollThumb(class_332 g, int x, int top, int bottom, int scroll, int maxScroll, int col) {
        VaultStyle.scrollbar(g, x, top, bottom, scroll, maxScroll, col);
    }

    private String trim(String s, int maxPx) {
        if (s == null) return "";
        if (this.field_22793.method_1727(s) <= maxPx) return s;
        while (s.length() > 1 && this.field_22793.method_1727(s + "…") > maxPx) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Widgets such as the search box get the click first. Everything below only runs when none
        // of them handled it.
        if (super.method_25402(mx, my, button)) return true;
        if (searchBox != null) searchBox.method_25365(false); // clicks outside the box drop its focus
        if (button == 0) {
            if (in(refreshRect, mx, my) && onRefresh != null) { onRefresh.run(); return true; }
            if (in(publishRect, mx, my) && onPublish != null) { onPublish.run(); return true; }
            if (in(depositRect, mx, my) && onDeposit != null) { onDeposit.run(); return true; }
            // The callback receives a copy, so later toggles don't change the list it was given.
            if (in(bulkWithdrawRect, mx, my) && onWithdrawMany != null && !checked.isEmpty()) {
                onWithdrawMany.accept(new java.util.ArrayList<>(checked)); return true;
            }
            if (in(clearSelRect, mx, my)) { checked.clear(); saveSelection(); return true; }
            if (in(reserveBtnRect, mx, my) && shop != null) {
                RuneEntry r = selectedRune();
                if (r != null) {
                    if (shop.reservedByYou.contains(r.key())) { if (shop.onRelease != null) shop.onRelease.accept(r.key()); }
                    else if (shop.onReserve != null) shop.onReserve.accept(r.key());
                }
                // The click is consumed even with no rune selected or no callback set, so it
                // doesn't fall through to the cards underneath.
                return true;
            }
            if (in(locateBtnRect, mx, my) && onLocate != null) {
                RuneEntry r = selectedRune();
                if (r != null) onLocate.accept(r.key());
                return true;
            }
            if (in(withdrawBtnRect, mx, my) && onWithdraw != null) {
                RuneEntry r = selectedRune();
                if (r != null) onWithdraw.accept(r.key());
                return true;
            }
            if (in(itemSlotRect, mx, my)) { toggleFitTarget(); return true; }
            if (in(kindsTabRect, mx, my)) { railMode = RailMode.KINDS; railScroll = 0; return true; }
            if (in(statsTabRect, mx, my)) { railMode = RailMode.STATS; railScroll = 0; return true; }
            if (in(clearPinsRect, mx, my)) { statFilters.clear(); cardScroll = 0; saveSelection(); return true; }
            // Pane stat rows are tested before the rail and cards; this order only matters if
            // rects overlap.
            for (int i = 0; i < detailStatRects.size(); i++)
                if (in(detailStatRects.get(i), mx, my)) { togglePin(detailStatLabels.get(i)); saveSelection(); return true; }
            for (int i = 0; i < railRects.size(); i++) {
                int[] r = railRects.get(i);
                // Rects of rows scrolled out of view still exist and lie outside the list area, so
                // the click must also fall inside the visible list band. This stops a hidden row
                // under the tabs or the Clear-pins row from taking the click.
                if (in(r, mx, my) && my >= railListTop && my < railBottom) {
                    // A new kind clears the selection and scroll, so the first card of that kind
                    // is selected.
                    if (railMode == RailMode.KINDS) { selKindIdx = i; selRuneKey = null; cardScroll = 0; }
                    else if (i < statRows.size()) { togglePin(statRows.get(i).label()); saveSelection(); }
                    return true;
                }
            }
            for (int i = 0; i < cardRects.size(); i++) {
                int[] r = cardRects.get(i);
                if (in(r, mx, my) && my >= cardsTop && my < cardsBottom) {
                    // select mode: a click on the checkbox gutter (or a
                    // shift-click) toggles the check; other clicks select.
                    if (multiSelect && (mx < r[0] + 14 || method_25442())) toggleChecked(cardKeys.get(i));
                    else selRuneKey = cardKeys.get(i); // detail pane follows
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // Wheel scrolls whichever column the pointer is over.
        if (railMaxScroll > 0 && mx >= railX && mx < railX + railW && my >= railTop && my < railBottom) {
            // One wheel unit moves one row. Positive dy scrolls up. A fractional dy is truncated,
            // so 0.5 moves 11px.
            railScroll = Math.max(0, Math.min(railMaxScroll, railScroll - (int) (dy * RAIL_STEP)));
            return true;
        }
        if (cardMaxScroll > 0 && mx >= cardsX && mx < cardsX + cardsW && my >= cardsTop && my < cardsBottom) {
            // One wheel unit moves one card step (36px).
            cardScroll = Math.max(0, Math.min(cardMaxScroll, cardScroll - (int) (dy * CARD_STEP)));
            return true;
        }
        return super.method_25401(mx, my, dx, dy);
    }

    /**
     * Half-open bounds. A null rect never hits, which is how hidden buttons, whose rects are reset
     * to null before each draw, ignore clicks.
     */
    private static boolean in(int[] r, double mx, double my) {
        return r != null && mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3];
    }

    @Override
    public void method_25419() {
        // Saved on every close path so the checks and pins survive reopening.
        saveSelection(); // persist the selection on close
        if (parent != null) class_310.method_1551().method_1507(parent);
        else super.method_25419();
    }

    @Override
    public boolean method_25421() { return false; }
}
