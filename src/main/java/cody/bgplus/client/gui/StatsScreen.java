/*
 * Draws a client-side stats window: a navigation sidebar on the left and a content pane on the
 * right, with pages for loot, XP, a level calculator, fishing, supply drops, dungeon runs and
 * community data. Each init pass works out the layout in logical pixels (screen size divided by
 * the configured scale), rebuilds the widgets and dropdowns for the active tab, and refreshes that
 * tab's cached lists from the trackers. Render then draws everything inside one scaled pose from
 * those caches. Clicks, drags, releases and wheel input are divided by the same scale, so hit
 * tests run in layout space. Choosing a tab, a dropdown option or a sidebar row changes state
 * fields and re-runs init, which is how every filter takes effect. Community data, player stats
 * and bulletins are fetched asynchronously into static caches that all instances share.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.community.PresenceClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.dungeon.DungeonRun;
import cody.bgplus.client.dungeon.DungeonRunTracker;
import cody.bgplus.client.stats.FishingTracker;
import cody.bgplus.client.stats.LootRecord;
import cody.bgplus.client.stats.LootStatsTracker;
import cody.bgplus.client.stats.SupplyDropTracker;
import cody.bgplus.client.stats.TrackedDimension;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_6379;

/**
 * Per-instance fields hold the active tab, each tab's filters, scroll rows and cached query
 * results. The community, player-stats and bulletin caches are static, so they outlive a closed
 * screen and are reused when the next one opens.
 */
@Environment(EnvType.CLIENT)
public class StatsScreen extends class_437 {

    // ── Window layout: sidebar + content pane inside a reasonably-sized window ────
    // Measured in logical (scaled) pixels so the panel is comfortably configurable.
    private static final int MAX_W        = 760;  // window max width
    /**
     * Sidebar width plus GAP fixes where the content pane starts. On a window wide enough to reach
     * MAX_W, this leaves a content pane of about 760 - 150 - 12 = 598 logical pixels.
     */
    private static final int SIDEBAR_W    = 150;  // nav-tree width
    private static final int GAP          = 12;   // sidebar ↔ content gap
    private static final int SPAD         = 8;    // inner padding of each pane
    private static final int INDENT       = 11;   // sub-item indent per depth
    private static final int ROW_H        = 14;   // sidebar row height
    /**
     * Every table gets its visible row count by dividing its list height by this value. A row's
     * stripe and hover band covers LIST_ROW_H - 1 pixels, so neighbouring rows keep a one-pixel
     * gap.
     */
    private static final int LIST_ROW_H   = 11;   // table/list row height
    private static final int PAD          = 4;    // internal padding

    // Layout — logical pixel coordinates (same space as the scaled content)
    private int marginX, top, bottom;         // screen-wide margins
    private int sideX, sideW;                 // sidebar pane
    private int panelX, panelY, panelW, panelH; // content pane
    /**
     * Filled by init. contentY sits below the pane title line and is where each tab's control row
     * starts; contentH ends SPAD above the pane bottom.
     */
    private int contentX, contentY, contentW, contentH; // inside content pane

    /**
     * Ratio from screen pixels to layout pixels. Init sets it; render scales the pose by it and
     * every mouse handler divides by it, so all of them must see the same value.
     */
    private float scale = 1f;
    private int logicalW, logicalH;
    /**
     * Filled through the widget-add override and cleared on each init. Render draws these itself
     * inside the scaled pose, passing logical mouse coordinates.
     */
    private final List<class_4068> scaledWidgets = new ArrayList<>();

    @Environment(EnvType.CLIENT)
    private enum Tab { LOOT, XP, LEVEL_CALC, FISHING, SUPPLY, DUNGEON_RUNS, COMMUNITY }

    // ── Current state ─────────────────────────────────────────────────────────
    private Tab              activeTab     = Tab.LOOT;
    /**
     * Its ordinal is the Dim dropdown's selected index, and picking a new dimension also clears
     * selectedStructure.
     */
    private TrackedDimension selectedDim   = TrackedDimension.MYRK;
    private LootStatsTracker.TimeWindow selectedWindow = LootStatsTracker.TimeWindow.THIS_WEEK;
    /**
     * null stands for the "All" option. refreshLootCache resets it to null when the structure no
     * longer appears among the queried records.
     */
    private String           selectedStructure = null;

    // ── Loot tab cache ────────────────────────────────────────────────────────
    private int              lootScrollRow    = 0;
    /**
     * Item rows for the current dimension, window and structure filter. It is rebuilt only by
     * refreshLootCache, which runs on init and when the Myrk cycle rolls over.
     */
    private List<LootStatsTracker.ItemStats> cachedItems = new ArrayList<>();
    private int              cachedChestCount = 0;
    private List<String>     cachedStructures = new ArrayList<>();
    /**
     * Myrk cycle start as of the last loot refresh. renderLootTab compares it with the current
     * start, so a THIS_WEEK view re-queries once per cycle change instead of on every frame.
     */
    private long             cachedMyrkBoundaryMs = 0L;

    // ── XP tab ────────────────────────────────────────────────────────────────
    private int xpScrollRow = 0;

    // ── Level calculator ──────────────────────────────────────────────────────
    private String    calcProfession = null;    // selected profession name (null = none)
    /**
     * Both boxes are recreated on every init. The level box is refilled only from the tracker's
     * level for calcProfession when that level is positive, so typed text does not survive a
     * re-init.
     */
    private class_342 levelEdit, targetEdit;
    private int       calcScrollRow  = 0;

    // ── Fishing tab ───────────────────────────────────────────────────────────
    private FishingTracker.TimeWindow selectedFishingWindow = FishingTracker.TimeWindow.ALL_TIME;
    /**
     * Row index of the first fishing row drawn. The wheel moves it in steps of 3, and
     * renderFishingTab bounds it against the current list size.
     */
    private int fishingScrollRow = 0;
    /**
     * Computed once per init from the chosen window; renderFishingTab only reads it.
     */
    private List<FishingTracker.FishStats> cachedFishStats = new ArrayList<>();

    // ── Supply drop tab filters ───────────────────────────────────────────────
    private enum SupplyMode { LOCATIONS, HISTORY }
    /**
     * Each enum's ordinal doubles as the dropdown index in initSupplyTab, so constant order must
     * match the label lists there; for example, SupplyTimeWindow index 2 pairs with "Last 24h".
     */
    private enum SupplySourceFilter { ALL, CLIENT, COMMUNITY }
    private enum SupplyTimeWindow  { THIS_MYRK, ALL_TIME, LAST_24H }
    private enum SupplyCollectorFilter { ALL, ME, OTHERS }

    /**
     * The mode picks the second dropdown (source filter for LOCATIONS, collector filter for
     * HISTORY), the filter that builds cachedSupplyDrops, and the table layout drawn.
     */
    private SupplyMode            supplyMode       = SupplyMode.LOCATIONS;
    private SupplySourceFilter    supplySourceFilter = SupplySourceFilter.ALL;
    private SupplyTimeWindow      supplyTimeWindow = SupplyTimeWindow.THIS_MYRK;
    private SupplyCollectorFilter supplyCollectorFilter = SupplyCollectorFilter.ALL;
    private int supplyScrollRow = 0;
    /**
     * Filtered and sorted once per init; the supply footer's counts are read from the tracker
     * directly and ignore these filters.
     */
    private List<SupplyDropTracker.SupplyDrop> cachedSupplyDrops = new ArrayList<>();

    // ── Dungeon runs tab ──────────────────────────────────────────────────────
    private String selectedRunDim   = null; // dimension filter for run tracker
    /**
     * Cleared whenever the dungeon changes, because style names are listed per dungeon.
     */
    private String selectedRunStyle = null; // run style filter (null = All)
    private int dungeonRunsScrollRow = 0;
    /**
     * Set only by initDungeonRunsTab; clicks that toggle a run's discard flag do not rebuild it.
     */
    private List<DungeonRun> cachedRuns = new ArrayList<>();

    /**
     * Clickable area of one row's discard or restore glyph, keyed by the run's start time, which
     * is what toggleDiscardByStart receives. runHits is cleared and refilled on every render of
     * the Dungeon Runs tab.
     */
    @Environment(EnvType.CLIENT)
    private record RunHit(int x0, int y0, int x1, int y1, long startMs) {}
    private final List<RunHit> runHits = new ArrayList<>();

    /** When set, the next init opens directly on the Dungeon Runs tab. */
    public static boolean openToDungeonRuns = false;

    // ── Community tab ─────────────────────────────────────────────────────────
    private int               communityScrollRow   = 0;
    /**
     * Chooses which community page initCommunityTab builds and renderCommunityTab draws. It is
     * changed only from the sidebar's child rows.
     */
    private CommunitySubTab   communitySubTab      = CommunitySubTab.LEADERBOARD;
    /**
     * Static, so the last fetch survives closing the screen. initCommunityTab refetches when this
     * or cachedPlayerStats is null, or communityCacheMs is more than COMMUNITY_CACHE_TTL_MS old.
     */
    private static CommunityClient.CommunityData cachedCommunityData = null;
    /**
     * Set by refreshCommunityData and cleared only in the community-data callback. It blocks
     * overlapping fetches; the player-stats callback never touches it.
     */
    private static boolean       communityDataLoading = false;
    /**
     * Stamped by both fetch callbacks, so whichever result lands last restarts the 60-second
     * freshness window.
     */
    private static long          communityCacheMs     = 0L;
    private static final long    COMMUNITY_CACHE_TTL_MS = 60_000L;

    // ── Community tree / leaderboards ─────────────────────────────────────────
    @Environment(EnvType.CLIENT)
    private enum CommunitySubTab { LEADERBOARD, LOOT, BULLETIN, ONLINE }

    /**
     * Each label is shown in the Board dropdown, and the ordinal is that dropdown's index, so
     * reordering the constants changes both.
     */
    @Environment(EnvType.CLIENT)
    private enum LeaderCategory {
        CLASS("Class"), PROFESSION("Prof"), PROFICIENCY("Profic"),
        REPUTATION("Rep"), COINS("Coins"), FISHING("Fish");

        final String label;
        LeaderCategory(String l) { this.label = l; }

        /** Whether this category is ranked by a per-skill level (vs. one raw stat). */
        boolean hasSkills() {
            // Only these three get the second Skill dropdown and the per-skill summing in
            // computeLeaderboard; the other three rank one number per player.
            return this == PROFESSION || this == PROFICIENCY || this == REPUTATION;
        }

        /** The `kind` string carried by community skill entries. */
        String kind() {
            // COINS and FISHING fall to the default and give their lowercase names. Neither is
            // matched against skill kinds, because hasSkills is false for both and FISHING boards
            // are drawn by renderFishLeaderboard instead.
            return switch (this) {
                case CLASS      -> "class";
                case PROFESSION -> "profession";
                case PROFICIENCY -> "proficiency";
                case REPUTATION -> "reputation";
                default         -> name().toLowerCase();
            };
        }
    }
    /**
     * Changing it resets leaderSkillIdx to -1 (Total) and the community scroll row before
     * re-running init.
     */
    private LeaderCategory leaderCategory = LeaderCategory.CLASS;
    /** Index into skillsForCategory(leaderCategory), or -1 for "Total". */
    private int leaderSkillIdx = -1;

    // Cached per-player stats (skills + main stats), drives Leaderboards + skill pickers.
    private static List<CommunityClient.PlayerStats> cachedPlayerStats = null;

    // ── Constructor ───────────────────────────────────────────────────────────
    public StatsScreen() {
        // The title text is built from a literal string.
        super(class_2561.method_43470("Blockgame+ Stats"));
    }

    // ── Track scaled widgets so they can be rendered inside the scaled pose ───
    @Override
    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T widget) {
        // Each widget added through this path is also remembered for the scaled render pass. Init
        // clears the list right before adding the tab's widgets, so entries do not pile up across
        // re-inits.
        scaledWidgets.add(widget);
        return super.method_37063(widget);
    }

    // ── init ──────────────────────────────────────────────────────────────────
    @Override
    protected void method_25426() {
        // Open directly on Dungeon Runs if requested
        if (openToDungeonRuns) { activeTab = Tab.DUNGEON_RUNS; openToDungeonRuns = false; }

        // measure layout in logical (scaled) pixels
        scale    = class_3532.method_15363(ModConfig.get().statsScreenScalePercent / 100f, 0.5f, 2.0f);
        // The configured percent is divided by 100 and passed with bounds 0.5 and 2.0. At 150
        // percent on a 1920x1080 screen the layout space is 1280x720, and every coordinate below
        // lives in that space.
        logicalW = (int)(field_22789  / scale);
        logicalH = (int)(field_22790 / scale);

        // Sidebar + content panes, centered in the logical window
        marginX  = Math.max(16, (logicalW - MAX_W) / 2);
        top      = 36;
        // Leaves a 16-pixel bottom margin, so both panes end at bottom; at logicalH 720 that is y
        // 704.
        bottom   = logicalH - 16;
        sideX    = marginX;
        sideW    = SIDEBAR_W;
        // At logicalW 1280, marginX = max(16, (1280 - 760) / 2) = 260, so panelX = 260 + 150 + 12
        // = 422 and panelW = 1280 - 260 - 422 = 598. At logicalW 600 the floor of 16 applies, and
        // panelW shrinks to 406.
        panelX   = sideX + sideW + GAP;
        panelY   = top;
        panelW   = logicalW - marginX - panelX;
        panelH   = bottom - top;

        // The content area starts below the pane title line.
        contentX = panelX + SPAD;
        contentW = panelW - 2 * SPAD;
        // With top 36 and SPAD 8, the control row starts at y 61, below the title drawn at
        // top+SPAD and the rule drawn at top+SPAD+11.
        contentY = top + SPAD + 9 + SPAD;               // pad + title + pad → control row
        contentH = (bottom - contentY) - SPAD;

        // Reaching the Community tab (from the sidebar or a hotkey) pre-expands the tree.
        if (activeTab == Tab.COMMUNITY && lastInitTab != Tab.COMMUNITY) communityExpanded = true;
        // Recorded after the check, so only a move into Community expands the tree. Re-inits while
        // already on Community leave a tree the user collapsed as it is.
        lastInitTab = activeTab;

        // Lay widgets out in logical coordinates
        method_37067();
        scaledWidgets.clear();
        dropdowns.clear();
        openDropdown = null;

        // The guide button sits 8 pixels plus its own 52-pixel width left of the "Esc to close"
        // hint, which render right-aligns at logicalW - marginX.
        int guideCloseW = field_22793.method_1727("Esc to close");
        method_37063(GuideButton.create(this, "stats-screen",
                logicalW - marginX - guideCloseW - 8 - 52, 12));

        // XP has no widgets, so its page is drawn entirely in renderXpTab; every other case also
        // refreshes that tab's cached data.
        switch (activeTab) {
            case LOOT       -> initLootTab();
            case XP         -> { /* XP tab uses custom table rendering */ }
            case LEVEL_CALC -> initLevelCalcTab();
            case FISHING    -> initFishingTab();
            case SUPPLY     -> initSupplyTab();
            case DUNGEON_RUNS -> initDungeonRunsTab();
            case COMMUNITY  -> initCommunityTab();
        }
    }

    /**
     * A click on the current tab returns early, so scroll positions survive. Otherwise every tab's
     * scroll row is zeroed, not just the new one's, before init rebuilds the page.
     */
    private void switchTab(Tab tab) {
        if (activeTab == tab) return;
        activeTab = tab;
        // Reset every tab's scroll position
        dungeonRunsScrollRow = 0;
        communityScrollRow = 0;
        supplyScrollRow = 0;
        fishingScrollRow = 0;
        calcScrollRow = 0;
        xpScrollRow = 0;
        lootScrollRow = 0;
        method_25426();
    }

    // ── Sidebar ───────────────────────────────────────────────────────────────────
    @Environment(EnvType.CLIENT)
    private record SideRow(String label, Tab tab, CommunitySubTab sub, int depth,
                           boolean hasKids, boolean opensSocial) {}
    /**
     * Vertical band of one drawn sidebar row. The click handler checks x against the sidebar
     * first, then matches only y against these bands.
     */
    @Environment(EnvType.CLIENT)
    private record SideHit(int y0, int y1, SideRow row) {}

    private final List<SideHit> sideHits = new ArrayList<>();
    /**
     * Flipped by the Community parent row and forced to true whenever Community is entered from
     * another tab.
     */
    private boolean communityExpanded = false;  // collapsed by default; arrow expands
    private Tab lastInitTab = null;             // tab shown by the previous init

    /**
     * Rebuilt on every render from communityExpanded; the five children appear only when it is
     * set, at depth 1. The Social row has a null sub and opensSocial set, and clickSideRow checks
     * that first, since its tab is COMMUNITY and it would otherwise be taken for the parent.
     */
    private List<SideRow> buildSideRows() {
        List<SideRow> rows = new ArrayList<>();
        rows.add(new SideRow("Loot Stats",       Tab.LOOT,       null, 0, false, false));
        rows.add(new SideRow("XP Stats",         Tab.XP,         null, 0, false, false));
        rows.add(new SideRow("Level Calculator", Tab.LEVEL_CALC, null, 0, false, false));
        rows.add(new SideRow("Fishing",          Tab.FISHING,    null, 0, false, false));
        rows.add(new SideRow("Supply Drops",     Tab.SUPPLY,     null, 0, false, false));
        rows.add(new SideRow("Dungeon Runs",     Tab.DUNGEON_RUNS, null, 0, false, false));
        rows.add(new SideRow("Community",        Tab.COMMUNITY,  null, 0, true,  false));
        if (communityExpanded) {
            rows.add(new SideRow("Leaderboards",   Tab.COMMUNITY, CommunitySubTab.LEADERBOARD, 1, false, false));
            rows.add(new SideRow("Community Loot", Tab.COMMUNITY, CommunitySubTab.LOOT,        1, false, false));
            rows.add(new SideRow("Social",         Tab.COMMUNITY, null, 1, false, true)); // opens the Social screen
            rows.add(new SideRow("Bulletin Board", Tab.COMMUNITY, CommunitySubTab.BULLETIN,    1, false, false));
            rows.add(new SideRow("Who's Online",   Tab.COMMUNITY, CommunitySubTab.ONLINE,      1, false, false));
        }
        return rows;
    }

    /** Highlight logic: sub-rows match both tab and sub; parent matches tab with no sub. */
    private boolean rowSelected(SideRow r) {
        if (r.opensSocial()) return false; // it's an action, never a live selection
        // A child row is highlighted only when Community is active with that sub-tab, so the
        // highlight follows communitySubTab however it was reached.
        if (r.sub() != null) {
            return activeTab == Tab.COMMUNITY && communitySubTab == r.sub();
        } else if (r.tab() == Tab.COMMUNITY) {
            // Parent is selected only while the tree is collapsed
            return activeTab == Tab.COMMUNITY && !communityExpanded;
        } else {
            // Top-level rows other than Community match on the tab alone.
            return activeTab == r.tab();
        }
    }

    /**
     * Draws from top+SPAD in ROW_H steps and records each row's band in sideHits for the click
     * handler, so clicks before the first render find no rows. A selected row's background wins
     * over the hover tint.
     */
    private void renderSidebar(class_332 g, int mx, int my) {
        sideHits.clear();
        int y = top + SPAD;
        for (SideRow r : buildSideRows()) {
            boolean sel = rowSelected(r);
            boolean hov = my >= y && my < y + ROW_H && mx >= sideX && mx < sideX + sideW;
            if (sel)      g.method_25294(sideX + 2, y, sideX + sideW - 2, y + ROW_H, 0x66409FFF);
            else if (hov) g.method_25294(sideX + 2, y, sideX + sideW - 2, y + ROW_H, 0x33FFFFFF);

            // Depth-1 rows start INDENT pixels further right. The parent row also reserves 9
            // pixels for its arrow glyph so its label clears it.
            int indentX = sideX + SPAD + r.depth() * INDENT;
            if (r.hasKids()) {
                g.method_51433(field_22793, communityExpanded ? "§7▾" : "§7▸", indentX, y + 3, 0xFFFFFFFF, false);
            }
            int labelX = indentX + (r.hasKids() ? 9 : 0);
            // Section-sign color codes set the label color: white when selected, blue for the
            // expandable parent, gray otherwise. The color argument passed stays white.
            String col = sel ? "§f" : (r.hasKids() ? "§9" : "§7");
            g.method_51433(field_22793, col + r.label(), labelX, y + 3, 0xFFFFFFFF, false);
            sideHits.add(new SideHit(y, y + ROW_H, r));
            y += ROW_H;
        }
    }

    /**
     * Rows are matched in order: the Social action, then Community children, then the Community
     * parent, then plain tabs. A plain tab that is already active does nothing.
     */
    private void clickSideRow(SideRow r) {
        if (r.opensSocial()) {
            // Open the Social screen on its Friends tab.
            class_310.method_1551().method_1507(new SocialScreen(this, SocialScreen.Tab.FRIENDS));
            return;
        }
        if (r.sub() != null) {
            // A leaderboard / community-loot page inside Community.
            if (activeTab == Tab.COMMUNITY && communitySubTab == r.sub()) return;
            communitySubTab = r.sub();
            if (activeTab != Tab.COMMUNITY) switchTab(Tab.COMMUNITY);
            else { communityScrollRow = 0; method_25426(); }
        } else if (r.tab() == Tab.COMMUNITY) {
            // The Community parent expands/collapses the category; from another tab it
            // opens Community with the tree expanded.
            communityExpanded = !communityExpanded;
            // From another tab, the toggle just made is overridden to expanded before switching,
            // and switchTab's init sees the transition and keeps it expanded.
            if (activeTab != Tab.COMMUNITY) { communityExpanded = true; switchTab(Tab.COMMUNITY); }
        } else if (activeTab != r.tab()) {
            switchTab(r.tab());
        }
    }

    /** Title for the content pane header — reflects the selected nav page. */
    private String paneTitle() {
        // The nested switch covers every CommunitySubTab, so the header always names the exact
        // community page.
        return switch (activeTab) {
            case LOOT         -> "Loot Stats";
            case XP           -> "XP Stats";
            case LEVEL_CALC   -> "Level Calculator";
            case FISHING      -> "Fishing";
            case SUPPLY       -> "Supply Drops";
            case DUNGEON_RUNS -> "Dungeon Runs";
            case COMMUNITY    -> switch (communitySubTab) {
                case LEADERBOARD -> "Community - Leaderboards";
                case LOOT        -> "Community - Loot";
                case BULLETIN    -> "Community - Bulletin Board";
                case ONLINE      -> "Community - Who's Online";
            };
        };
    }

    /**
     * Fills the rectangle with a nearly opaque dark color, then draws four one-pixel border strips
     * inside its edges. x1 and y1 are exclusive.
     */
    private void panel(class_332 g, int x0, int y0, int x1, int y1) {
        g.method_25294(x0, y0, x1, y1, 0xEE101010);
        g.method_25294(x0,     y0,     x1, y0 + 1, 0xFF404040);
        g.method_25294(x0,     y1 - 1, x1, y1,     0xFF404040);
        g.method_25294(x0,     y0,     x0 + 1, y1, 0xFF404040);
        g.method_25294(x1 - 1, y0,     x1, y1,     0xFF404040);
    }

    // ── Flat dropdown widget ──────────────────────────────────────────────────
    // A clickable bar with a chevron; clicking it opens a scrollable list overlay
    // (drawn last, on top of tables & buttons) that applies the chosen option via
    // onSelect. Built in init() so it survives screen resizes.
    @Environment(EnvType.CLIENT)
    private final class Dropdown {
        /**
         * Geometry is in logical pixels and fixed when the dropdown is created. selected may be -1
         * or out of range, which the closed bar shows as "-".
         */
        final int x, y, w;
        final String prefix;
        final List<String> options;
        final int selected;
        final IntConsumer onSelect;
        /**
         * Index of the first option shown. The wheel handler changes it without bounds, and
         * renderDropdownOverlay pulls it back into 0..options.size()-visible every frame.
         */
        int scroll = 0;
        Dropdown(int x, int y, int w, String prefix, List<String> options, int selected,
                 IntConsumer onSelect) {
            this.x = x; this.y = y; this.w = w; this.prefix = prefix;
            this.options = options; this.selected = selected; this.onSelect = onSelect;
        }
        int itemH() { return ROW_H - 1; }
        int listY() { return y + ROW_H + 1; }
        /**
         * Rows that fit between the list top and the pane bottom, at least 1 and at most the
         * option count. With bottom 704 and a bar at y 61, listY is 76 and cap is 704 - 8 - 76 - 2
         * = 618, so 618 / 13 gives up to 47 rows.
         */
        int visible() {
            int cap = bottom - SPAD - listY() - 2;
            return Math.max(1, Math.min(options.size(), cap / itemH()));
        }
        /**
         * Visible rows times 13, plus one pixel of border at top and bottom; five options give 67.
         */
        int listH() { return visible() * itemH() + 2; }
    }
    /**
     * Cleared and refilled by every init, so each onSelect callback captures the arrays and lists
     * built in that same init.
     */
    private final List<Dropdown> dropdowns = new ArrayList<>();
    /**
     * At most one list is open; every click and wheel event goes to it first while it is set.
     */
    private Dropdown openDropdown = null;

    private void addDropdown(int x, int y, int w, String prefix, List<String> options,
                             int selected, IntConsumer onSelect) {
        dropdowns.add(new Dropdown(x, y, w, prefix, options, selected, onSelect));
    }

    /**
     * Draws only the closed bars; the open list is drawn later by renderDropdownOverlay so it
     * lands above the tab's table.
     */
    private void renderDropdowns(class_332 g, int mx, int my) {
        for (Dropdown d : dropdowns) {
            boolean open = d == openDropdown;
            boolean hov  = mx >= d.x && mx < d.x + d.w && my >= d.y && my < d.y + ROW_H;
            g.method_25294(d.x, d.y, d.x + d.w, d.y + ROW_H, (open || hov) ? 0xFF2A2A32 : 0xFF1E1E24);
            hairline(g, d.x, d.y, d.x + d.w, d.y + ROW_H);
            // An out-of-range selection, such as the level calculator's -1 before a profession is
            // picked, shows "-" instead of failing.
            String val = (d.selected >= 0 && d.selected < d.options.size()) ? d.options.get(d.selected) : "-";
            // Clamp the closed value to the bar width so a long option can't run past
            // the right edge and its chevron.
            int valMax = d.w - 8 - field_22793.method_1727(d.prefix) - 8;
            // valMax leaves 4 pixels of left padding, the prefix width and about 8 pixels for the
            // chevron. It never drops below 8, so a narrow bar still shows a glyph or two.
            g.method_51433(field_22793, "§7" + d.prefix + "§f" + truncatePx(val, Math.max(8, valMax)),
                    d.x + 4, d.y + 3, 0xFFFFFFFF, false);
            g.method_51433(field_22793, open ? "§7▴" : "§7▾", d.x + d.w - 9, d.y + 3, 0xFFFFFFFF, false);
        }
    }

    /** The open dropdown's option list — drawn last so it overlays the table below. */
    private void renderDropdownOverlay(class_332 g, int mx, int my) {
        // Positions come from the same itemH and listY helpers the click handler uses, so drawn
        // rows and hit rows line up.
        Dropdown d = openDropdown;
        if (d == null) return;
        int itemH = d.itemH();
        int listY = d.listY();
        int visible = d.visible();
        // When all options fit, size - visible is 0 and scroll is forced to 0. With 60 options and
        // 47 visible, the first shown index ranges from 0 to 13.
        d.scroll = Math.max(0, Math.min(d.scroll, d.options.size() - visible));
        g.method_25294(d.x, listY, d.x + d.w, listY + d.listH(), 0xFA15151A);
        hairline(g, d.x, listY, d.x + d.w, listY + d.listH());
        for (int row = 0; row < visible; row++) {
            int i = d.scroll + row;
            // The extra pixel skips the top border; row 2 starts 1 + 2*13 = 27 pixels below listY.
            int ry = listY + 1 + row * itemH;
            boolean hov = mx >= d.x && mx < d.x + d.w && my >= ry && my < ry + itemH;
            if (i == d.selected) g.method_25294(d.x + 1, ry, d.x + d.w - 1, ry + itemH, 0x66409FFF);
            else if (hov)        g.method_25294(d.x + 1, ry, d.x + d.w - 1, ry + itemH, 0x33FFFFFF);
            String col = (i == d.selected) ? "§f" : "§7";
            // Stop 10px short of the right edge — clear of the scrollbar.
            g.method_51433(field_22793, col + truncatePx(d.options.get(i), d.w - 10),
                    d.x + 5, ry + 2, 0xFFFFFFFF, false);
        }
        // Slim scrollbar — only drawn when the option list is longer than the visible viewport.
        if (d.options.size() > visible) {
            // Example with 60 options and 47 visible: track is 611, thumb is max(8, 611*47/60) =
            // 478, and at scroll 13 the offset is (611-478)*13/13 = 133, so the thumb touches the
            // bottom.
            int track = d.listH() - 2;
            int thumb = Math.max(8, track * visible / d.options.size());
            int off   = (track - thumb) * d.scroll / Math.max(1, d.options.size() - visible);
            g.method_25294(d.x + d.w - 3, listY + 1 + off, d.x + d.w - 1, listY + 1 + off + thumb, 0xFF707070);
        }
    }

    /**
     * Same four border strips as panel but with no fill, so it can outline a bar or list that has
     * already been painted.
     */
    private void hairline(class_332 g, int x0, int y0, int x1, int y1) {
        g.method_25294(x0, y0, x1, y0 + 1, 0xFF404040);
        g.method_25294(x0, y1 - 1, x1, y1, 0xFF404040);
        g.method_25294(x0, y0, x0 + 1, y1, 0xFF404040);
        g.method_25294(x1 - 1, y0, x1, y1, 0xFF404040);
    }

    // ── Loot tab init ─────────────────────────────────────────────────────────
    private void initLootTab() {
        int y  = contentY;
        // Three controls share the row with PAD between them. At contentW 582 each is (582 - 8) /
        // 3 = 191 wide, and the third takes the remainder, 582 - 2*195 = 192.
        int w3 = (contentW - 2 * PAD) / 3; // three equal controls across the pane

        // Time windows offered for the selected dimension (Myrk has all of them)
        LootStatsTracker.TimeWindow[] windows = selectedDim.isMyrk()
                ? LootStatsTracker.TimeWindow.values()
                : new LootStatsTracker.TimeWindow[]{ LootStatsTracker.TimeWindow.TODAY, LootStatsTracker.TimeWindow.ALL_TIME };
        // Non-Myrk dimensions offer only TODAY and ALL_TIME. A window left over from Myrk, such as
        // THIS_WEEK, falls back to ALL_TIME before the cache is queried.
        boolean windowValid = false;
        for (LootStatsTracker.TimeWindow w : windows) if (w == selectedWindow) { windowValid = true; break; }
        if (!windowValid) selectedWindow = LootStatsTracker.TimeWindow.ALL_TIME;

        // Must run before the Struct dropdown is built, because its options come from
        // cachedStructures and an invalid selectedStructure is cleared here.
        refreshLootCache();

        // Dim dropdown — picks the tracked dimension (re-filters the data)
        List<String> dimNames = new ArrayList<>();
        for (TrackedDimension d : TrackedDimension.values()) dimNames.add(d.displayName);
        // The chosen index is used as an ordinal into TrackedDimension.values(), which matches how
        // dimNames was filled. The structure filter is reset because structure names can differ
        // between dimensions.
        addDropdown(contentX, y, w3, "Dim: ", dimNames, selectedDim.ordinal(), choice -> {
            selectedDim = TrackedDimension.values()[choice];
            selectedStructure = null;
            lootScrollRow = 0;
            method_25426();
        });

        // Window dropdown
        List<String> winNames = new ArrayList<>();
        // Stays 0 if selectedWindow is not in the list, though the check above guarantees it is.
        int winSel = 0;
        for (int i = 0; i < windows.length; i++) {
            winNames.add(windows[i].label);
            if (windows[i] == selectedWindow) winSel = i;
        }
        addDropdown(contentX + w3 + PAD, y, w3, "Window: ", winNames, winSel, choice -> {
            // The callback indexes the windows array built in this init, which is the same array
            // the labels came from.
            selectedWindow = windows[choice];
            lootScrollRow = 0;
            method_25426();
        });

        // Structure dropdown — options come from the window's recorded chests, and the
        // button names the current filter ("Struct: All/Dungeon/...").
        List<String> structOpts = new ArrayList<>();
        structOpts.add("All");
        structOpts.addAll(cachedStructures);
        // indexOf gives -1 for a structure not in the cache, and +1 turns that into 0 ("All"). A
        // match at cache index 2 becomes option 3, because "All" holds slot 0.
        int structSel = selectedStructure == null
                ? 0
                : Math.max(0, cachedStructures.indexOf(selectedStructure) + 1);
        addDropdown(contentX + (w3 + PAD) * 2, y, contentW - (w3 + PAD) * 2, "Struct: ", structOpts, structSel, choice -> {
            // Option 0 maps back to null, the "All" filter; any other option keeps its name.
            selectedStructure = choice == 0 ? null : structOpts.get(choice);
            lootScrollRow = 0;
            method_25426();
        });
    }

    /**
     * Queries records for the dimension since the window start, then derives the structure list,
     * item stats and chest count from that one list so they agree. The structure filter is dropped
     * first if the new records no longer contain it.
     */
    private void refreshLootCache() {
        long since = LootStatsTracker.sinceMs(selectedWindow);
        List<LootRecord> records = LootStatsTracker.get().query(selectedDim.id, since);
        cachedStructures     = LootStatsTracker.structureTypes(records);
        if (selectedStructure != null && !cachedStructures.contains(selectedStructure))
            selectedStructure = null;
        cachedItems          = LootStatsTracker.computeItemStats(records, selectedStructure);
        cachedChestCount     = LootStatsTracker.chestCount(records, selectedStructure);
        // Stored so renderLootTab can tell when a new Myrk cycle has started.
        cachedMyrkBoundaryMs = LootStatsTracker.currentMyrkCycleStartMs();
    }

    // ── Fishing tab ───────────────────────────────────────────────────────────
    /** Set up the time-window dropdown for the fishing tab and refresh its cache. */
    private void initFishingTab() {
        // Every FishingTracker window is offered, and the window's ordinal is the dropdown's
        // index.
        FishingTracker.TimeWindow[] windows = FishingTracker.TimeWindow.values();
        List<String> winNames = new ArrayList<>();
        for (FishingTracker.TimeWindow w : windows) winNames.add(w.label);
        // The bar is at most 170 wide, or half the pane when that is smaller.
        addDropdown(contentX, contentY, Math.min(170, contentW / 2), "Window: ", winNames, selectedFishingWindow.ordinal(), i -> {
            selectedFishingWindow = windows[i];
            fishingScrollRow = 0;
            method_25426();
        });
        // Stats are computed once per init, while the footer's catch count is queried every frame,
        // so the two can differ until the next init.
        long since = FishingTracker.sinceMs(selectedFishingWindow);
        cachedFishStats = FishingTracker.get().computeStats(since);
    }

    // ── Level Calculator ──────────────────────────────────────────────────────
    /** Set up widgets for the level calculator tab. */
    private void initLevelCalcTab() {
        // Control rows stack downward from contentY; the two input boxes follow the profession
        // dropdown.
        int y = contentY;

        // Only professions with a level above 0 can be picked; with none, no dropdown is added and
        // the boxes still appear.
        List<ProfessionTracker.Entry> leveled = professionsWithLevel();
        if (!leveled.isEmpty()) {
            List<String> names = new ArrayList<>();
            int sel = 0;
            for (int i = 0; i < leveled.size(); i++) {
                names.add(leveled.get(i).name);
                // Names are matched case-insensitively. While calcProfession is null the dropdown
                // gets -1, so its bar shows "-" until a choice is made.
                if (leveled.get(i).name.equalsIgnoreCase(calcProfession)) sel = i;
            }
            addDropdown(contentX, y, Math.min(190, contentW / 2), "Profession: ", names, calcProfession == null ? -1 : sel, choice -> {
                // The callback indexes the leveled list built in this init, the same list its
                // labels came from.
                ProfessionTracker.Entry e = leveled.get(choice);
                calcProfession = e.name;
                // prefill the current-level box from the tracker
                if (levelEdit != null && e.level > 0) levelEdit.method_1852(String.valueOf(e.level));
                // The text written just above goes into the box that init is about to replace. The
                // rebuilt box is refilled from the same tracker level under the same condition, so
                // what the user sees is the same.
                method_25426();
            });
        }
        // 18 equals ROW_H + PAD, the offset renderLevelCalcTab uses for the "Current Level:"
        // label, so the label and box share a row.
        y += 18;
        levelEdit = new class_342(field_22793, contentX + 95, y, 38, ROW_H, class_2561.method_43470("Current level"));
        levelEdit.method_1880(3);
        // The predicate admits only empty or all-digit text, so safeParseLevel rarely meets
        // anything unparsable.
        levelEdit.method_1890(s -> s.isEmpty() || s.matches("[0-9]+"));
        levelEdit.method_47404(class_2561.method_43470("lvl"));
        ProfessionTracker.Entry sel = findProfession(calcProfession);
        // With no profession selected, or a level of 0, the box starts empty.
        if (sel != null && sel.level > 0) levelEdit.method_1852(String.valueOf(sel.level));
        method_37063(levelEdit);
        // The target box sits ROW_H + 3 lower, the same step renderLevelCalcTab uses for the
        // "Target Level:" label.
        y += ROW_H + 3;
        targetEdit = new class_342(field_22793, contentX + 95, y, 38, ROW_H, class_2561.method_43470("Target level"));
        targetEdit.method_1880(3);
        targetEdit.method_1890(s -> s.isEmpty() || s.matches("[0-9]+"));
        targetEdit.method_47404(class_2561.method_43470("target"));
        method_37063(targetEdit);
    }

    // ── render ────────────────────────────────────────────────────────────────
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // The background is drawn before the pose is scaled, so it covers the whole screen at real
        // size.
        this.method_25420(g, mouseX, mouseY, delta);

        // Work entirely in logical (scaled) coordinates
        int lmx = (int)(mouseX / scale);
        // Mouse positions are divided by scale the same way clicks are, so hover tests compare
        // against logical layout coordinates.
        int lmy = (int)(mouseY / scale);

        class_4587 pose = g.method_51448();
        pose.method_22903();
        // Everything drawn until the matching pop is multiplied by scale, which is why layout
        // fields are kept in logical pixels.
        pose.method_22905(scale, scale, 1f);

        // Title
        g.method_51433(field_22793, "§bBlockgame+ Stats", marginX, 14, 0xFFFFFFFF, true);
        int closeW = field_22793.method_1727("Esc to close");
        g.method_51433(field_22793, "§8Esc to close",
                logicalW - marginX - closeW, 16, 0xFF808080, false);

        // Two panes: nav sidebar (left) and content page (right)
        panel(g, sideX, top, sideX + sideW, bottom);
        panel(g, panelX, top, panelX + panelW, bottom);

        renderSidebar(g, lmx, lmy);

        // Pane header — page title, then the widgets, then content
        g.method_51433(field_22793, "§f§l" + paneTitle(), contentX, top + SPAD, 0xFFFFFFFF, true);
        g.method_25294(contentX, top + SPAD + 11, contentX + contentW, top + SPAD + 12, 0xFF404040);
        // Widgets are drawn before the tab's tables, and the dropdown overlay after them, so an
        // open list can cover both.
        for (class_4068 widget : scaledWidgets) widget.method_25394(g, lmx, lmy, delta);
        // Closed bars are drawn before the tab content; the page layouts leave the control row
        // free for them.
        renderDropdowns(g, lmx, lmy);
        switch (activeTab) {
            case LOOT         -> renderLootTab(g, lmx, lmy);
            case XP           -> renderXpTab(g);
            case LEVEL_CALC   -> renderLevelCalcTab(g);
            case FISHING      -> renderFishingTab(g, lmx, lmy);
            case SUPPLY       -> renderSupplyTab(g, lmx, lmy);
            case DUNGEON_RUNS -> renderDungeonRunsTab(g, lmx, lmy);
            case COMMUNITY    -> renderCommunityTab(g, lmx, lmy);
        }
        renderDropdownOverlay(g, lmx, lmy); // open list draws last, over the table
        // Pops the pose pushed at the start, so later drawing is not affected by this screen's
        // scale.
        pose.method_22909();
    }

    // ══ Dungeon Runs Tab ══════════════════════════════════════════════════════

    /** Sets up the dimension + style dropdowns for the Dungeon Runs tab. */
    private void initDungeonRunsTab() {
        // Each entry's element 0 is the id stored in selectedRunDim, and element 1 is the label
        // shown in the dropdown.
        List<String[]> dungeons = DungeonRunTracker.dungeons();
        if (selectedRunDim == null && !dungeons.isEmpty()) {
            // Default to the dungeon you're currently in, else the first tracked one
            DungeonRun cur = DungeonRunTracker.current;
            // Picks the current run's dimension when there is one with a non-empty id; otherwise
            // it picks the first tracked dungeon. This happens only when nothing is selected yet.
            selectedRunDim = (cur != null && !cur.dimId.isEmpty()) ? cur.dimId : dungeons.get(0)[0];
        }
        // With no dungeons, selectedRunDim stays null, no dropdowns are added, and
        // renderDungeonRunsTab shows its empty-state message.
        if (dungeons.isEmpty()) { cachedRuns = new ArrayList<>(); return; }

        // Two equal halves with PAD between them; the style bar takes whatever is left so the row
        // ends flush.
        int w2 = (contentW - PAD) / 2;

        List<String> dungeonLabels = new ArrayList<>();
        int dimSel = 0;
        for (int i = 0; i < dungeons.size(); i++) {
            dungeonLabels.add(dungeons.get(i)[1]);
            if (dungeons.get(i)[0].equals(selectedRunDim)) dimSel = i;
        }
        addDropdown(contentX, contentY, w2, "Dungeon: ", dungeonLabels, dimSel, choice -> {
            selectedRunDim = dungeons.get(choice)[0];
            selectedRunStyle = null;
            dungeonRunsScrollRow = 0;
            method_25426();
        });

        List<String> styleLabels = new ArrayList<>();
        styleLabels.add("All");
        // "All" always holds index 0 ahead of the dungeon's own styles.
        styleLabels.addAll(DungeonRunTracker.stylesFor(selectedRunDim));
        int styleSel = 0;
        if (selectedRunStyle != null) {
            int idx = styleLabels.indexOf(selectedRunStyle);
            // "All" at index 0 is never a stored style, and a style missing for this dungeon gives
            // -1; both cases leave the selection at 0.
            if (idx > 0) styleSel = idx;
        }
        addDropdown(contentX + w2 + PAD, contentY, contentW - (w2 + PAD), "Style: ", styleLabels, styleSel, choice -> {
            selectedRunStyle = choice == 0 ? null : styleLabels.get(choice);
            dungeonRunsScrollRow = 0;
            method_25426();
        });

        // Only this call fills cachedRuns, so the table reflects the dungeon and style chosen in
        // this init.
        cachedRuns = DungeonRunTracker.runsFor(selectedRunDim, selectedRunStyle, true);
    }

    /**
     * runHits is cleared first, so only rows drawn this frame are clickable.
     */
    private void renderDungeonRunsTab(class_332 g, int mx, int my) {
        runHits.clear();
        if (selectedRunDim == null) {
            g.method_25300(field_22793,
                    "§7No dungeon runs recorded yet - run Krognar's Bastion or Sunken Cells.",
                    contentX + contentW / 2, contentY + contentH / 2 - 4, 0x888888);
            return;
        }

        // The average and best are queried every frame, not cached like the run list.
        DungeonRunTracker.Avg avg = DungeonRunTracker.average(selectedRunDim, selectedRunStyle);
        long best = DungeonRunTracker.bestDurationMs(selectedRunDim, selectedRunStyle);

        // --- Average summary card ---
        int cardY = contentY + (ROW_H + PAD);
        // The card holds a headline and two rows of three metrics, at 16 and 28 pixels below its
        // top.
        int cardH = 42;
        panel(g, contentX, cardY, contentX + contentW, cardY + cardH);
        // Uses the singular "run" only for exactly one run, and adds the style name when a style
        // filter is set.
        String head = "§fAverage §8· §7" + avg.count + (avg.count == 1 ? " run" : " runs")
                + (selectedRunStyle == null ? "" : " §8· §7" + selectedRunStyle);
        g.method_51433(field_22793, head, contentX + 6, cardY + 4, 0xFFFFFFFF, false);

        // Three metric columns in the card's inner width; at contentW 582 each is (582 - 12) / 3 =
        // 190.
        int col = (contentW - 12) / 3;
        int m1 = cardY + 16, m2 = cardY + 28;
        runMetric(g, contentX + 6,           m1, "TIME",  runTime((long) avg.durationMs), 0xEEEEEE);
        runMetric(g, contentX + 6 + col,     m1, "BEST",  best > 0 ? runTime(best) : "-", 0xAAFFAA);
        runMetric(g, contentX + 6 + col * 2, m1, "COINS/HR", runCompact((long) avg.coinsPerHour), 0xFFD98A);
        runMetric(g, contentX + 6,           m2, "COINS", runCompact((long) avg.coins), 0xAAFFAA);
        runMetric(g, contentX + 6 + col,     m2, "KILLS", String.valueOf(Math.round(avg.kills)), 0xEEEEEE);
        runMetric(g, contentX + 6 + col * 2, m2, "DEATHS", String.format("%.1f", avg.deaths), 0xEEEEEE);

        // --- Per-run table ---
        int headerY = cardY + cardH + 5;
        // Column positions are fixed offsets from contentX; the Boss splits column starts 238
        // pixels in.
        int cWhen   = contentX;
        int cTime   = contentX + 74;
        int cCoins  = contentX + 120;
        int cKills  = contentX + 168;
        int cDeaths = contentX + 205;
        int cSplits = contentX + 238;

        g.method_25294(contentX, headerY - 1, contentX + contentW, headerY + LIST_ROW_H - 2, 0x44222244);
        g.method_51433(field_22793, "When",       cWhen,   headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Time",       cTime,   headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Coins",      cCoins,  headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Kills",      cKills,  headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "D",          cDeaths, headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Boss splits", cSplits, headerY, 0xAAAAAA, false);

        // Rows start one pixel below the shaded header band.
        int listStartY = headerY + LIST_ROW_H + 1;
        // One row height is left at the bottom for the footer line.
        int listH      = (contentY + contentH) - listStartY - LIST_ROW_H;
        int visRows    = Math.max(0, listH / LIST_ROW_H);
        long now       = System.currentTimeMillis();

        // The largest starting row that still fills the view; 30 runs with 20 visible rows give
        // 10.
        int maxScroll = Math.max(0, cachedRuns.size() - visRows);
        dungeonRunsScrollRow = class_3532.method_15340(dungeonRunsScrollRow, 0, maxScroll);

        g.method_44379(contentX, listStartY, contentX + contentW, listStartY + listH);
        if (cachedRuns.isEmpty()) {
            g.method_25300(field_22793,
                    "No runs for this dungeon + style yet", contentX + contentW / 2,
                    listStartY + listH / 2 - 4, 0x888888);
        } else {
            // Stops at visRows or at the end of the list, whichever comes first.
            for (int i = 0; i < visRows && i + dungeonRunsScrollRow < cachedRuns.size(); i++) {
                DungeonRun r = cachedRuns.get(i + dungeonRunsScrollRow);
                int rowY = listStartY + i * LIST_ROW_H;
                boolean disc = r.discarded;

                if (mx >= contentX && mx < contentX + contentW
                        && my >= rowY && my < rowY + LIST_ROW_H - 1)
                    g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x22FFFFFF);

                int base  = disc ? 0xFF5A5A64 : 0xFFEEEEEE;
                int muted = disc ? 0xFF4A4A54 : 0xFFAAAAAA;
                // A run earns the star only if it is not discarded and its duration equals
                // bestDurationMs exactly, so tied runs all get one.
                boolean pb = !disc && best > 0 && r.durationMs() == best;

                g.method_51433(field_22793, runWhen(r, now), cWhen, rowY, muted, false);
                g.method_51433(field_22793, runTime(r.durationMs()) + (pb ? " ⭐" : ""),
                        cTime, rowY, pb ? 0xFFFFD24D : base, false);
                g.method_51433(field_22793, runCompact(r.coins),
                        cCoins, rowY, disc ? muted : 0xFFAAFFAA, false);
                g.method_51433(field_22793, String.valueOf(r.kills), cKills, rowY, base, false);
                g.method_51433(field_22793, String.valueOf(r.deaths), cDeaths, rowY,
                        r.deaths > 0 && !disc ? 0xFFE0A64B : muted, false);
                g.method_51433(field_22793, "B1 " + runTime(r.boss1SplitMs()) + " B2 " + runTime(r.boss2SegmentMs()),
                        cSplits, rowY, muted, false);

                // The glyph sits 9 pixels from the right edge and shows restore for discarded runs
                // or discard for the rest.
                int bx = contentX + contentW - 9;
                g.method_51433(field_22793, disc ? "↺" : "✕", bx, rowY,
                        disc ? 0xFF5DCA8F : 0xFFC06060, false);
                // The hit area runs from 4 pixels left of the glyph to the pane's right edge and
                // spans the row's band minus its gap pixel.
                runHits.add(new RunHit(bx - 4, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, r.startMs));
            }
        }
        g.method_44380();

        // Drawn only when rows overflow; maxScroll is then at least 1, so the offset division is
        // always valid.
        if (cachedRuns.size() > visRows && visRows > 0) {
            int sbX   = contentX + contentW - 2;
            int sbH   = Math.max(8, (int)((float) listH * visRows / cachedRuns.size()));
            int sbOff = maxScroll > 0 ? (int)((listH - sbH) * ((float) dungeonRunsScrollRow / maxScroll)) : 0;
            g.method_25294(sbX, listStartY, sbX + 2, listStartY + listH, 0xFF1A1A1A);
            g.method_25294(sbX, listStartY + sbOff, sbX + 2, listStartY + sbOff + sbH, 0xFF888888);
        }

        // The footer sits 9 pixels above the content bottom, in the row reserved by listH.
        int footerY = contentY + contentH - 9;
        g.method_25294(contentX, footerY - 2, contentX + contentW, footerY - 1, 0xFF282828);
        g.method_51433(field_22793,
                cachedRuns.size() + " run" + (cachedRuns.size() != 1 ? "s" : "")
                        + "  ·  ✕ discard / ↺ restore",
                contentX, footerY, 0x666666, false);
    }

    /**
     * The value starts 5 pixels past the label's measured width, so labels of any length keep a
     * gap.
     */
    private void runMetric(class_332 g, int x, int y, String label, String val, int col) {
        g.method_51433(field_22793, "§8" + label, x, y, 0x888888, false);
        g.method_51433(field_22793, val, x + field_22793.method_1727(label) + 5, y, col, false);
    }

    /**
     * Negative input counts as zero. For example, 125000 ms is 125 seconds and shows as "2:05";
     * minutes are not rolled into hours.
     */
    private static String runTime(long ms) {
        long s = Math.max(0, ms) / 1000;
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    /**
     * For example, 999 shows as is, 12345 becomes "12.3k", and 1240000 becomes "1.2m".
     */
    private static String runCompact(long n) {
        if (n >= 1_000_000) return String.format("%.1fm", n / 1_000_000.0);
        if (n >= 1_000)     return String.format("%.1fk", n / 1_000.0);
        return String.valueOf(n);
    }

    /**
     * Measures from the end time when one is set, otherwise from the start. For example, 5400000
     * ms ago gives "1h ago", because each unit is floored.
     */
    private static String runWhen(DungeonRun r, long now) {
        long ago = Math.max(0, now - (r.endMs > 0 ? r.endMs : r.startMs));
        if (ago < 60_000L)      return "just now";
        if (ago < 3_600_000L)   return (ago / 60_000L) + "m ago";
        if (ago < 86_400_000L)  return (ago / 3_600_000L) + "h ago";
        return (ago / 86_400_000L) + "d ago";
    }

    /**
     * Click routing in logical coordinates: an open dropdown claims the click first,
     * then the dropdown bars, the nav sidebar, the tab's own click (the run-discard
     * ✕/↺ toggle), then the widget tree.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Convert to the logical (scaled) space the layout uses
        double lx = mx / scale, ly = my / scale;

        // A click inside the open list picks the row under the cursor. A click on the list's
        // padding that maps outside the options is still swallowed.
        if (button == 0 && openDropdown != null) {
            Dropdown d = openDropdown;
            int listY = d.listY();
            if (lx >= d.x && lx < d.x + d.w && ly >= listY && ly < listY + d.listH()) {
                // The extra 1 skips the top border. A click at listY + 30 gives (30 - 1) / 13 = 2,
                // so the option at scroll + 2 is chosen.
                int idx = d.scroll + (int)((ly - listY - 1) / d.itemH());
                if (idx >= 0 && idx < d.options.size()) {
                    // openDropdown is cleared before the callback runs; every callback re-runs
                    // init, which clears it too.
                    openDropdown = null;
                    d.onSelect.accept(idx);
                }
                return true;
            }
            openDropdown = null;
            for (Dropdown other : dropdowns) {
                if (lx >= other.x && lx < other.x + other.w && ly >= other.y && ly < other.y + ROW_H) {
                    // A click on another bar switches the open list to that bar in one click.
                    if (other != d) openDropdown = other; // re-click on the same bar closes instead
                    return true;
                }
            }
            // A click anywhere else only closes the list and does not reach the sidebar or
            // widgets.
            return true; // a stray click closes the dropdown and is swallowed
        }
        if (button == 0) {
            for (Dropdown d : dropdowns) {
                if (lx >= d.x && lx < d.x + d.w && ly >= d.y && ly < d.y + ROW_H) {
                    openDropdown = d;
                    return true;
                }
            }
        }
        // The x check comes first; sideHits then matches by y alone.
        if (button == 0 && lx >= sideX && lx < sideX + sideW) {
            for (SideHit h : sideHits) {
                if (ly >= h.y0() && ly < h.y1()) {
                    clickSideRow(h.row());
                    return true;
                }
            }
        }
        if (button == 0 && activeTab == Tab.DUNGEON_RUNS) {
            for (RunHit h : runHits) {
                if (lx >= h.x0() && lx < h.x1() && ly >= h.y0() && ly < h.y1()) {
                    // cachedRuns is not rebuilt here; it is refreshed only by initDungeonRunsTab.
                    DungeonRunTracker.toggleDiscardByStart(h.startMs());
                    return true;
                }
            }
        }
        // Unclaimed clicks reach the widgets in logical coordinates, matching the positions they
        // were laid out at.
        return super.method_25402(lx, ly, button);
    }

    // Releases and drags go to the widgets in logical coordinates too.
    @Override
    public boolean method_25406(double mx, double my, int button) {
        // Without the division, widgets laid out in logical space would miss releases whenever
        // scale is not 1.
        return super.method_25406(mx / scale, my / scale, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        // Drag deltas are scaled as well as the position, so a dragged control moves by the same
        // logical distance as the mouse.
        return super.method_25403(mx / scale, my / scale, button,
                dx / scale, dy / scale);
    }

    // Keep the game running while the screen is open.
    @Override
    public boolean method_25421() { return false; }

    // ── Loot tab render ───────────────────────────────────────────────────────
    private void renderLootTab(class_332 g, int mx, int my) {
        // Recompute cache if it has rolled over a Myrk boundary
        if (selectedWindow == LootStatsTracker.TimeWindow.THIS_WEEK
                && LootStatsTracker.currentMyrkCycleStartMs() != cachedMyrkBoundaryMs) {
            // Only THIS_WEEK depends on the Myrk cycle, so other windows skip the check.
            refreshLootCache();
        }

        // The control row is 16 pixels tall; the column header starts 2 pixels below it.
        int ctrlH       = 16;                   // control row lives at the top of the pane
        int headerY     = contentY + ctrlH + 2; // column header below the controls
        int listStartY  = headerY + LIST_ROW_H + 1;
        int footerH     = LIST_ROW_H;
        int listH       = (contentY + contentH) - listStartY - footerH;
        // Example with contentY 61 and contentH 635: headerY is 79, listStartY 91, listH 61 + 635
        // - 91 - 11 = 594, so 54 rows fit.
        int visRows     = listH / LIST_ROW_H;

        // Column x offsets (absolute logical coords, scaled)
        int cName   = contentX;
        // Names get the first 166 pixels; the numeric columns use fixed offsets after that.
        int cTotal  = contentX + 166;
        int cAvg    = contentX + 212;
        int cMax    = contentX + 270;
        int cChests = contentX + 308;

        // Column header
        g.method_25294(contentX, headerY - 1, contentX + contentW, headerY + LIST_ROW_H - 2, 0x44222244);
        g.method_51433(field_22793, "Item",     cName,   headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Total",    cTotal,  headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Avg/Chest",cAvg,    headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Max",      cMax,    headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Chests",   cChests, headerY, 0xAAAAAA, false);

        // Scrollable item list
        int maxScroll = Math.max(0, cachedItems.size() - visRows);
        // maxScroll is the largest starting row that still fills the view: 80 items with 54
        // visible rows give 26.
        lootScrollRow  = class_3532.method_15340(lootScrollRow, 0, maxScroll);

        g.method_44379(contentX, listStartY, contentX + contentW, listStartY + listH);

        if (cachedItems.isEmpty()) {
            // Separates a window with no chests at all from chests that hold no items under the
            // current filter.
            String msg = cachedChestCount == 0 ? "No chests recorded in this window" : "No items found";
            g.method_25300(field_22793, msg, contentX + contentW / 2,
                    listStartY + listH / 2 - 4, 0x888888);
        } else {
            for (int i = 0; i < visRows && (i + lootScrollRow) < cachedItems.size(); i++) {
                LootStatsTracker.ItemStats s = cachedItems.get(i + lootScrollRow);
                int       rowY = listStartY + i * LIST_ROW_H;

                // Every second visible row is striped, counted from the top of the view, so the
                // stripes stay fixed while rows scroll under them.
                if (i % 2 == 0)
                    g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x15FFFFFF);
                if (mx >= contentX && mx < contentX + contentW && my >= rowY && my < rowY + LIST_ROW_H - 1)
                    g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x22FFFFFF);

                // Falls back to the item id when there is no display name, cut with an ellipsis to
                // fit before the Total column.
                String name = truncatePx(s.displayName != null ? s.displayName : s.itemId, cTotal - cName - 4);
                g.method_51433(field_22793, name,                           cName,   rowY, 0xEEEEEE, false);
                g.method_51433(field_22793, String.valueOf(s.total),         cTotal,  rowY, 0xFFFFAA, false);
                g.method_51433(field_22793, String.format("%.2f", s.avgPerChest), cAvg, rowY, 0xAAFFAA, false);
                g.method_51433(field_22793, String.valueOf(s.maxInOneChest), cMax,    rowY, 0xFFAAAA, false);
                g.method_51433(field_22793, String.valueOf(s.chestsContaining), cChests, rowY, 0xAAAAAA, false);
            }
        }

        g.method_44380();

        // Scrollbar
        if (cachedItems.size() > visRows && visRows > 0) {
            int sbX   = contentX + contentW - 2;
            float ratio = (float) visRows / cachedItems.size();
            int sbH   = Math.max(8, (int)(listH * ratio));
            // Reached only when items overflow the view, so maxScroll is at least 1 here.
            int sbOff = (int)((listH - sbH) * ((float) lootScrollRow / maxScroll));
            g.method_25294(sbX, listStartY, sbX + 2, listStartY + listH, 0xFF1A1A1A);
            g.method_25294(sbX, listStartY + sbOff, sbX + 2, listStartY + sbOff + sbH, 0xFF888888);
        }

        // Footer
        int footerY = (contentY + contentH) - 9;
        g.method_25294(contentX, footerY - 2, contentX + contentW, footerY - 1, 0xFF282828);
        // The first count follows the current filters; the second is the tracker's total across
        // everything recorded.
        String footer = cachedChestCount + " chest" + (cachedChestCount != 1 ? "s" : "") + " in view  ·  "
                + LootStatsTracker.get().getTotalRecords() + " total recorded";
        g.method_51433(field_22793, footer, contentX, footerY, 0x666666, false);
    }

    // ── Fishing tab render ────────────────────────────────────────────────────
    private void renderFishingTab(class_332 g, int mx, int my) {
        // Same vertical layout as the loot table: a 16-pixel control row, a header, the list, and
        // a footer row.
        int ctrlH       = 16; // widget row at content top
        int headerY     = contentY + ctrlH + 2;
        int listStartY  = headerY + LIST_ROW_H + 1;
        int footerH     = LIST_ROW_H;
        int listH       = (contentY + contentH) - listStartY - footerH;
        int visRows     = listH / LIST_ROW_H;

        // Column x offsets (absolute logical coords, scaled)
        int cName  = contentX;         // item name
        int cCount = contentX + 150;   // catches in window
        int cSmall = contentX + 220;   // smallest cm
        int cBig   = contentX + 284;   // biggest cm
        int cBigPb = contentX + 348;   // big-fish PBs
        int cSmPb  = contentX + 398;   // small-catch PBs

        // Column header
        g.method_25294(contentX, headerY - 1, contentX + contentW, headerY + LIST_ROW_H - 2, 0x44222244);
        g.method_51433(field_22793, "Item",     cName,  headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Count",    cCount, headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Smallest", cSmall, headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Biggest",  cBig,   headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Big PBs",  cBigPb, headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Sm PBs",   cSmPb,  headerY, 0xAAAAAA, false);

        // Scrollable item list
        int maxScroll  = Math.max(0, cachedFishStats.size() - visRows);
        fishingScrollRow = class_3532.method_15340(fishingScrollRow, 0, maxScroll);

        g.method_44379(contentX, listStartY, contentX + contentW, listStartY + listH);

        if (cachedFishStats.isEmpty()) {
            g.method_25300(field_22793,
                    "No catches recorded in this window", contentX + contentW / 2,
                    listStartY + listH / 2 - 4, 0x888888);
        } else {
            for (int i = 0; i < visRows && (i + fishingScrollRow) < cachedFishStats.size(); i++) {
                FishingTracker.FishStats s = cachedFishStats.get(i + fishingScrollRow);
                int rowY = listStartY + i * LIST_ROW_H;

                // New species are checked per row each frame.
                boolean isNew = FishingTracker.get().isSpeciesNew(s.itemName);
                boolean isHovered = mx >= contentX && mx < contentX + contentW && my >= rowY && my < rowY + LIST_ROW_H - 1;

                if (isNew) {
                    // Highlighted background for new discoveries
                    g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x33004499);
                    // Brighter highlight when hovered; hovering marks the species as seen
                    if (isHovered) {
                        g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x550066CC);
                        // Hovering clears the new flag as a side effect of drawing; the highlight
                        // goes away on a later frame once the tracker reports the species as seen.
                        FishingTracker.get().markSpeciesSeen(s.itemName);
                    }
                } else {
                    // Regular zebra striping
                    if (i % 2 == 0) g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x15FFFFFF);
                    if (isHovered) g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x22FFFFFF);
                }

                String name = truncatePx(s.itemName, cCount - cName - 4);
                g.method_51433(field_22793, name, cName, rowY, 0xEEEEEE, false);

                // Count with Huge count highlighted if present
                String countStr = s.hugeCount > 0
                        ? String.valueOf(s.count) + " §6(" + s.hugeCount + "H)§r"
                        : String.valueOf(s.count);
                // A species with huge catches gets the huge count in parentheses, gold-tinted,
                // after the plain count.
                g.method_51433(field_22793, countStr, cCount, rowY, 0xFFFFAA, false);

                // Sizes — show only if fish has size data
                if (s.biggestCm > 0) {
                    // The size columns show only when biggestCm is above 0; otherwise both show a
                    // gray dash.
                    g.method_51433(field_22793, String.format("%.2f cm", s.smallestCm), cSmall, rowY, 0xAAFFAA, false);
                    g.method_51433(field_22793, String.format("%.2f cm", s.biggestCm), cBig, rowY, 0xAAFFFF, false);
                } else {
                    g.method_51433(field_22793, "-", cSmall, rowY, 0x555555, false);
                    g.method_51433(field_22793, "-", cBig, rowY, 0x555555, false);
                }

                // PBs with color coding
                if (s.bigPbCount > 0) {
                    g.method_51433(field_22793, String.valueOf(s.bigPbCount), cBigPb, rowY, 0xFFBB44, false);
                } else {
                    g.method_51433(field_22793, "-", cBigPb, rowY, 0x444444, false);
                }

                if (s.smallPbCount > 0) {
                    g.method_51433(field_22793, String.valueOf(s.smallPbCount), cSmPb, rowY, 0x88CCFF, false);
                } else {
                    g.method_51433(field_22793, "-", cSmPb, rowY, 0x444444, false);
                }
            }
        }

        g.method_44380();

        // Scrollbar
        if (cachedFishStats.size() > visRows && visRows > 0) {
            int sbX   = contentX + contentW - 2;
            float ratio = (float) visRows / cachedFishStats.size();
            int sbH   = Math.max(8, (int)(listH * ratio));
            int sbOff = maxScroll > 0 ? (int)((listH - sbH) * ((float) fishingScrollRow / maxScroll)) : 0;
            g.method_25294(sbX, listStartY, sbX + 2, listStartY + listH, 0xFF1A1A1A);
            g.method_25294(sbX, listStartY + sbOff, sbX + 2, listStartY + sbOff + sbH, 0xFF888888);
        }

        // Footer
        long inWindow = FishingTracker.get().catchesSince(FishingTracker.sinceMs(selectedFishingWindow));
        // The species count is all-time, unlike the catch count, which follows the selected
        // window.
        int species = FishingTracker.get().uniqueSpeciesAllTime();
        int footerY = (contentY + contentH) - 9;
        g.method_25294(contentX, footerY - 2, contentX + contentW, footerY - 1, 0xFF282828);
        String footer = inWindow + " catch" + (inWindow != 1 ? "es" : "")
                + " in view  ·  " + species + " species all-time";
        g.method_51433(field_22793, footer, contentX, footerY, 0x666666, false);
    }

    // ── Community tab ─────────────────────────────────────────────────────────
    private void initCommunityTab() {
        // Widgets here depend on communitySubTab, and every page needs an endpoint and a token.
        ModConfig config = ModConfig.get();
        // Without both values no buttons are added; renderCommunityTab shows setup instructions in
        // their place.
        if (config.communityEndpointUrl.isBlank() || config.communityToken.isBlank()) return;

        // The Bulletin Board is its own page: no category / reload / map controls —
        // just a refresh and the fetched message list.
        if (communitySubTab == CommunitySubTab.BULLETIN) {
            method_37063(new FlatButton(
                    contentX + contentW - 22, contentY, 22, ROW_H, class_2561.method_43470("↺"),
                    b -> fetchBulletins()));
            // The board is fetched once into the static cache; later visits reuse it until the
            // refresh button is pressed.
            if (cachedBulletins == null && !bulletinsLoading) fetchBulletins();
            return;
        }

        // The Who's Online page is purely presence-fed; nothing to fetch or configure here
        // (the list is rendered from PresenceClient in renderOnline()).
        if (communitySubTab == CommunitySubTab.ONLINE) return;

        // Row 1 is laid out from the right edge: the reload button, then the optional map button
        // to its left.
        final int gap   = PAD;
        final int refW  = 22;

        // Open Team Map — only present when a map server is configured.
        boolean showMap = !config.mapServerUrl.isBlank();
        int mapW  = showMap ? 110 : 0;
        // At contentW 582 with a map server set, rightX is contentX + 582 - 22 - 114 = contentX +
        // 446. Without one it is contentX + 560.
        int rightX = contentX + contentW - refW - (showMap ? mapW + gap : 0);

        // ── Row 1: [map btn] . [reload btn] (map hidden when no server) ──────
        if (showMap) {
            method_37063(new FlatButton(
                    rightX, contentY, mapW, ROW_H,
                    class_2561.method_43470("Open Team Map ↗"), b -> openTeamMap()));
        }

        method_37063(new FlatButton(
                contentX + contentW - refW, contentY, refW, ROW_H,
                class_2561.method_43470("↺"), b -> refreshCommunityData()));

        // ── Leaderboard category dropdown + skill dropdown (row 1, left side) ─
        if (communitySubTab == CommunitySubTab.LEADERBOARD) {
            LeaderCategory[] cats = LeaderCategory.values();
            List<String> catNames = new ArrayList<>();
            for (LeaderCategory c : cats) catNames.add(c.label);
            // The Board bar is a fixed 104 pixels; the Skill bar starts gap pixels to its right.
            int catW = 104;
            addDropdown(contentX, contentY, catW, "Board: ", catNames, leaderCategory.ordinal(), choice -> {
                leaderCategory = cats[choice];
                leaderSkillIdx = -1;
                communityScrollRow = 0;
                method_25426();
            });

            // Second dropdown: which skill (only for per-skill categories).
            if (leaderCategory.hasSkills()) {
                List<String> skills = skillsForCategory(leaderCategory);
                // A saved index past the end of the current skill list falls back to Total.
                if (leaderSkillIdx >= skills.size()) leaderSkillIdx = -1;
                List<String> skillOpts = new ArrayList<>();
                skillOpts.add("Total");
                skillOpts.addAll(skills);
                // Fills the space between the Board bar and the right-hand buttons, capped at 150.
                // With the map button at contentW 582, that is min(150, 446 - 108 - 4) = 150.
                int skillW = Math.min(150, rightX - (contentX + catW + gap) - gap);
                if (skillW > 40) { // skip the dropdown entirely if there's no room for it
                    // Option 0 is "Total", so the selected index is leaderSkillIdx + 1, and the
                    // callback subtracts 1 to map back; -1 means Total.
                    addDropdown(contentX + catW + gap, contentY, skillW, "Skill: ", skillOpts, leaderSkillIdx + 1, i -> {
                        leaderSkillIdx = i - 1;
                        if (leaderSkillIdx >= skills.size()) leaderSkillIdx = -1;
                        communityScrollRow = 0;
                        method_25426();
                    });
                }
            }
        }

        // Row 2 sits 2 pixels below row 1 and holds only the admin button.
        int row2Y = contentY + ROW_H + 2;

        // ── Row 2: [Manage Players] (admin only) ──────────────────────────────
        if ("admin".equals(config.communityRole)) {
            int manW = 114;
            method_37063(new FlatButton(
                    contentX + contentW - manW, row2Y, manW, ROW_H,
                    class_2561.method_43470("Manage Players"),
                    b -> class_310.method_1551()
                            .method_1507(new AdminPlayersScreen(this))));
        }

        // ── Lazy-load community data ────────────────────────────────────────────────
        if (!communityDataLoading
                && (cachedCommunityData == null || cachedPlayerStats == null
                    || System.currentTimeMillis() - communityCacheMs > COMMUNITY_CACHE_TTL_MS)) {
            // Fetches when any cache is missing or older than 60 seconds, unless a fetch is
            // already in flight.
            refreshCommunityData();
        }
    }

    /** All skill names of one kind that have actually been ranked (level > 0). */
    private List<String> skillsForCategory(LeaderCategory cat) {
        // Non-skill categories and a missing stats cache both give an empty list, which leaves
        // only "Total" in the Skill dropdown.
        if (!cat.hasSkills() || cachedPlayerStats == null) return List.of();
        // Case-insensitive ordering merges names that differ only in case, keeping the first
        // spelling seen, and returns them sorted; indexes into this list are what leaderSkillIdx
        // stores.
        TreeSet<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (CommunityClient.PlayerStats ps : cachedPlayerStats) {
            for (CommunityClient.SkillLevel s : ps.skills()) {
                if (s.level() <= 0) continue;
                if (cat.kind().equals(s.kind())) set.add(s.name());
            }
        }
        return new ArrayList<>(set);
    }

    /** Opens the web team map in the browser. */
    private void openTeamMap() {
        // A blank or null map server URL opens nothing.
        String base = ModConfig.get().mapServerUrl;
        if (base == null || base.isBlank()) return;
        try {
            // Trailing slashes are stripped before "/map" is appended, so a base ending in two
            // slashes loses both. Any failure while opening is ignored.
            String url = base.replaceAll("/+$", "") + "/map";
            class_156.method_668().method_673(URI.create(url));
        } catch (Exception ignored) {}
    }

    /**
     * Starts the supply-drop, community-data and player-stats fetches together; only the
     * community-data callback clears communityDataLoading.
     */
    private void refreshCommunityData() {
        if (communityDataLoading) return;
        communityDataLoading = true;
        ModConfig cfg = ModConfig.get();
        // Kick off a community-drops fetch alongside the main load so SupplyDropTracker
        // merges fresh community drops.
        long mapReset = LootStatsTracker.currentMyrkCycleStartMs();
        // Passes the current Myrk cycle start to the supply-drop fetch along with the config.
        SupplyDropTracker.get().fetchCommunityDrops(mapReset, cfg);
        CommunityClient.fetchCommunityData(
                cfg.communityEndpointUrl,
                cfg.communityToken,
                data -> {
                    // Results go through field_22787's execute so the static caches are written
                    // from that executor; when field_22787 is null, the result is dropped.
                    if (field_22787 != null) {
                        field_22787.execute(() -> {
                            // A null result keeps the previous cache, while the loading flag and
                            // timestamp update either way.
                            if (data != null) cachedCommunityData = data;
                            communityDataLoading = false;
                            communityCacheMs     = System.currentTimeMillis();
                        });
                    }
                }
        );
        // Per-player skill levels + main stats feed the Leaderboards and their Skill picker.
        CommunityClient.fetchPlayerStats(
                cfg.communityEndpointUrl,
                cfg.communityToken,
                stats -> {
                    if (field_22787 != null) {
                        field_22787.execute(() -> {
                            // As with the community data, a failed fetch leaves the old stats in
                            // place.
                            if (stats != null) cachedPlayerStats = stats;
                            communityCacheMs = System.currentTimeMillis();
                        });
                    }
                }
        );
    }

    // ── Supply drop tab ───────────────────────────────────────────────────────

    private void initSupplyTab() {
        // Same three-way split as the loot row; the second bar changes meaning with the mode.
        int w3 = (contentW - 2 * PAD) / 3;

        // Filter controls (differ between LOCATIONS and HISTORY modes)
        addDropdown(contentX, contentY, w3, "Mode: ", List.of("Locations", "History"), supplyMode.ordinal(), choice -> {
            supplyMode = SupplyMode.values()[choice];
            supplyScrollRow = 0;
            method_25426();
        });

        if (supplyMode == SupplyMode.LOCATIONS) {
            addDropdown(contentX + w3 + PAD, contentY, w3, "Source: ", List.of("All", "Client", "Community"), supplySourceFilter.ordinal(), choice -> {
                supplySourceFilter = SupplySourceFilter.values()[choice];
                supplyScrollRow = 0;
                method_25426();
            });
        } else {
            addDropdown(contentX + w3 + PAD, contentY, w3, "By: ", List.of("All", "Me", "Others"), supplyCollectorFilter.ordinal(), choice -> {
                supplyCollectorFilter = SupplyCollectorFilter.values()[choice];
                supplyScrollRow = 0;
                method_25426();
            });
        }

        addDropdown(contentX + (w3 + PAD) * 2, contentY, contentW - (w3 + PAD) * 2, "Window: ", List.of("This Myrk", "All Time", "Last 24h"), supplyTimeWindow.ordinal(), choice -> {
            supplyTimeWindow = SupplyTimeWindow.values()[choice];
            supplyScrollRow = 0;
            method_25426();
        });

        // Refresh cached data based on current mode/filters
        long myrkStart = LootStatsTracker.currentMyrkCycleStartMs();
        // THIS_MYRK starts at the current cycle, ALL_TIME at 0, and LAST_24H at exactly 86400000
        // ms before now.
        long since = switch (supplyTimeWindow) {
            case THIS_MYRK -> myrkStart;
            case ALL_TIME  -> 0L;
            case LAST_24H  -> System.currentTimeMillis() - 86_400_000L;
        };
        // The player's own name decides the Me and Others filters; without field_22787 it is
        // empty.
        String myName = field_22787 != null
                ? field_22787.method_1548().method_1676() : "";

        if (supplyMode == SupplyMode.LOCATIONS) {
            // Locations lists uncollected drops that landed within the window, newest landing
            // first.
            cachedSupplyDrops = SupplyDropTracker.get()
                .allDrops().stream()
                .filter(d -> !d.collected && d.landedMs >= since)
                .filter(d -> switch (supplySourceFilter) {
                    case ALL -> true;
                    case CLIENT -> d.source != SupplyDropTracker.Source.COMMUNITY;
                    case COMMUNITY -> d.source == SupplyDropTracker.Source.COMMUNITY;
                })
                .sorted((a, b) -> Long.compare(b.landedMs, a.landedMs))
                .toList();
        } else {
            // History keeps drops that were collected or landed before the current cycle, within
            // the window, newest first by collection time or by landing time. With This Myrk, the
            // window starts at the cycle start, so only drops collected this cycle remain.
            cachedSupplyDrops = SupplyDropTracker.get()
                .allDrops().stream()
                .filter(d -> (d.collected || d.landedMs < myrkStart) && d.landedMs >= since)
                .filter(d -> switch (supplyCollectorFilter) {
                    case ALL -> true;
                    // Me and Others both require a collected drop; names are compared
                    // case-insensitively.
                    case ME -> d.collected && myName.equalsIgnoreCase(d.collectedBy);
                    case OTHERS -> d.collected && !myName.equalsIgnoreCase(d.collectedBy);
                })
                .sorted((a, b) -> Long.compare(b.collected ? b.collectedMs : b.landedMs,
                                               a.collected ? a.collectedMs : a.landedMs))
                .toList();
        }
    }

    /**
     * Both formatters print in UTC, which is why the column header says "When (UTC)".
     */
    private static final DateTimeFormatter SUPPLY_DATE_FMT =
        DateTimeFormatter.ofPattern("MM/dd HH:mm")
            .withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter SUPPLY_DATE_ONLY =
        DateTimeFormatter.ofPattern("MM/dd")
            .withZone(ZoneOffset.UTC);

    /**
     * Both modes share the control row, header position and footer; only the columns and row
     * contents differ.
     */
    private void renderSupplyTab(class_332 g, int mx, int my) {
        int ctrlH      = 16;
        int headerY    = contentY + ctrlH + 2;
        int listStartY = headerY + LIST_ROW_H + 1;
        // One row is reserved for the footer, as in the other tables.
        int listH      = (contentY + contentH) - listStartY - LIST_ROW_H;
        int visRows    = listH / LIST_ROW_H;

        if (supplyMode == SupplyMode.LOCATIONS) {
            // ── LOCATIONS mode: X Y Z · status · source · age/timestamp ──────
            int cX      = contentX;
            int cY      = contentX + 50;
            int cZ      = contentX + 100;
            int cStatus = contentX + 160;
            int cSource = contentX + 290;
            int cAge    = contentX + 360;

            g.method_25294(contentX, headerY - 1, contentX + contentW, headerY + LIST_ROW_H - 2, 0x44222244);
            g.method_51433(field_22793, "X",        cX,      headerY, 0xAAAAAA, false);
            g.method_51433(field_22793, "Y",        cY,      headerY, 0xAAAAAA, false);
            g.method_51433(field_22793, "Z",        cZ,      headerY, 0xAAAAAA, false);
            g.method_51433(field_22793, "Status",   cStatus, headerY, 0xAAAAAA, false);
            g.method_51433(field_22793, "Source",   cSource, headerY, 0xAAAAAA, false);
            // Read every frame, so changing the setting switches between ages and timestamps
            // without a re-init.
            boolean absTs = ModConfig.get().supplyDropAbsoluteTimestamp;
            g.method_51433(field_22793, absTs ? "When (UTC)" : "Age", cAge, headerY, 0xAAAAAA, false);

            int maxScroll = Math.max(0, cachedSupplyDrops.size() - visRows);
            supplyScrollRow = class_3532.method_15340(supplyScrollRow, 0, maxScroll);

            g.method_44379(contentX, listStartY, contentX + contentW, listStartY + listH);
            if (cachedSupplyDrops.isEmpty()) {
                g.method_25300(field_22793, "No supply drops recorded yet",
                        contentX + contentW / 2, listStartY + listH / 2 - 4, 0x888888);
            } else {
                for (int i = 0; i < visRows && (i + supplyScrollRow) < cachedSupplyDrops.size(); i++) {
                    SupplyDropTracker.SupplyDrop d = cachedSupplyDrops.get(i + supplyScrollRow);
                    int rowY = listStartY + i * LIST_ROW_H;
                    if (i % 2 == 0) g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x15FFFFFF);
                    if (mx >= contentX && mx < contentX + contentW && my >= rowY && my < rowY + LIST_ROW_H - 1)
                        g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x22FFFFFF);

                    g.method_51433(field_22793, String.valueOf(d.landX), cX, rowY, 0xEEEEEE, false);
                    g.method_51433(field_22793, String.valueOf(d.landY), cY, rowY, 0xEEEEEE, false);
                    g.method_51433(field_22793, String.valueOf(d.landZ), cZ, rowY, 0xEEEEEE, false);
                    // The claimer name is truncated so it never runs into the Source column.
                    if (!d.collected) {
                        g.method_51433(field_22793, "§aActive§r", cStatus, rowY, 0xFFFFFF, false);
                    } else {
                        String takenBy = d.collectedBy != null ? "Taken by " + d.collectedBy : "Taken";
                        // The claimer text is cut to end 4 pixels before the Source column.
                        g.method_51433(field_22793, truncatePx(takenBy, cSource - cStatus - 4),
                                cStatus, rowY, 0x888888, false);
                    }
                    boolean isCommunity = d.source == SupplyDropTracker.Source.COMMUNITY;
                    g.method_51433(field_22793, isCommunity ? "§bCommunity§r" : "§fClient§r",
                            cSource, rowY, 0xFFFFFF, false);
                    String ageStr = absTs
                            ? SUPPLY_DATE_FMT.format(Instant.ofEpochMilli(d.landedMs))
                            : fmtAge(d.landedMs);
                    g.method_51433(field_22793, ageStr, cAge, rowY, 0x666666, false);
                }
            }
            g.method_44380();

            if (cachedSupplyDrops.size() > visRows && visRows > 0) {
                // Recomputed here because the maxScroll above is scoped to the list-drawing block.
                int maxSc = Math.max(0, cachedSupplyDrops.size() - visRows);
                int sbX = contentX + contentW - 2;
                float r = (float) visRows / cachedSupplyDrops.size();
                int sbH = Math.max(8, (int)(listH * r));
                int sbOff = maxSc > 0 ? (int)((listH - sbH) * ((float) supplyScrollRow / maxSc)) : 0;
                g.method_25294(sbX, listStartY, sbX + 2, listStartY + listH, 0xFF1A1A1A);
                g.method_25294(sbX, listStartY + sbOff, sbX + 2, listStartY + sbOff + sbH, 0xFF888888);
            }

        } else {
            // ── HISTORY mode: Player · X Y Z · collected-date ────────────────
            int cPlayer = contentX;
            // History shows three columns: the player, the landing coordinates, and the collection
            // date.
            int cDropXYZ = contentX + 110;
            int cWhen   = contentX + 280;

            g.method_25294(contentX, headerY - 1, contentX + contentW, headerY + LIST_ROW_H - 2, 0x44222244);
            g.method_51433(field_22793, "Player",    cPlayer,  headerY, 0xAAAAAA, false);
            g.method_51433(field_22793, "Drop XYZ",  cDropXYZ, headerY, 0xAAAAAA, false);
            g.method_51433(field_22793, "Collected", cWhen,    headerY, 0xAAAAAA, false);

            int maxScroll = Math.max(0, cachedSupplyDrops.size() - visRows);
            supplyScrollRow = class_3532.method_15340(supplyScrollRow, 0, maxScroll);

            g.method_44379(contentX, listStartY, contentX + contentW, listStartY + listH);
            if (cachedSupplyDrops.isEmpty()) {
                g.method_25300(field_22793, "No collections recorded yet",
                        contentX + contentW / 2, listStartY + listH / 2 - 4, 0x888888);
            } else {
                for (int i = 0; i < visRows && (i + supplyScrollRow) < cachedSupplyDrops.size(); i++) {
                    SupplyDropTracker.SupplyDrop d = cachedSupplyDrops.get(i + supplyScrollRow);
                    int rowY = listStartY + i * LIST_ROW_H;
                    if (i % 2 == 0) g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x15FFFFFF);
                    if (mx >= contentX && mx < contentX + contentW && my >= rowY && my < rowY + LIST_ROW_H - 1)
                        g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x22FFFFFF);

                    // Shows "?" when no collector was recorded.
                    String player = d.collectedBy != null ? d.collectedBy : "?";
                    g.method_51433(field_22793, truncatePx(player, cDropXYZ - cPlayer - 4), cPlayer, rowY, 0xEEEEEE, false);

                    String xyz = d.landX + " " + d.landY + " " + d.landZ;
                    g.method_51433(field_22793, truncatePx(xyz, cWhen - cDropXYZ - 4), cDropXYZ, rowY, 0xAAFFAA, false);

                    // A missing collection time shows as "?"; otherwise only month and day are
                    // shown, in UTC.
                    String when = d.collectedMs > 0
                            ? SUPPLY_DATE_ONLY.format(Instant.ofEpochMilli(d.collectedMs))
                            : "?";
                    g.method_51433(field_22793, when, cWhen, rowY, 0xAAAAAA, false);
                }
            }
            g.method_44380();

            if (cachedSupplyDrops.size() > visRows && visRows > 0) {
                int maxSc = Math.max(0, cachedSupplyDrops.size() - visRows);
                int sbX = contentX + contentW - 2;
                float r = (float) visRows / cachedSupplyDrops.size();
                int sbH = Math.max(8, (int)(listH * r));
                int sbOff = maxSc > 0 ? (int)((listH - sbH) * ((float) supplyScrollRow / maxSc)) : 0;
                g.method_25294(sbX, listStartY, sbX + 2, listStartY + listH, 0xFF1A1A1A);
                g.method_25294(sbX, listStartY + sbOff, sbX + 2, listStartY + sbOff + sbH, 0xFF888888);
            }
        }

        int footerY = (contentY + contentH) - 9;
        g.method_25294(contentX, footerY - 2, contentX + contentW, footerY - 1, 0xFF282828);
        // Footer counts come straight from the tracker and ignore the mode and filters.
        int active = SupplyDropTracker.get().activeCount();
        int total  = SupplyDropTracker.get().allDrops().size();
        g.method_51433(field_22793, active + " active this Myrk  ·  " + total + " total recorded",
                contentX, footerY, 0x666666, false);
    }

    /**
     * A timestamp in the future reads "just now". Seconds are shown up to 119, minutes up to 119,
     * hours up to 47, then whole days; 7200 seconds reads "2h ago".
     */
    private static String fmtAge(long epochMs) {
        long ms = System.currentTimeMillis() - epochMs;
        if (ms < 0)          return "just now";
        long s = ms / 1000;
        if (s < 120)         return s + "s ago";
        long m = s / 60;
        if (m < 120)         return m + "m ago";
        long h = m / 60;
        if (h < 48)          return h + "h ago";
        return (h / 24) + "d ago";
    }

    /**
     * Setup messages come first, then the bulletin and online pages, then the data-driven pages.
     */
    private void renderCommunityTab(class_332 g, int mx, int my) {
        ModConfig config = ModConfig.get();
        int cx = contentX + contentW / 2;
        int cy = contentY + contentH / 2;

        if (config.communityEndpointUrl.isBlank()) {
            g.method_25300(field_22793,
                    "§7Community sheet not configured", cx, cy - 14, 0xFFFFFF);
            g.method_25300(field_22793,
                    "§8Set endpoint URL in §7Settings → Community Sheet", cx, cy - 2, 0xFFFFFF);
            return;
        }
        if (config.communityToken.isBlank()) {
            g.method_25300(field_22793,
                    "§eEndpoint configured", cx, cy - 22, 0xFFFFFF);
            g.method_25300(field_22793,
                    "§7Click §fConnect §7in §7Settings → Community Sheet", cx, cy - 10, 0xFFFFFF);
            g.method_25300(field_22793,
                    "§8to register and start sharing data.", cx, cy + 2, 0xFFFFFF);
            return;
        }

        // Status line (clipped so it never collides with the admin button).
        int row2Y = contentY + ROW_H + 4;
        // Shows the configured username and role.
        String statusText = "§7Connected as §a" + config.communityUsername + " §8(" + config.communityRole + ")";
        boolean admin = "admin".equals(config.communityRole);
        // Admins lose 120 pixels of width to the 114-wide Manage Players button on the same row.
        g.method_51433(field_22793, truncatePx(statusText, contentW - (admin ? 120 : 2)),
                contentX, row2Y, 0xFFFFFF, false);

        // Data area below row 2
        int dataY = contentY + ROW_H + 18;

        // These two pages return before the loading check, since they do not use the shared
        // community caches.
        if (communitySubTab == CommunitySubTab.BULLETIN) {
            renderBulletins(g, dataY);
            return;
        }
        if (communitySubTab == CommunitySubTab.ONLINE) {
            renderOnline(g, dataY);
            return;
        }

        // The loading text shows only while both caches are empty; after one fetch has returned,
        // stale data is shown during later refreshes.
        if (communityDataLoading && cachedCommunityData == null && cachedPlayerStats == null) {
            g.method_25300(field_22793,
                    "§7Loading community data...", cx, dataY + (contentY + contentH - dataY) / 2 - 4, 0xFFFFFF);
            return;
        }

        // Community loot and the fishing board read cachedCommunityData; the other boards read
        // cachedPlayerStats. Each shows the load prompt while its cache is null.
        if (communitySubTab == CommunitySubTab.LOOT) {
            if (cachedCommunityData == null) { promptLoad(g, cx, dataY); return; }
            renderCommunityLoot(g, mx, my, dataY);
        } else if (leaderCategory == LeaderCategory.FISHING) {
            if (cachedCommunityData == null) { promptLoad(g, cx, dataY); return; }
            renderFishLeaderboard(g, mx, my, dataY);
        } else {
            if (cachedPlayerStats == null) { promptLoad(g, cx, dataY); return; }
            renderLeaderboards(g, mx, my, dataY);
        }
    }

    /** "Click ↺ to load" prompt shown until the community data has been fetched. */
    private void promptLoad(class_332 g, int cx, int dataY) {
        g.method_25300(field_22793,
                "§8Click §7↺ §8to load community data", cx, dataY + (contentY + contentH - dataY) / 2 - 4, 0xFFFFFF);
    }

    /** One ranked row on the leaderboard: who, the raw value, and the label shown. */
    @Environment(EnvType.CLIENT)
    private record LeaderRow(String username, long value, String valueStr) {}

    /** Build the ranked list for the current leaderboard category (descending). */
    private List<LeaderRow> computeLeaderboard() {
        // Players with a value of 0 or less are left out of every board.
        List<LeaderRow> out = new ArrayList<>();
        if (cachedPlayerStats == null) return out;
        if (leaderCategory == LeaderCategory.CLASS) {
            for (CommunityClient.PlayerStats p : cachedPlayerStats) {
                if (p.classLevel() <= 0) continue;
                out.add(new LeaderRow(p.username(), p.classLevel(), "Lv " + p.classLevel()));
            }
        } else if (leaderCategory == LeaderCategory.COINS) {
            for (CommunityClient.PlayerStats p : cachedPlayerStats) {
                if (p.coins() <= 0) continue;
                out.add(new LeaderRow(p.username(), p.coins(), String.format("%,d", p.coins())));
            }
        } else {
            // Skill boards sum a player's levels of this kind for Total, or take the one picked
            // skill's level.
            String kind = leaderCategory.kind();
            List<String> skills = skillsForCategory(leaderCategory);
            String pick = (leaderSkillIdx >= 0 && leaderSkillIdx < skills.size()) ? skills.get(leaderSkillIdx) : null;
            for (CommunityClient.PlayerStats p : cachedPlayerStats) {
                long total = 0;
                for (CommunityClient.SkillLevel s : p.skills()) {
                    if (!kind.equals(s.kind())) continue;
                    // For example, with Mining 10 and Farming 5, Total gives 15. With Mining
                    // picked it gives 10; if two entries match the name regardless of case, the
                    // last one wins.
                    if (pick == null) { total += s.level(); }
                    else if (s.name().equalsIgnoreCase(pick)) { total = s.level(); }
                }
                if (total <= 0) continue;
                out.add(new LeaderRow(p.username(), total, "Lv " + total));
            }
        }
        // Highest first; the sort is stable, so players with equal values keep their order in
        // cachedPlayerStats.
        out.sort((a, b) -> Long.compare(b.value(), a.value()));
        return out;
    }

    private void renderLeaderboards(class_332 g, int mx, int my, int startY) {
        ModConfig config = ModConfig.get();
        int cx = contentX + contentW / 2;
        List<LeaderRow> rows = computeLeaderboard();

        // Title describing the active board + skill
        String title = switch (leaderCategory) {
            // The title names the board, and skill boards append the picked skill or "Total".
            case CLASS      -> "Class Level";
            case PROFESSION -> "Profession";
            case PROFICIENCY -> "Proficiency";
            case REPUTATION -> "Reputation";
            case COINS      -> "Coins";
            case FISHING    -> "Fishing";
        };
        if (leaderCategory.hasSkills()) {
            List<String> skills = skillsForCategory(leaderCategory);
            title += " - " + ((leaderSkillIdx >= 0 && leaderSkillIdx < skills.size())
                    ? skills.get(leaderSkillIdx) : "Total");
        }

        int headerY    = startY;
        int listStartY = headerY + LIST_ROW_H + 1;
        int listH      = (contentY + contentH) - listStartY - LIST_ROW_H;
        int visRows    = listH / LIST_ROW_H;
        // The value column starts 90 pixels from the right edge, whatever the pane width.
        int cVal       = contentX + contentW - 90;

        g.method_25294(contentX, headerY - 1, contentX + contentW, headerY + LIST_ROW_H - 2, 0x44222244);
        g.method_51433(field_22793, title, contentX, headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Level/Amount", cVal, headerY, 0xAAAAAA, false);

        int maxScroll = Math.max(0, rows.size() - visRows);
        communityScrollRow = class_3532.method_15340(communityScrollRow, 0, maxScroll);

        g.method_44379(contentX, listStartY, contentX + contentW, listStartY + listH);
        if (rows.isEmpty()) {
            g.method_25300(field_22793,
                    "§8No data yet for this category", cx, listStartY + listH / 2 - 4, 0xFFFFFF);
        } else {
            for (int i = 0; i < visRows && (i + communityScrollRow) < rows.size(); i++) {
                LeaderRow e = rows.get(i + communityScrollRow);
                int rowY = listStartY + i * LIST_ROW_H;
                // The exact-case match against the configured username gives the player's own row
                // a yellow tint instead of the stripe.
                boolean isMe = e.username().equals(config.communityUsername);

                if (isMe)
                    g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x22FFFF00);
                else if (i % 2 == 0)
                    g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x15FFFFFF);

                // Ranks count from the top of the full list, not the view; the first three get
                // gold, silver and bronze tints.
                int rank = i + communityScrollRow + 1;
                int rankColor = rank == 1 ? 0xFFDD22 : rank == 2 ? 0xCCCCCC : rank == 3 ? 0xCC7733 : 0x666666;
                g.method_51433(field_22793, rank + ".", contentX, rowY, rankColor, false);
                g.method_51433(field_22793, truncatePx(e.username(), cVal - contentX - 22),
                        contentX + 18, rowY, isMe ? 0xFFDD44 : 0xEEEEEE, false);
                g.method_51433(field_22793, e.valueStr(), cVal, rowY, 0xFFFFAA, false);
            }
        }
        g.method_44380();

        if (rows.size() > visRows && visRows > 0) {
            int sbX = contentX + contentW - 2;
            float ratio = (float) visRows / rows.size();
            int sbH   = Math.max(8, (int)(listH * ratio));
            int sbOff = maxScroll > 0 ? (int)((listH - sbH) * ((float) communityScrollRow / maxScroll)) : 0;
            g.method_25294(sbX, listStartY, sbX + 2, listStartY + listH, 0xFF1A1A1A);
            g.method_25294(sbX, listStartY + sbOff, sbX + 2, listStartY + sbOff + sbH, 0xFF888888);
        }

        int footerY = (contentY + contentH) - 9;
        g.method_25294(contentX, footerY - 2, contentX + contentW, footerY - 1, 0xFF282828);
        g.method_51433(field_22793, rows.size() + " player" + (rows.size() != 1 ? "s" : "") + " ranked", contentX, footerY, 0x666666, false);
    }

    private void renderFishLeaderboard(class_332 g, int mx, int my, int startY) {
        // Entries are drawn in the order the server sent them; ranks are just positions in that
        // list.
        List<CommunityClient.FishLeaderboardEntry> entries = cachedCommunityData.fishingLeaderboard();
        ModConfig config = ModConfig.get();
        int cx = contentX + contentW / 2;

        int headerY    = startY;
        int listStartY = headerY + LIST_ROW_H + 1;
        int listH      = (contentY + contentH) - listStartY - LIST_ROW_H;
        int visRows    = listH / LIST_ROW_H;

        int cPlayer = contentX;
        // The player name gets 164 pixels minus the 18-pixel rank prefix, then the three stat
        // columns follow.
        int cCatches = contentX + 164;
        int cBiggest = contentX + 220;
        int cDisc    = contentX + 338;

        g.method_25294(contentX, headerY - 1, contentX + contentW, headerY + LIST_ROW_H - 2, 0x44222244);
        g.method_51433(field_22793, "Player",      cPlayer,   headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Catches",     cCatches,  headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Biggest",     cBiggest,  headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Discoveries", cDisc,     headerY, 0xAAAAAA, false);

        int maxScroll = Math.max(0, entries.size() - visRows);
        communityScrollRow = class_3532.method_15340(communityScrollRow, 0, maxScroll);

        g.method_44379(contentX, listStartY, contentX + contentW, listStartY + listH);
        if (entries.isEmpty()) {
            g.method_25300(field_22793, "§8No community fishing data yet", cx, listStartY + listH / 2 - 4, 0xFFFFFF);
        } else {
            for (int i = 0; i < visRows && (i + communityScrollRow) < entries.size(); i++) {
                CommunityClient.FishLeaderboardEntry e = entries.get(i + communityScrollRow);
                int rowY = listStartY + i * LIST_ROW_H;
                boolean isMe = e.username().equals(config.communityUsername);

                if (isMe)
                    g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x22FFFF00);
                else if (i % 2 == 0)
                    g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x15FFFFFF);

                if (mx >= contentX && mx < contentX + contentW && my >= rowY && my < rowY + LIST_ROW_H - 1)
                    g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x22FFFFFF);

                int rank = i + communityScrollRow + 1;
                int rankColor = rank == 1 ? 0xFFDD22 : rank == 2 ? 0xCCCCCC : rank == 3 ? 0xCC7733 : 0x666666;
                g.method_51433(field_22793, rank + ".", contentX, rowY, rankColor, false);
                g.method_51433(field_22793, truncatePx(e.username(), cCatches - cPlayer - 20),
                        cPlayer + 18, rowY, isMe ? 0xFFDD44 : 0xEEEEEE, false);
                g.method_51433(field_22793, String.valueOf(e.totalCatches()), cCatches, rowY, 0xFFFFAA, false);
                g.method_51433(field_22793, e.biggestCm() > 0 ? String.format("%.1f cm", e.biggestCm()) : "-",
                        cBiggest, rowY, 0xAAFFFF, false);
                g.method_51433(field_22793, e.discoveries() > 0 ? String.valueOf(e.discoveries()) : "-",
                        cDisc, rowY, 0xAAFFAA, false);
            }
        }
        g.method_44380();

        if (entries.size() > visRows && visRows > 0) {
            int sbX = contentX + contentW - 2;
            float ratio = (float) visRows / entries.size();
            int sbH   = Math.max(8, (int)(listH * ratio));
            int sbOff = maxScroll > 0 ? (int)((listH - sbH) * ((float) communityScrollRow / maxScroll)) : 0;
            g.method_25294(sbX, listStartY, sbX + 2, listStartY + listH, 0xFF1A1A1A);
            g.method_25294(sbX, listStartY + sbOff, sbX + 2, listStartY + sbOff + sbH, 0xFF888888);
        }

        int footerY = (contentY + contentH) - 9;
        g.method_25294(contentX, footerY - 2, contentX + contentW, footerY - 1, 0xFF282828);
        g.method_51433(field_22793, entries.size() + " player" + (entries.size() != 1 ? "s" : "") + " in community",
                contentX, footerY, 0x666666, false);
    }

    private void renderCommunityLoot(class_332 g, int mx, int my, int startY) {
        // Drawn in the order the summary lists its items.
        CommunityClient.CommunityLootSummary summary = cachedCommunityData.lootSummary();
        List<CommunityClient.CommunityLootItem> items = summary.items();
        int cx = contentX + contentW / 2;

        int headerY    = startY;
        int listStartY = headerY + LIST_ROW_H + 1;
        int listH      = (contentY + contentH) - listStartY - LIST_ROW_H;
        int visRows    = listH / LIST_ROW_H;

        int cName  = contentX;
        int cTotal = contentX + 176;
        int cAvg   = contentX + 220;
        int cChests = contentX + 310;

        g.method_25294(contentX, headerY - 1, contentX + contentW, headerY + LIST_ROW_H - 2, 0x44222244);
        g.method_51433(field_22793, "Item",     cName,   headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Total",    cTotal,  headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Avg/Chest",cAvg,    headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Chests",   cChests, headerY, 0xAAAAAA, false);

        int maxScroll = Math.max(0, items.size() - visRows);
        communityScrollRow = class_3532.method_15340(communityScrollRow, 0, maxScroll);

        g.method_44379(contentX, listStartY, contentX + contentW, listStartY + listH);
        if (items.isEmpty()) {
            g.method_25300(field_22793,
                    "§8No community loot data yet", cx, listStartY + listH / 2 - 4, 0xFFFFFF);
        } else {
            for (int i = 0; i < visRows && (i + communityScrollRow) < items.size(); i++) {
                CommunityClient.CommunityLootItem it = items.get(i + communityScrollRow);
                int rowY = listStartY + i * LIST_ROW_H;

                if (i % 2 == 0) g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x15FFFFFF);
                if (mx >= contentX && mx < contentX + contentW && my >= rowY && my < rowY + LIST_ROW_H - 1)
                    g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x22FFFFFF);

                String name = it.displayName() != null && !it.displayName().isEmpty()
                        ? it.displayName() : it.id();
                g.method_51433(field_22793, truncatePx(name, cTotal - cName - 4), cName, rowY, 0xEEEEEE, false);
                g.method_51433(field_22793, String.valueOf(it.total()), cTotal, rowY, 0xFFFFAA, false);
                // The average is taken over all community chests, not only the chests that held
                // the item; it shows 0 when there are no chests.
                double avg = summary.chestCount() > 0 ? (double) it.total() / summary.chestCount() : 0;
                g.method_51433(field_22793, String.format("%.2f", avg), cAvg, rowY, 0xAAFFAA, false);
                g.method_51433(field_22793, String.valueOf(it.chests()), cChests, rowY, 0xAAAAAA, false);
            }
        }
        g.method_44380();

        if (items.size() > visRows && visRows > 0) {
            int sbX = contentX + contentW - 2;
            float ratio = (float) visRows / items.size();
            int sbH   = Math.max(8, (int)(listH * ratio));
            int sbOff = maxScroll > 0 ? (int)((listH - sbH) * ((float) communityScrollRow / maxScroll)) : 0;
            g.method_25294(sbX, listStartY, sbX + 2, listStartY + listH, 0xFF1A1A1A);
            g.method_25294(sbX, listStartY + sbOff, sbX + 2, listStartY + sbOff + sbH, 0xFF888888);
        }

        int footerY = (contentY + contentH) - 9;
        g.method_25294(contentX, footerY - 2, contentX + contentW, footerY - 1, 0xFF282828);
        g.method_51433(field_22793,
                summary.chestCount() + " community chest" + (summary.chestCount() != 1 ? "s" : "")
                + " · " + items.size() + " item type" + (items.size() != 1 ? "s" : ""),
                contentX, footerY, 0x666666, false);
    }

    // ── Bulletin board ────────────────────────────────────────────────────────

    private static List<CommunityClient.Bulletin> cachedBulletins = null;
    /**
     * Volatile because the flag is set on the calling thread and cleared in the callback handed to
     * the executor.
     */
    private static volatile boolean bulletinsLoading = false;

    /**
     * Does nothing without an endpoint and token; otherwise it marks loading and replaces the
     * whole cache when the result arrives.
     */
    private void fetchBulletins() {
        ModConfig cfg = ModConfig.get();
        if (cfg.communityEndpointUrl.isBlank() || cfg.communityToken.isBlank()) return;
        bulletinsLoading = true;
        CommunityClient.fetchBulletins(cfg.communityEndpointUrl, cfg.communityToken,
                list -> class_310.method_1551().execute(() -> {
                    // A null list puts the page back on its placeholder text.
                    cachedBulletins = list;
                    bulletinsLoading = false;
                }));
    }

    /** Render the board posts in the content pane. Top-anchored (reads like a message
     *  board). Admins see each post's id plus the post/removal commands as a footer hint. */
    private void renderBulletins(class_332 g, int startY) {
        int cx = contentX + contentW / 2;
        if (cachedBulletins == null) {
            g.method_25300(field_22793,
                    bulletinsLoading ? "§7Loading board..." : "§7Opening the board...",
                    cx, startY + 20, 0xFFFFFF);
            return;
        }
        if (cachedBulletins.isEmpty()) {
            g.method_25300(field_22793,
                    "§7The board is empty right now.", cx, startY + 20, 0xFFFFFF);
            return;
        }

        boolean admin = "admin".equals(ModConfig.get().communityRole);
        int y = startY;
        // Each post takes one font line plus 4 pixels of spacing.
        int rowH = field_22793.field_2000 + 4;
        int bottom = (contentY + contentH) - field_22793.field_2000;
        for (CommunityClient.Bulletin b : cachedBulletins) {
            // Stops before a row whose bottom would pass one font line above the content bottom,
            // leaving room for the admin hint; extra posts are not shown.
            if (y + rowH > bottom) break; // clip rather than overflow the pane
            String idTag = admin ? "§8#" + b.id() + " " : "";
            // The message is cut so it ends 24 pixels short of the right-aligned author tag.
            g.method_51433(field_22793, idTag + "§6• §f" + truncatePx(b.message(),
                    contentW - field_22793.method_1727(" - " + b.author()) - 24),
                    contentX, y, 0xFFFFFF, false);
            String who = "§8- " + b.author();
            g.method_51433(field_22793, who,
                    contentX + contentW - field_22793.method_1727(who) - 2, y, 0xFFFFFF, false);
            y += rowH;
        }

        if (admin) {
            int footerY = (contentY + contentH) - field_22793.field_2000;
            g.method_51433(field_22793,
                    "§8Post: /bgplus broadcast <msg>   ·   Remove: /bgplus broadcast delete <#>",
                    contentX, footerY, 0x666666, false);
        }
    }

    /** Render the Who's Online page from live presence data (see {@link PresenceClient}).
     *  Displays each player's username and modded version. */
    private void renderOnline(class_332 g, int startY) {
        int cx = contentX + contentW / 2;
        ModConfig cfg = ModConfig.get();

        // Checks run in order: presence disabled, not yet connected, nobody online, then the list.
        if (!cfg.presenceEnabled) {
            g.method_25300(field_22793, "§7Presence is off.", cx, startY + 14, 0xFFFFFF);
            g.method_25300(field_22793, "§8Enable \"Show who's online\" in Settings → Community.", cx, startY + 26, 0xFFFFFF);
            return;
        }
        if (!PresenceClient.isConnected()) {
            g.method_25300(field_22793, "§7Connecting to presence...", cx, startY + 20, 0xFFFFFF);
            return;
        }

        List<String> names = PresenceClient.onlineNames();
        if (names.isEmpty()) {
            g.method_25300(field_22793, "§7No Blockgame+ players online right now.", cx, startY + 20, 0xFFFFFF);
            return;
        }

        g.method_51433(field_22793, "§e" + names.size() + " online", contentX, startY, 0xFFFFFF, false);

        // The list starts one row plus 2 pixels below the count line.
        int y = startY + (field_22793.field_2000 + 4) + 2;
        int rowH = field_22793.field_2000 + 4;
        int bottom = (contentY + contentH) - field_22793.field_2000;
        for (String n : names) {
            if (y + rowH > bottom) break; // clip rather than overflow the pane
            String ver = PresenceClient.versionOf(n);
            // An empty version string hides the parenthesised version.
            String verSuffix = ver.isEmpty() ? "" : " §8(§7" + ver + "§8)";
            g.method_51433(field_22793, "§7• §f" + n + verSuffix, contentX + 4, y, 0xFFFFFF, false);
            y += rowH;
        }
    }

    /**
     * The table has no control row, so its header sits directly at contentY + 1.
     */
    private void renderXpTab(class_332 g) {
        List<ProfessionTracker.Entry> entries = allProfessions();

        int headerY    = contentY + 1;
        int cName      = contentX;
        int cLevel     = contentX + 110;
        int cBar       = contentX + 130;
        int barW       = 65;
        // The percentage starts 3 pixels past the bar's right end.
        int cPct       = cBar + barW + 3;
        int cCurr      = contentX + 236;
        int cAvg       = contentX + 286;
        int cPeak      = contentX + 334;

        g.method_25294(contentX, headerY - 1, contentX + contentW, headerY + LIST_ROW_H - 2, 0x44222244);
        g.method_51433(field_22793, "Profession / Skill", cName,  headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Lv",                 cLevel, headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Progress",           cBar,   headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "XP/hr",              cCurr,  headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Avg",                cAvg,   headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Peak",               cPeak,  headerY, 0xAAAAAA, false);

        // List rows start 12 pixels down, right under the header band, and use the rest of the
        // pane.
        int listStartY = contentY + 12;
        int listH      = contentH - 12;
        int visRows    = listH / LIST_ROW_H;
        int maxScroll  = Math.max(0, entries.size() - visRows);
        xpScrollRow    = class_3532.method_15340(xpScrollRow, 0, maxScroll);

        // The empty check comes after the scroll row is bounded, so an empty list still leaves
        // xpScrollRow at 0.
        if (entries.isEmpty()) {
            g.method_25300(field_22793, "No XP data - enable XP Tracker and gain some XP",
                    contentX + contentW / 2, listStartY + 30, 0x777777);
            return;
        }

        g.method_44379(contentX, listStartY, contentX + contentW, listStartY + listH);

        for (int i = 0; i < visRows && (i + xpScrollRow) < entries.size(); i++) {
            ProfessionTracker.Entry e = entries.get(i + xpScrollRow);
            int rowY = listStartY + i * LIST_ROW_H;

            if (i % 2 == 0) g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x15FFFFFF);

            g.method_51433(field_22793, truncatePx(e.name, cLevel - cName - 2), cName, rowY, 0xEEEEEE, false);

            if (e.level > 0) {
                // The prestige count is appended in gray after the level when it is above 0.
                String lv = e.prestige > 0 ? e.level + "§7(P" + e.prestige + ")§r" : String.valueOf(e.level);
                g.method_51433(field_22793, lv, cLevel, rowY, 0xFFFF88, false);
            }

            // Progress bar
            int barY = rowY + 2;
            g.method_25294(cBar, barY, cBar + barW, barY + 5, 0xFF1C1C1C);
            if (e.percent > 0f) {
                // The percent is passed with bounds 0 and 1 before scaling; 0.4 fills 26 of the 65
                // pixels.
                int filled = (int)(barW * class_3532.method_15363(e.percent, 0f, 1f));
                g.method_25294(cBar, barY, cBar + filled, barY + 5, 0xFF2E9B55);
            }
            g.method_51433(field_22793, String.format("%.1f%%", e.percent * 100f), cPct, rowY, 0xAAFFAA, false);

            // Current rate (0 if not yet calculated)
            if (e.cachedXpRatePerMs > 0) {
                // Rates are stored per millisecond; multiplying by 3600000 gives XP per hour.
                long ph = (long)(e.cachedXpRatePerMs * 3_600_000f);
                g.method_51433(field_22793, fmtNum(ph), cCurr, rowY, 0xAAEEFF, false);
            } else {
                g.method_51433(field_22793, "--", cCurr, rowY, 0x444455, false);
            }

            // All-time avg rate
            float avgRate = e.allTimeAvgXpRatePerMs();
            if (avgRate > 0) {
                long ph = (long)(avgRate * 3_600_000f);
                g.method_51433(field_22793, fmtNum(ph), cAvg, rowY, 0x88CCFF, false);
            } else {
                g.method_51433(field_22793, "--", cAvg, rowY, 0x444455, false);
            }

            // Peak rate
            if (e.peakXpRatePerMs > 0) {
                long ph = (long)(e.peakXpRatePerMs * 3_600_000f);
                g.method_51433(field_22793, fmtNum(ph), cPeak, rowY, 0xFFBB55, false);
            } else {
                g.method_51433(field_22793, "--", cPeak, rowY, 0x444455, false);
            }
        }

        g.method_44380();

        if (entries.size() > visRows && visRows > 0) {
            int sbX = contentX + contentW - 2;
            float r = (float) visRows / entries.size();
            int sbH = Math.max(8, (int)(listH * r));
            int sbOff = maxScroll > 0 ? (int)((listH - sbH) * ((float) xpScrollRow / maxScroll)) : 0;
            g.method_25294(sbX, listStartY, sbX + 2, listStartY + listH, 0xFF1A1A1A);
            g.method_25294(sbX, listStartY + sbOff, sbX + 2, listStartY + sbOff + sbH, 0xFF888888);
        }
    }

    /**
     * Labels sit at ROW_H + PAD and then ROW_H + 3 further down, matching the offsets
     * initLevelCalcTab uses for its input boxes at contentX + 95.
     */
    private void renderLevelCalcTab(class_332 g) {
        // Labels for the current / target level fields; the profession dropdown sits above them.
        int y = contentY + ROW_H + PAD;
        g.method_51433(field_22793, "Current Level:", contentX, y + 3, 0xCCCCCC, false);
        y += ROW_H + 3;
        g.method_51433(field_22793, "Target Level:", contentX, y + 3, 0xCCCCCC, false);

        // Tracker info line (XP%, rate)
        ProfessionTracker.Entry sel = findProfession(calcProfession);
        int infoX = contentX + 140;
        // The info lines sit to the right of the boxes, level with the two labels.
        int iy    = contentY + ROW_H + PAD + 3;
        if (sel != null) {
            g.method_51433(field_22793, "§7tracker: §a" + String.format("%.1f%%", sel.percent * 100f),
                    infoX, iy, 0xFFFFFF, false);
            // Session rate (what affects time calculations)
            if (sel.cachedXpRatePerMs > 0) {
                long sessRate = (long)(sel.cachedXpRatePerMs * 3_600_000f);
                g.method_51433(field_22793, "§7rate: §b" + fmtNum(sessRate) + " §7XP/hr",
                        infoX, iy + ROW_H + 3, 0xFFFFFF, false);
            } else {
                // No current rate; show all-time avg instead
                float avgRate = sel.allTimeAvgXpRatePerMs();
                if (avgRate > 0) {
                    long avgRateHr = (long)(avgRate * 3_600_000f);
                    g.method_51433(field_22793, "§7avg: §3" + fmtNum(avgRateHr) + " §7XP/hr",
                            infoX, iy + ROW_H + 3, 0xFFFFFF, false);
                }
            }
        }

        // Results start 40 pixels below the two input rows.
        int resY = contentY + ROW_H + PAD + 34 + 6;
        int curLevel = safeParseLevel(levelEdit);
        int tarLevel = safeParseLevel(targetEdit);

        // Always prefer current session rate for time calculations; fall back to all-time avg.
        float effectiveRate = -1f;
        // Names the rate used in the result lines; it stays empty when no rate is positive.
        String rateSource   = "";
        if (sel != null) {
            if (sel.cachedXpRatePerMs > 0) {
                effectiveRate = sel.cachedXpRatePerMs;
                rateSource    = "session";
            } else {
                float avg = sel.allTimeAvgXpRatePerMs();
                if (avg > 0f) { effectiveRate = avg; rateSource = "avg"; }
            }
        }

        if (curLevel > 0) {
            // The fraction done comes from the selected profession's tracker percent, or 0 with no
            // selection, whatever level is typed. For level 2 (5400 XP) at 25 percent: done is
            // 1350 and left is 4050.
            long xpThisLevel = xpRequired(curLevel);
            double pct       = sel != null ? class_3532.method_15363(sel.percent, 0f, 1f) : 0.0;
            long xpDone      = (long)(pct * xpThisLevel);
            long xpLeft      = xpThisLevel - xpDone;

            g.method_51433(field_22793, "Lv " + curLevel + " → " + (curLevel + 1) + ":  " + fmtNum(xpThisLevel)
                    + " XP  (§e" + fmtNum(xpLeft) + " §7remaining§r)", contentX, resY, 0xDDDDDD, false);
            resY += LIST_ROW_H;

            if (effectiveRate > 0) {
                // Dividing XP by a per-millisecond rate gives milliseconds. 4050 XP at 0.001 XP/ms
                // is 4050000 ms, shown as "1h 7m".
                long msNext = (long)(xpLeft / effectiveRate);
                g.method_51433(field_22793, "Time to next level: §a" + fmtTime(msNext)
                        + " §8(" + rateSource + " rate§8)", contentX, resY, 0xFFFFFF, false);
                resY += LIST_ROW_H;

                if (tarLevel > curLevel + 1) {
                    long totalLeft = xpLeft;
                    // Adds every full level between the next one and the target. From level 2 to
                    // 4: 4050 + xpRequired(3) = 4050 + 8532 = 12582 XP, which at 0.001 XP/ms is
                    // "3h 29m".
                    for (int lv = curLevel + 1; lv < tarLevel; lv++) totalLeft += xpRequired(lv);
                    long msTarget  = (long)(totalLeft / effectiveRate);
                    g.method_51433(field_22793, "Time to Lv " + tarLevel + ": §b" + fmtTime(msTarget)
                            + " §8(" + rateSource + " rate§8)", contentX, resY, 0xFFFFFF, false);
                    resY += LIST_ROW_H;
                }
            } else {
                g.method_51433(field_22793, "§7Gain XP to generate a rate estimate",
                        contentX, resY, 0x555555, false);
                resY += LIST_ROW_H;
            }
        }

        // XP requirements table for the whole pane width.
        resY += 3;
        g.method_25294(contentX, resY, contentX + contentW, resY + 1, 0xFF2A2A2A);
        resY += 3;
        // Header row
        g.method_51433(field_22793, "Lv",          contentX,      resY, 0x888888, false);
        g.method_51433(field_22793, "XP to next",  contentX + 26, resY, 0x888888, false);
        g.method_51433(field_22793, "Total XP",    contentX + 110,resY, 0x888888, false);
        resY += LIST_ROW_H;

        int tableH = (contentY + contentH) - resY;
        int visRows = tableH / LIST_ROW_H;
        // The table always lists levels 1 to 100, so the scroll ends once level 100 reaches the
        // bottom row.
        int maxSc   = Math.max(0, 100 - visRows);
        calcScrollRow = class_3532.method_15340(calcScrollRow, 0, maxSc);

        g.method_44379(contentX, resY, contentX + contentW, resY + tableH);
        for (int i = 0; i < visRows; i++) {
            // The level shown on each row follows from the scroll offset; the loop stops after
            // level 100.
            int lv    = 1 + calcScrollRow + i;
            if (lv > 100) break;
            int rowY  = resY + i * LIST_ROW_H;
            if (i % 2 == 0) g.method_25294(contentX, rowY, contentX + contentW / 2, rowY + LIST_ROW_H - 1, 0x15FFFFFF);
            boolean isCurLv = lv == curLevel;
            int color = isCurLv ? 0xFFFF66 : 0xCCCCCC;
            if (isCurLv) g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x22FFFF00);
            g.method_51433(field_22793, String.valueOf(lv),           contentX,      rowY, color, false);
            g.method_51433(field_22793, fmtNum(xpRequired(lv)),       contentX + 26, rowY, color, false);
            g.method_51433(field_22793, fmtNum(totalXpRequired(lv)),  contentX + 110,rowY, color, false);
        }
        g.method_44380();
    }

    // ── Scroll ────────────────────────────────────────────────────────────────
    @Override
    public boolean method_25401(double mx, double my, double sx, double sy) {
        // An open dropdown eats the scroll wheel and scrolls its own option list.
        if (openDropdown != null) {
            // Moves one option per notch with no bound here; renderDropdownOverlay pulls the value
            // back into range on the next frame.
            openDropdown.scroll += (sy > 0 ? -1 : 1);
            return true;
        }
        // Let child widgets handle the wheel first, in logical coordinates.
        if (super.method_25401(mx / scale, my / scale, sx, sy)) return true;
        // Wheel up (positive sy) moves three rows toward the top. Rows never go below 0 here, and
        // each render bounds the upper end against its list.
        int delta = sy > 0 ? -3 : 3;
        switch (activeTab) {
            case LOOT         -> lootScrollRow          = Math.max(0, lootScrollRow + delta);
            case XP           -> xpScrollRow            = Math.max(0, xpScrollRow + delta);
            case LEVEL_CALC   -> calcScrollRow          = Math.max(0, calcScrollRow + delta);
            case FISHING      -> fishingScrollRow       = Math.max(0, fishingScrollRow + delta);
            case SUPPLY       -> supplyScrollRow        = Math.max(0, supplyScrollRow + delta);
            case DUNGEON_RUNS -> dungeonRunsScrollRow   = Math.max(0, dungeonRunsScrollRow + delta);
            case COMMUNITY    -> communityScrollRow     = Math.max(0, communityScrollRow + delta);
        }
        // The wheel is always consumed, even on tabs with nothing to scroll.
        return true;
    }

    // ── Static XP-requirement helpers ─────────────────────────────────────────

    /** XP needed to advance FROM {@code level} to {@code level + 1}. */
    public static long xpRequired(int level) {
        // Level 1 needs 2500. Level 2 needs 2500 + 36250 * 0.08 = 5400. Level 3 needs 2500 + 36250
        // * 0.1664, rounded to 8532. Level 0 or below needs 0.
        if (level <= 0) return 0;
        return Math.round(2500.0 + 36250.0 * (Math.pow(1.08, level - 1) - 1.0));
    }

    /** Cumulative XP needed to go from level 1 to {@code level}. */
    public static long totalXpRequired(int level) {
        // Sums the levels below the target: level 1 gives 0, and level 3 gives 2500 + 5400 = 7900.
        long total = 0;
        for (int lv = 1; lv < level; lv++) total += xpRequired(lv);
        return total;
    }

    /** Truncate a string with a trailing "…" so it fits within maxPx pixels. */
    private String truncatePx(String s, int maxPx) {
        // Text that fits is returned as is. Otherwise characters are dropped from the end until
        // the text plus "…" fits, always keeping at least one character.
        if (field_22793.method_1727(s) <= maxPx) return s;
        while (s.length() > 1 && field_22793.method_1727(s + "…") > maxPx)
            s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    // ── Data helpers ──────────────────────────────────────────────────────────

    /** Professions shown on the XP tab: anything with a known level, a live rate, or
     *  some XP gain seen (even before the first level-up). */
    private List<ProfessionTracker.Entry> allProfessions() {
        // An entry is shown if any one of a level, a live rate or a past XP gain is present.
        List<ProfessionTracker.Entry> out = new ArrayList<>();
        for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
            if (e.level > 0 || e.cachedXpRatePerMs > 0 || e.lastXpGainMs > 0) {
                out.add(e);
            }
        }
        return out;
    }

    /** Professions that have a known level (for the level calculator). */
    private List<ProfessionTracker.Entry> professionsWithLevel() {
        // Used for the calculator's dropdown; entries keep the tracker's order.
        List<ProfessionTracker.Entry> out = new ArrayList<>();
        for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
            if (e.level > 0) out.add(e);
        }
        return out;
    }

    private ProfessionTracker.Entry findProfession(String name) {
        // Names are matched case-insensitively, and the first match wins; null or unknown names
        // give null.
        if (name == null) return null;
        for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
            if (e.name.equalsIgnoreCase(name)) return e;
        }
        return null;
    }

    private static int safeParseLevel(class_342 box) {
        // An empty or missing box gives 0, which hides the results. Parsed text is passed with
        // bounds 1 and 100, the range of the requirements table.
        if (box == null || box.method_1882().isEmpty()) return 0;
        try { return class_3532.method_15340(Integer.parseInt(box.method_1882()), 1, 100); }
        catch (NumberFormatException e) { return 0; }
    }

    // ── Formatting helpers ────────────────────────────────────────────────────

    private static String fmtNum(long n) {
        // Values up to 9999 print in full, 12500 prints as "12.5K", and 2345678 prints as "2.35M".
        if (n >= 1_000_000L) return String.format("%.2fM", n / 1_000_000.0);
        if (n >= 10_000L)    return String.format("%.1fK", n / 1_000.0);
        return String.valueOf(n);
    }

    /** Format milliseconds as a human-readable duration ("2h 15m", "45s", etc.). */
    private static String fmtTime(long ms) {
        // Negative input prints "?". 45000 ms prints "45s", 150000 prints "2m 30s", and 3725000
        // prints "1h 2m".
        if (ms < 0) return "?";
        long s = ms / 1000L;
        if (s < 60)  return s + "s";
        long m = s / 60;
        if (m < 60)  return m + "m " + (s % 60) + "s";
        long h = m / 60;
        return h + "h " + (m % 60) + "m";
    }
}
