/*
 * Shows the scanned gear aggregates in two tabs. The Vault tab has a class, sort and pinned-stat
 * rail, a scrollable card list and a detail panel; the Deposit tab has inventory counts and a
 * mass-salvage control. Each render pass clears and refills the hits list with action-tagged
 * rectangles. The click handler walks that list in order and passes the first match to handle,
 * which changes filter, sort, pin or check state or calls ArmoryFeature request methods.
 * rebuildView derives view from aggs through GearIndex search, filter and sort. Layout fields are
 * set in method_25426 and are read by rendering and scrolling.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.armory.ArmoryFeature;
import cody.bgplus.client.armory.ArmorySelectionStore;
import cody.bgplus.client.armory.GearIndex;
import cody.bgplus.client.armory.GearItem;
import cody.bgplus.client.armory.GearParser;
import cody.bgplus.client.armory.GearScan;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.tooltips.ItemTooltips;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_9276;
import net.minecraft.class_9334;

/**
 * The Armory-altar hub for gear: header, tabs, side rail, card list and detail
 * panel. Gear is grouped by class, stat rolls can be pinned to compare, and a
 * piece can be inspected and acted on (withdraw / salvage) from one panel.
 */
@Environment(EnvType.CLIENT)
public class ArmoryScreen extends class_437 {
    /**
     * Inset used for the left and right edges and for the bottom of the list area; header and tab
     * rows use fixed y offsets instead.
     */
    private static final int MARGIN = 16;

    /**
     * Full loaded set, never null after construction; the list passed in is kept by reference.
     * view is the filtered and sorted subset rebuilt by rebuildView, and selected() falls back to
     * aggs when a key is not in view.
     */
    private final List<GearScan.Agg> aggs;
    private List<GearScan.Agg> view = new ArrayList<>();

    /**
     * Tab 0 renders the Vault tab; any other value renders the Deposit tab. Values come from the
     * index a tab hit carries, 0 or 1.
     */
    private static final int TAB_USE = 0;
    private int tab = TAB_USE;

    /**
     * Passed unchanged to GearIndex.filter; the rail compares it case-insensitively to decide
     * which class row to highlight.
     */
    private String classFilter = null;                      // null = all
    private GearIndex.Sort sortMode = GearIndex.Sort.CLASS_SCORE;
    /**
     * Insertion order is kept, so pinned stats list in the rail in the order they were pinned and
     * withdrawsel sends keys in tick order.
     */
    private final Set<String> pins = new LinkedHashSet<>();   // pinned stat keys
    private final Set<String> checked = new LinkedHashSet<>(); // checked gear keys (bulk withdraw)
    /**
     * Not cleared when a filter hides the piece, so the detail panel keeps showing it through the
     * aggs fallback in selected().
     */
    private String selectedKey = null;

    private class_342 search;

    /**
     * Computed from the current width and height in method_25426; every draw and hit rectangle is
     * placed relative to these.
     */
    private int left, right, contentTop, listBottom;
    private int tabY0, tabY1;
    private int railX0, railX1;
    private int cardsX0, cardsX1;
    private int detailX0, detailX1;

    /**
     * cardsContentH is measured during the last renderCards and is used by the wheel handler to
     * clamp, so scrolling before the first render clamps to 0.
     */
    private int cardsScroll = 0, cardsContentH = 0;

    // "armed" confirm for mass salvage
    private long massArmedMs = 0L;
    /**
     * First masssalvage click stores the time, and a second click within this window runs the
     * salvage. For example, clicks at 0 ms and 2000 ms salvage, while clicks at 0 ms and 3500 ms
     * only re-arm.
     */
    private static final long ARM_MS = 3000L;

    // deposit counters for the current inventory
    private long depoCountAt = 0L;
    /**
     * Cached inventory counts shown on the Deposit tab, recomputed at most every 250 ms from
     * depoCountAt; resetting depoCountAt to 0 forces a recount on the next frame.
     */
    private int depoGear = 0, depoBundles = 0, depoPieces = 0, salvageCand = 0, salvageFav = 0;

    @Environment(EnvType.CLIENT)
    private record Hit(int x0, int y0, int x1, int y1, String action, String arg) {}
    /**
     * Rebuilt every frame by the render methods; order matters because a click goes to the first
     * rectangle that contains it.
     */
    private final List<Hit> hits = new ArrayList<>();

    // the altar in question, so pins/checks persist per Armory altar
    private final class_5321<class_1937> altarDim;
    /**
     * Without a position nothing is restored or saved. saveSelection checks only the position, so
     * a null dimension with a set position is still passed to the store.
     */
    private final class_2338 altarPos;

    /**
     * No-altar form: pins and checks exist only for this screen instance.
     */
    public ArmoryScreen(List<GearScan.Agg> aggs) {
        this(aggs, null, null);
    }

    public ArmoryScreen(List<GearScan.Agg> aggs,
            class_5321<class_1937> dim,
            class_2338 pos) {
        super(class_2561.method_43470("The Armory"));
        // A null list becomes empty so the loops over aggs never see null.
        this.aggs = aggs == null ? new ArrayList<>() : aggs;
        this.altarDim = dim;
        this.altarPos = pos;
    }

    /**
     * Called after every pin or check change so the store always mirrors the current sets for this
     * altar.
     */
    private void saveSelection() {
        if (altarPos != null) ArmorySelectionStore.put(altarDim, altarPos, checked, pins);
    }

    @Override
    protected void method_25426() {
        this.left = MARGIN;
        this.right = this.field_22789 - MARGIN;

        // restore this altar's pinned stats + selected pieces, once (on first open)
        if (altarPos != null && checked.isEmpty() && pins.isEmpty()) {
            ArmorySelectionStore.Sel sel = ArmorySelectionStore.get(altarDim, altarPos);
            pins.addAll(sel.pins());
            Set<String> present = new HashSet<>();
            for (GearScan.Agg a : aggs) present.add(a.gear().key());
            for (String k : sel.checked()) if (present.contains(k)) checked.add(k);
        }

        // Tabs sit between y 40 and 56; rail, cards and detail panel start at 64.
        this.tabY0 = 40;
        this.tabY1 = 56;
        this.contentTop = 64;
        this.listBottom = this.field_22790 - MARGIN;

        // columns: rail | cards | detail
        this.railX0 = left;   this.railX1 = left + 130;
        this.detailX1 = right; this.detailX0 = right - 190;
        this.cardsX0 = railX1 + 10; this.cardsX1 = detailX0 - 10;

        // The search box spans the card column less 2 px on each side; the responder rebuilds the
        // view on every text change, which also resets the scroll.
        this.search = new class_342(this.field_22793, cardsX0 + 2, contentTop, cardsX1 - cardsX0 - 4,
                16, class_2561.method_43470("Search gear"));
        this.search.method_47404(class_2561.method_43470("Search gear..."));
        this.search.method_1863(s -> rebuildView());
        this.method_37063(search);

        // Built once here so the first frame already reflects the restored pins in the sort order.
        rebuildView();
    }

    private void rebuildView() {
        // Before method_25426 creates the search box, an empty query string is used instead of
        // reading it.
        List<GearScan.Agg> v = GearIndex.search(aggs, search == null ? "" : search.method_1882());
        v = GearIndex.filter(v, classFilter, null);
        // Pins go into the sort, so pinning a stat can reorder the cards. Scroll returns to the
        // top so an old offset cannot point past a shorter list.
        this.view = GearIndex.sort(v, sortMode, pins);
        this.cardsScroll = 0;
    }

    /** The backdrop is drawn first by render below, so the base render draws none over the content. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {}

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // Calls the base backdrop directly because this class overrides it with an empty method,
        // then paints an opaque full-screen fill over it.
        super.method_25420(g, mx, my, delta);
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF0A0A12);
        // Cleared before anything is drawn, so rectangles from the other tab or an old layout stop
        // being clickable.
        hits.clear();

        g.method_51433(this.field_22793, "§6§lThe Armory", left, 14, 0xFFFFD24D, true);
        // Sums counts over aggs, not view, so the header total ignores search and class filter.
        int total = 0; for (GearScan.Agg a : aggs) total += a.count();
        String sub = "§7" + total + " piece" + (total == 1 ? "" : "s");
        g.method_51433(this.field_22793, sub, left + this.field_22793.method_1727("The Armory") + 12, 16, 0xFF9AA0AC, false);
        String esc = "Esc to close";
        g.method_51433(this.field_22793, "§8" + esc, right - this.field_22793.method_1727(esc), 6, 0xFF808080, false);

        renderTabs(g, mx, my);

        // Set every frame from the current tab, so switching tabs needs no separate show or hide
        // step.
        search.field_22764 = tab == TAB_USE;
        if (tab == TAB_USE) {
            renderVaultTab(g, mx, my);
        } else {
            renderDepositTab(g, mx, my);
        }

        // Runs after the custom content, so whatever the base render draws lands on top of it.
        super.method_25394(g, mx, my, delta);
    }

    // ---- tabs -----------------------------------------------------------
    private void renderTabs(class_332 g, int mx, int my) {
        // Array position is the tab index stored in the hit, so index 0 matches TAB_USE.
        String[] names = {"Vault", "Deposit and manage"};
        int x = left;
        for (int i = 0; i < names.length; i++) {
            // Text width plus 26: 13 px of padding on each side, since the label is drawn at x +
            // 13.
            int w = this.field_22793.method_1727(names[i]) + 26;
            boolean sel = i == tab, hov = in(x, tabY0, x + w, tabY1, mx, my);
            g.method_25294(x, tabY0, x + w, tabY1, sel ? 0xFF24242E : (hov ? 0xFF1C1C24 : 0xFF15151B));
            if (sel) g.method_25294(x, tabY1 - 2, x + w, tabY1, 0xFFFFD24D);
            g.method_51433(this.field_22793, (sel ? "§e" : "§7") + names[i], x + 13, tabY0 + 4, 0xFFFFFFFF, false);
            hits.add(new Hit(x, tabY0, x + w, tabY1, "tab", String.valueOf(i)));
            x += w + 4;
        }
        // refresh
        String rf = "⟳ Refresh"; int rfw = this.field_22793.method_1727(rf) + 16, rfx = right - rfw;
        boolean rfHov = in(rfx, tabY0, right, tabY1, mx, my);
        g.method_25294(rfx, tabY0, right, tabY1, rfHov ? 0xFF24242E : 0xFF161C27);
        drawBorder(g, rfx, tabY0, right, tabY1, 0xFF33506E);
        // While a scan runs the label turns grey, but the hit is still added, so a click during a
        // scan requests another one.
        g.method_51433(this.field_22793, cody.bgplus.client.armory.ArmoryFeature.scanning() ? "§8Scanning..." : "§b" + rf,
                rfx + 8, tabY0 + 4, 0xFFFFFFFF, false);
        hits.add(new Hit(rfx, tabY0, right, tabY1, "refresh", null));

        g.method_25294(left, tabY1, right, tabY1 + 1, 0xFF2A2A32);
    }

    // ---- Vault tab: browse, withdraw, inspect ---------------------------
    private void renderVaultTab(class_332 g, int mx, int my) {
        renderRail(g, mx, my);
        renderCards(g, mx, my);
        renderDetail(g, mx, my);

        // bulk-withdraw bar across the card column while rows are ticked
        if (!checked.isEmpty()) {
            // The bar fills the last 16 px of the list area; cardsBottom pulls the card region up
            // by 20 px, leaving a 4 px gap above the bar.
            int by0 = listBottom - 16, by1 = listBottom;
            boolean hov = in(cardsX0, by0, cardsX1, by1, mx, my);
            g.method_25294(cardsX0, by0, cardsX1, by1, hov ? 0xFF2E4A2E : 0xFF1D2A20);
            drawBorder(g, cardsX0, by0, cardsX1, by1, 0xFF3E6E3E);
            // Centred on the card column; drawCenteredPlain ignores the formatting codes when
            // measuring.
            drawCenteredPlain(g, "§a" + checked.size() + " selected  ·  Withdraw selected", (cardsX0 + cardsX1) / 2, by0 + 4, 0xFFFFFFFF);
            // First in the list, so a card half-hidden under the bar can't take its click.
            hits.add(0, new Hit(cardsX0, by0, cardsX1, by1, "withdrawsel", null));
        }
    }

    /**
     * 20 is the 16 px bar plus a 4 px gap. It applies only while at least one piece is ticked.
     */
    private int cardsBottom() { return checked.isEmpty() ? listBottom : listBottom - 20; }

    private void renderRail(class_332 g, int mx, int my) {
        int y = contentTop;
        // Counts come from aggs, so rail numbers stay fixed while the search text or the selected
        // class changes.
        Map<String, Integer> counts = GearIndex.classCounts(aggs);
        int all = 0; for (int c : counts.values()) all += c;

        g.method_51433(this.field_22793, "§8CLASS", railX0, y, 0xFF6A6A78, false); y += 11;
        // The All row carries a null value; railRow turns it into an empty hit argument, and
        // handle maps that back to null.
        y = railRow(g, mx, my, y, "All", null, all, classFilter == null);
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            y = railRow(g, mx, my, y, classLabel(e.getKey()), e.getKey(), e.getValue(),
                    e.getKey().equalsIgnoreCase(classFilter));
        }
        y += 8;
        g.method_51433(this.field_22793, "§8SORT", railX0, y, 0xFF6A6A78, false); y += 11;
        y = sortRow(g, mx, my, y, "Class → score", GearIndex.Sort.CLASS_SCORE);
        y = sortRow(g, mx, my, y, "Score", GearIndex.Sort.SCORE);
        y = sortRow(g, mx, my, y, "Slot", GearIndex.Sort.SLOT);

        if (!pins.isEmpty()) {
            y += 8;
            g.method_51433(this.field_22793, "§8PINNED STATS", railX0, y, 0xFF6A6A78, false); y += 11;
            for (String key : new ArrayList<>(pins)) {
                // The label width leaves 14 px for the x marker drawn at the right of the row.
                String label = shorten(prettyStat(key), railX1 - railX0 - 14);
                g.method_25294(railX0, y, railX1, y + 12, 0xFF1D2632);
                g.method_51433(this.field_22793, "§b" + label, railX0 + 4, y + 2, 0xFF9CC4EE, false);
                g.method_51433(this.field_22793, "§7x", railX1 - 8, y + 2, 0xFF9AA0AC, false);
                // The whole row, not just the x, removes the pin.
                hits.add(new Hit(railX0, y, railX1, y + 12, "unpin", key));
                y += 14;
            }
        }
    }

    /**
     * Draws one class row and returns the next y, 14 px lower. The hover test covers y to y+13,
     * while the background and hit cover y-1 to y+12.
     */
    private int railRow(class_332 g, int mx, int my, int y, String label, String value, int count, boolean sel) {
        boolean hov = in(railX0, y, railX1, y + 13, mx, my);
        if (sel || hov) g.method_25294(railX0, y - 1, railX1, y + 12, sel ? 0xFF2A3340 : 0xFF1C1C24);
        // The All row uses a fixed light colour; class rows use classColor, which also returns
        // light for a null value.
        int col = "All".equals(label) ? 0xFFE8E8EE : classColor(value);
        g.method_51433(this.field_22793, label, railX0 + 4, y + 1, sel ? 0xFFFFFFFF : col, false);
        String c = String.valueOf(count);
        g.method_51433(this.field_22793, "§8" + c, railX1 - this.field_22793.method_1727(c) - 4, y + 1, 0xFF6A6A78, false);
        hits.add(new Hit(railX0, y - 1, railX1, y + 12, "class", value == null ? "" : value));
        return y + 14;
    }

    private int sortRow(class_332 g, int mx, int my, int y, String label, GearIndex.Sort mode) {
        boolean sel = sortMode == mode, hov = in(railX0, y, railX1, y + 13, mx, my);
        if (sel || hov) g.method_25294(railX0, y - 1, railX1, y + 12, sel ? 0xFF2A3340 : 0xFF1C1C24);
        g.method_51433(this.field_22793, (sel ? "§e" : "§7") + label, railX0 + 4, y + 1, 0xFFFFFFFF, false);
        // The hit carries the enum constant name, which handle turns back into a Sort with
        // valueOf.
        hits.add(new Hit(railX0, y - 1, railX1, y + 12, "sort", mode.name()));
        return y + 14;
    }

    private void renderCards(class_332 g, int mx, int my) {
        // 22 px below contentTop: the 16 px search box and a 6 px gap.
        final int top = contentTop + 22;     // below the search box
        final int bottom = cardsBottom();
        g.method_44379(cardsX0, top, cardsX1, bottom);

        // Cards are laid out in screen coordinates shifted up by the scroll offset; y keeps
        // advancing for off-screen rows so the total height is measured too.
        int y = top - cardsScroll;
        String lastClass = null;
        final int rowH = 34;
        for (GearScan.Agg a : view) {
            GearItem gi = a.gear();

            // class header when grouping by class
            if (sortMode == GearIndex.Sort.CLASS_SCORE && !gi.className().equals(lastClass)) {
                lastClass = gi.className();
                // Drawn only when the header overlaps the visible band; y still advances either
                // way.
                if (y + 12 > top && y < bottom) {
                    g.method_51433(this.field_22793, "§l" + colorTag(classColor(gi.className())) + gi.classLabel()
                            + " §8· " + classCount(gi.className()), cardsX0, y + 2, 0xFFFFFFFF, false);
                }
                y += 14;
            }

            // Each card takes 34 px plus a 3 px gap. For example, ten cards in two classes give
            // 2*14 + 10*37 = 398 px of content.
            if (y + rowH > top && y < bottom) renderCard(g, mx, my, a, y, rowH);
            y += rowH + 3;
        }

        g.method_44380();
        // Content height excludes the scroll shift. The scroll is then clamped to content minus
        // viewport, for example 398 - 200 = 198, or 0 when everything fits.
        cardsContentH = (y + cardsScroll) - top;
        this.cardsScroll = Math.max(0, Math.min(this.cardsScroll, Math.max(0, cardsContentH - (bottom - top))));
        scrollbar(g, cardsX1 - 2, top, bottom, cardsScroll, cardsContentH, bottom - top);

        // Shown whenever view is empty, whether no gear was loaded or the search and filter
        // matched nothing.
        if (view.isEmpty()) {
            g.method_51433(this.field_22793, "§8Open your gear chests once, then reopen the Armory.", cardsX0, top + 4, 0xFFFFFFFF, false);
        }
    }

    private void renderCard(class_332 g, int mx, int my, GearScan.Agg a, int y, int rowH) {
        GearItem gi = a.gear();
        // selectedKey may be null; equals(null) is false, so nothing is highlighted.
        boolean sel = gi.key().equals(selectedKey);
        boolean hov = in(cardsX0, y, cardsX1, y + rowH, mx, my);
        boolean isChecked = checked.contains(gi.key());
        boolean fav = ArmoryFeature.isFavourite(gi.key());

        g.method_25294(cardsX0, y, cardsX1, y + rowH, sel ? 0xFF202A38 : (hov ? 0xFF171C26 : 0xFF12161F));
        drawBorder(g, cardsX0, y, cardsX1, y + rowH, sel ? 0xFFFFD24D : rarityBorder(gi.rarity()));
        // The 3 px stripe on the left edge uses rollColor, grey when the roll is unknown.
        g.method_25294(cardsX0, y, cardsX0 + 3, y + rowH, rollColor(gi));    // roll-health stripe

        // check box (bulk withdraw)
        int cbx = cardsX0 + 8, cby = y + rowH / 2 - 6;
        g.method_25294(cbx, cby, cbx + 12, cby + 12, isChecked ? 0xFF3E6E3E : 0xFF1B1B22);
        drawBorder(g, cbx, cby, cbx + 12, cby + 12, isChecked ? 0xFF6D8A4A : 0xFF3A4152);
        if (isChecked) g.method_51433(this.field_22793, "§a✔", cbx + 2, cby + 2, 0xFFFFFFFF, false);
        // The hit is 4 px wider than the box on each side and clipped to the visible list band, so
        // a card half scrolled under the search box or the withdraw bar only reacts where it
        // shows.
        hits.add(new Hit(cbx - 4, Math.max(y, contentTop + 22), cbx + 16, Math.min(y + rowH, cardsBottom()), "check", gi.key()));

        // icon
        int ix = cbx + 18;
        if (!a.icon().method_7960()) g.method_51427(a.icon(), ix, y + rowH / 2 - 8);

        // % (right-aligned)
        String roll = gi.rollKnown() ? gi.rollPercent() + "%" : "—";
        int rw = this.field_22793.method_1727(roll);
        g.method_51433(this.field_22793, colorTag(rollColor(gi)) + roll, cardsX1 - rw - 8, y + 5, 0xFFFFFFFF, false);

        // name
        int tx = ix + 22;
        // The name gets what is left after the icon, the right-aligned roll text and 12 px of
        // spacing.
        int nameMax = cardsX1 - rw - 12 - tx;
        // A blank display name falls back to the base item id.
        String nm = shorten(gi.name().isBlank() ? gi.baseItemId() : gi.name(), nameMax);
        g.method_51433(this.field_22793, colorTag(rarityColor(gi.rarity())) + nm + (fav ? " §e✦" : ""), tx, y + 5, 0xFFFFFFFF, false);

        // small stat preview
        String preview = statPreview(gi, a.bundled());
        g.method_51433(this.field_22793, "§7" + shorten(preview, cardsX1 - 8 - tx), tx, y + 18, 0xFF9AA0AC, false);

        // click anywhere on the card body selects it (detail panel)
        hits.add(new Hit(ix, Math.max(y, contentTop + 22), cardsX1, Math.min(y + rowH, cardsBottom()), "select", gi.key()));
    }

    /**
     * Joins the first three stats as "label value" pairs and adds an ellipsis when a fourth
     * exists. With no stats it shows the slot instead. For example, five stats give "A 1, B 2, C
     * 3…".
     */
    private String statPreview(GearItem gi, boolean bundled) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (ItemTooltips.GearStatLine s : gi.stats()) {
            // The count is checked before appending, so the ellipsis appears only when there are
            // more than three stats.
            if (n >= 3) { sb.append("…"); break; }
            if (n > 0) sb.append(", ");
            sb.append(s.label()).append(' ').append(s.valueStr());
            n++;
        }
        if (n == 0) sb.append(gi.slot());
        if (bundled) sb.append("  · in bundle");
        return sb.toString();
    }

    private static int rarityBorder(String rarity) {
        int c = rarityColor(rarity);
        // Keeps the rarity RGB and replaces its alpha with 0x66, so the border is a translucent
        // version of the rarity colour.
        return 0x66000000 | (c & 0xFFFFFF);
    }

    // ---- detail panel ---------------------------------------------------
    private void renderDetail(class_332 g, int mx, int my) {
        g.method_25294(detailX0, contentTop, detailX1, listBottom, 0xFF12161F);
        drawBorder(g, detailX0, contentTop, detailX1, listBottom, 0xFF262B38);

        // May return a piece that the current filter hides, via the aggs fallback.
        GearScan.Agg sel = selected();
        if (sel == null) {
            g.method_51433(this.field_22793, "§8Select a piece", detailX0 + 10, contentTop + 10, 0xFFFFFFFF, false);
            return;
        }
        GearItem gi = sel.gear();
        int x = detailX0 + 10; int y = contentTop + 9;
        if (!sel.icon().method_7960()) g.method_51427(sel.icon(), x, y);
        // The name width reserves 22 px for the icon and about 20 px for the favourite star at the
        // right edge.
        g.method_51433(this.field_22793, colorTag(rarityColor(gi.rarity())) + shorten(gi.name(), detailX1 - x - 22 - 20), x + 22, y + 2, 0xFFFFFFFF, false);

        // favourite star (excluded from salvage)
        boolean fav = ArmoryFeature.isFavourite(gi.key());
        g.method_51433(this.field_22793, fav ? "§e✦" : "§8✧", detailX1 - 16, y + 2, 0xFFFFFFFF, false);
        // Favourite state lives in ArmoryFeature and is read again every frame, so this screen
        // keeps no copy of it.
        hits.add(new Hit(detailX1 - 20, y - 2, detailX1, y + 12, "fav", gi.key()));
        y += 13;
        // The tier suffix is shown only for tiers above zero.
        g.method_51433(this.field_22793, "§7" + gi.rarity() + (gi.tier() > 0 ? " · T" + gi.tier() : "") + " §8· §7" + gi.classLabel() + " " + gi.slot(), x, y, 0xFF9AA0AC, false);
        y += 14;

        // roll badge
        String roll = gi.rollKnown() ? gi.rollPercent() + "%" : "—";
        g.method_25294(x, y, detailX1 - 10, y + 16, 0xFF161C27);
        g.method_51433(this.field_22793, colorTag(rollColor(gi)) + "§l" + roll, x + 5, y + 4, 0xFFFFFFFF, false);
        g.method_51433(this.field_22793, "§8weighted roll", x + 5 + this.field_22793.method_1727(roll) + 6, y + 5, 0xFF6A6A78, false);
        y += 22;

        g.method_51433(this.field_22793, "§8STATS", x, y, 0xFF6A6A78, false); y += 11;
        for (ItemTooltips.GearStatLine s : gi.stats()) {
            boolean pinned = pins.contains(s.key());
            int col = tierColor(s.tier());
            g.method_51433(this.field_22793, colorTag(col) + shorten(s.label(), 96), x, y, 0xFFFFFFFF, false);
            g.method_51433(this.field_22793, "§f" + s.valueStr(), detailX1 - 10 - this.field_22793.method_1727(s.valueStr()), y, 0xFFFFFFFF, false);
            if (pinned) g.method_51433(this.field_22793, "§b•", x - 4, y, 0xFF9CC4EE, false);
            // Every stat row toggles its pin. The hit starts 6 px left of the text so it includes
            // the pinned dot drawn at x - 4.
            hits.add(new Hit(x - 6, y - 1, detailX1 - 10, y + 9, "pin", s.key()));
            y += 11;
        }

        y += 6;
        // Buttons stack because detailButton returns the y for the next one.
        y = detailButton(g, mx, my, y, "§bWithdraw", "withdraw", gi.key(), 0xFF1D2A20, 0xFF3E6E3E);
        detailButton(g, mx, my, y, "§cSalvage → Scrap", "salvage", gi.key(), 0xFF2A1E1E, 0xFF5A2E2E);
    }

    /**
     * 16 px button spanning the panel less 10 px on each side; returns y1 + 6 for the next
     * element.
     */
    private int detailButton(class_332 g, int mx, int my, int y, String label, String action, String arg, int bg, int border) {
        int x0 = detailX0 + 10, x1 = detailX1 - 10, y1 = y + 16;
        boolean hov = in(x0, y, x1, y1, mx, my);
        g.method_25294(x0, y, x1, y1, hov ? lighten(bg) : bg);
        drawBorder(g, x0, y, x1, y1, border);
        drawCenteredPlain(g, label, (x0 + x1) / 2, y + 4, 0xFFFFFFFF);
        hits.add(new Hit(x0, y, x1, y1, action, arg));
        return y1 + 6;
    }

    // ---- Deposit tab: 2-col (left: deposit inventory, right: mass-salvage) ----
    private void renderDepositTab(class_332 g, int mx, int my) {
        class_310 mc = class_310.method_1551();
        // Two equal columns with a 12 px gutter. For example, right - left = 448 gives columns of
        // (448 - 12) / 2 = 218 px.
        int colW = (right - left - 12) / 2;
        int lx0 = left, lx1 = left + colW;
        int rx0 = lx1 + 12, rx1 = right;
        int y = contentTop + 6;

        // Throttled inside, so calling this every frame rescans the inventory at most every 250
        // ms.
        recomputeDepositCounts(mc);

        // ---- LEFT: Deposit from inventory ----
        g.method_51433(this.field_22793, "§8DEPOSIT", lx0, y, 0xFF6A6A78, false); y += 12;
        g.method_25294(lx0, y, lx1, y + 30, 0xFF12161F);
        drawBorder(g, lx0, y, lx1, y + 30, 0xFF262B38);
        g.method_51433(this.field_22793, "§7In your inventory", lx0 + 8, y + 5, 0xFF9AA0AC, false);
        g.method_51433(this.field_22793, "§f" + depoGear + " gear §8· §f" + depoBundles + " bundle"
                + (depoBundles == 1 ? "" : "s") + " §8(" + depoPieces + " inside)", lx0 + 8, y + 17, 0xFFFFFFFF, false);
        y += 38;
        y = wideButton(g, mx, my, lx0, lx1, y, "§aDeposit all gear in inventory", "depositgear", 0xFF1D2A20, 0xFF3E6E3E);
        y = wideButton(g, mx, my, lx0, lx1, y, "§bDeposit bundles from inventory", "depositbundles", 0xFF161C27, 0xFF33506E);
        g.method_51433(this.field_22793, "§8Won't touch equipped, hotbar, or favourited items.", lx0, y + 2, 0xFF6A6A78, false);

        // ---- RIGHT: Mass-salvage ----
        int sy = contentTop + 6;
        ModConfig cfg = ModConfig.get();
        // Read from config each frame, so changes from adjustThreshold show immediately.
        int thr = cfg.armorySalvageThreshold;

        g.method_51433(this.field_22793, "§8MASS-SALVAGE", rx0, sy, 0xFF6A6A78, false); sy += 12;
        g.method_25294(rx0, sy, rx1, sy + 96, 0xFF12161F);
        drawBorder(g, rx0, sy, rx1, sy + 96, 0xFF5A2E2E);
        int iy = sy + 8;
        g.method_51433(this.field_22793, "§7Salvage inventory gear under", rx0 + 8, iy, 0xFF9AA0AC, false);
        g.method_51433(this.field_22793, "§6§l" + thr + "%", rx1 - 8 - this.field_22793.method_1727(thr + "%"), iy, 0xFFFFD24D, false);
        // 14 by 11 px minus and plus hit boxes sit under the percentage; their labels are drawn 2
        // px lower at iy + 12.
        hits.add(new Hit(rx1 - 40, iy + 10, rx1 - 26, iy + 21, "thr-", null));
        hits.add(new Hit(rx1 - 24, iy + 10, rx1 - 10, iy + 21, "thr+", null));
        g.method_51433(this.field_22793, "§8[-]", rx1 - 40, iy + 12, 0xFF9AA0AC, false);
        g.method_51433(this.field_22793, "§8[+]", rx1 - 24, iy + 12, 0xFF9AA0AC, false);

        iy += 20;
        g.method_25294(rx0 + 6, iy, rx1 - 6, iy + 26, 0xFF1A1013);
        g.method_51433(this.field_22793, "§cPreview: §f" + salvageCand + "§c piece" + (salvageCand == 1 ? "" : "s") + " in your inventory",
                rx0 + 12, iy + 4, 0xFFFFFFFF, false);
        g.method_51433(this.field_22793, "§8§e✦§8 " + salvageFav + " favourited excluded", rx0 + 12, iy + 15, 0xFF6A6A78, false);
        iy += 32;

        boolean enabled = cfg.armorySalvageEnabled;
        // Armed only while salvage is enabled and the last arming click was under ARM_MS ago; the
        // label and fill switch to the confirm look.
        boolean armed = enabled && (System.currentTimeMillis() - massArmedMs) < ARM_MS;
        boolean can = salvageCand > 0 && enabled;
        // Label priority: disabled, then nothing under the threshold, then armed confirm, then the
        // normal count.
        String lbl = !enabled ? "§8Salvage off - enable it in Settings"
                : salvageCand == 0 ? "§8Nothing under " + thr + "%"
                : armed ? "§c§lConfirm - salvage " + salvageCand
                : "§cSalvage " + salvageCand + " piece" + (salvageCand == 1 ? "" : "s");
        g.method_25294(rx0 + 6, iy, rx1 - 6, iy + 16, can ? (armed ? 0xFF3A1E1E : 0xFF241616) : 0xFF1A1A20);
        drawBorder(g, rx0 + 6, iy, rx1 - 6, iy + 16, 0xFF5A2E2E);
        drawCenteredPlain(g, lbl, (rx0 + rx1) / 2, iy + 4, 0xFFFFFFFF);
        // The hit exists only when salvage is enabled and there are candidates, so clicks on a
        // disabled or empty button do nothing.
        if (can) hits.add(new Hit(rx0 + 6, iy, rx1 - 6, iy + 16, "masssalvage", null));
    }

    /**
     * 20 px full-column button with a left-aligned label; returns y1 + 6 for the next element.
     */
    private int wideButton(class_332 g, int mx, int my, int x0, int x1, int y, String label, String action, int bg, int border) {
        int y1 = y + 20;
        boolean hov = in(x0, y, x1, y1, mx, my);
        g.method_25294(x0, y, x1, y1, hov ? lighten(bg) : bg);
        drawBorder(g, x0, y, x1, y1, border);
        g.method_51433(this.field_22793, label, x0 + 8, y + 6, 0xFFFFFFFF, false);
        hits.add(new Hit(x0, y, x1, y1, action, null));
        return y1 + 6;
    }

    // ---- input ---------------------------------------------------------
    @Override
    public boolean method_25402(double mxd, double myd, int button) {
        // If the base handler takes the click, the custom hits are not checked.
        if (super.method_25402(mxd, myd, button)) return true;
        // Only button 0 triggers hits; other buttons fall through as unhandled.
        if (button != 0) return false;
        int mx = (int) mxd, my = (int) myd;
        // Uses the rectangles from the last frame; the first match wins, which is why the withdraw
        // bar is inserted at index 0.
        for (Hit h : hits) {
            if (mx >= h.x0() && mx < h.x1() && my >= h.y0() && my < h.y1()) { handle(h.action(), h.arg()); return true; }
        }
        return false;
    }

    private void handle(String action, String arg) {
        class_310 mc = class_310.method_1551();
        switch (action) {
            case "tab" -> { this.tab = Integer.parseInt(arg); click(); }
            case "refresh" -> { click(); cody.bgplus.client.armory.ArmoryFeature.requestScan(); }
            // An empty argument from the All row clears the filter to null.
            case "class" -> { this.classFilter = (arg == null || arg.isEmpty()) ? null : arg; rebuildView(); click(); }
            case "sort" -> { this.sortMode = GearIndex.Sort.valueOf(arg); rebuildView(); click(); }
            case "select" -> { this.selectedKey = arg; click(); }
            // remove returns false when the key was absent, so one branch toggles it; the change
            // is saved right away.
            case "check" -> { if (!checked.remove(arg)) checked.add(arg); saveSelection(); click(); }
            // Favourites are stored by ArmoryFeature, not in the per-altar selection store.
            case "fav" -> { ArmoryFeature.toggleFavourite(arg); click(); }
            // Pins feed the sort, so the view is rebuilt as well as saved.
            case "pin" -> { if (!pins.remove(arg)) pins.add(arg); rebuildView(); saveSelection(); click(); }
            case "unpin" -> { pins.remove(arg); rebuildView(); saveSelection(); click(); }
            case "withdraw" -> { click(); cody.bgplus.client.armory.ArmoryFeature.requestWithdraw(arg); }
            // Sends a copy of the checked keys; the ticks stay set after the request.
            case "withdrawsel" -> { if (!checked.isEmpty()) { click(); cody.bgplus.client.armory.ArmoryFeature.requestWithdrawAll(new ArrayList<>(checked)); } }
            case "salvage" -> { click(); cody.bgplus.client.armory.ArmoryFeature.requestSalvage(arg); }   // arg=key: single piece
            case "depositgear" -> { click(); cody.bgplus.client.armory.ArmoryFeature.requestDepositGear(); }
            case "depositbundles" -> { click(); cody.bgplus.client.armory.ArmoryFeature.requestDepositBundles(); }
            case "thr-" -> { adjustThreshold(-5); click(); }
            case "thr+" -> { adjustThreshold(5); click(); }
            // Two-click confirm: the first click, or any click after the window has lapsed, only
            // records the time; a click within ARM_MS resets the timer and requests the mass
            // salvage.
            case "masssalvage" -> {
                if (System.currentTimeMillis() - massArmedMs < ARM_MS) {
                    massArmedMs = 0L; click(); cody.bgplus.client.armory.ArmoryFeature.requestMassSalvage();
                } else { massArmedMs = System.currentTimeMillis(); click(); }
            }
            default -> { }
        }
    }

    /**
     * Steps of 5 clamped to 0 to 100, so 95 + 5 gives 100 and 100 + 5 stays 100. The value is
     * written back through the AutoConfig holder.
     */
    private void adjustThreshold(int d) {
        ModConfig c = ModConfig.get();
        c.armorySalvageThreshold = Math.max(0, Math.min(100, c.armorySalvageThreshold + d));
        AutoConfig.getConfigHolder(ModConfig.class).save();
        depoCountAt = 0L; // force the preview to recount
    }

    @Override
    public boolean method_25401(double mxd, double myd, double dx, double dy) {
        // The wheel scrolls cards only on the Vault tab with the pointer in the card column;
        // otherwise the base handler gets the event.
        if (tab == TAB_USE && mxd >= cardsX0 && mxd < cardsX1) {
            int top = contentTop + 22;
            int max = Math.max(0, cardsContentH - (cardsBottom() - top));
            // Each wheel unit moves 22 px, and a positive dy scrolls up. For example, scroll 30
            // with dy -1 becomes 52, then clamped to the measured maximum.
            this.cardsScroll = Math.max(0, Math.min(max, cardsScroll - (int) (dy * 22)));
            return true;
        }
        return super.method_25401(mxd, myd, dx, dy);
    }

    // ---- helpers --------------------------------------------------------
    private GearScan.Agg selected() {
        // Looks in view first, then in the whole loaded set, so the detail panel can outlive a
        // filter.
        if (selectedKey == null) return null;
        for (GearScan.Agg a : view) if (a.gear().key().equals(selectedKey)) return a;
        // fall back to anywhere in the loaded set (detail can outlive a filter)
        for (GearScan.Agg a : aggs) if (a.gear().key().equals(selectedKey)) return a;
        return null;
    }

    private int classCount(String className) {
        // Counts within view, so class header totals follow the search and filter, unlike the rail
        // counts taken from aggs.
        int n = 0; for (GearScan.Agg a : view) if (a.gear().className().equals(className)) n++;
        return n;
    }

    private void recomputeDepositCounts(class_310 mc) {
        long now = System.currentTimeMillis();
        // Cached counts are reused when the last recount was under 250 ms ago.
        if (now - depoCountAt < 250) return; depoCountAt = now;
        // slot tracks the position of each stack as the loop walks field_7547, so the first nine
        // positions are treated as hotbar.
        int gear = 0, bundles = 0, pieces = 0, cand = 0, fav = 0, slot = 0;
        int thr = ModConfig.get().armorySalvageThreshold;
        if (mc.field_1724 != null) for (class_1799 s : mc.field_1724.method_31548().field_7547) {
            // Hotbar slots (0-8) and favourites are not deposited, so only salvage counts them.
            boolean hotbar = slot++ < 9;
            // A non-hotbar stack counts as a bundle if it matches class_1802.field_27023 or
            // carries the field_49650 component; pieces counts gear stacks inside its contents.
            if (!hotbar && (s.method_31574(class_1802.field_27023) || s.method_57826(class_9334.field_49650))) {
                bundles++;
                class_9276 bc = s.method_57824(class_9334.field_49650);
                if (bc != null) for (class_1799 in : bc.method_59707().toList())
                    if (GearParser.isGear(in)) pieces++;
            }
            // Every stack is parsed, including bundles and hotbar slots.
            Optional<GearItem> e = GearParser.parse(s);
            if (e.isPresent()) {
                GearItem g = e.get(); boolean f = ArmoryFeature.isFavourite(g.key());
                // Deposit totals skip hotbar stacks and favourites. Salvage counting includes
                // hotbar stacks.
                if (!hotbar && !f) gear++;
                // Only known rolls strictly below the threshold count, with favourites tallied
                // apart. With threshold 40, a roll of 39 counts and 40 does not.
                if (g.rollKnown() && g.rollPercent() < thr) { if (f) fav++; else cand++; } }
        }
        depoGear = gear; depoBundles = bundles; depoPieces = pieces;
        salvageCand = cand; salvageFav = fav;
    }

    private void click() {
        // Plays class_3417.field_15015 built with method_4757 and the values 1.0F and 0.4F; every
        // handle branch that acts calls this.
        class_310.method_1551().method_1483()
                .method_4873(class_1109.method_4757(
                        class_3417.field_15015.comp_349(), 1.0F, 0.4F));
    }

    // ---- colour / label maps ----
    private static int classColor(String className) {
        // Matching is case-insensitive; null gets the light default and unknown classes a gold
        // colour.
        if (className == null) return 0xFFE8E8EE;
        return switch (className.toUpperCase(Locale.ROOT)) {
            case "WARRIOR" -> 0xFFE2725B;
            case "GUARDIAN" -> 0xFF5B9BD5;
            case "ARCHER" -> 0xFF7BC96F;
            case "MAGE" -> 0xFFB98CE0;
            case "HEALER" -> 0xFF4FD0C0;
            case "GENERIC" -> 0xFF9AA0AC;
            default -> 0xFFC9A227;
        };
    }

    /**
     * Lowercases, turns underscores into spaces and capitalises the first letter, so "GUARDIAN"
     * becomes "Guardian"; null or blank gives "Gear".
     */
    private static String classLabel(String className) {
        if (className == null || className.isBlank()) return "Gear";
        String s = className.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static int rarityColor(String rarity) { return VaultStyle.rarityColor(rarity); }

    private static int rollColor(GearItem g) {
        if (!g.rollKnown()) return 0xFF6A6A78;
        int p = g.rollPercent();
        // 75 and up is green, 50 to 74 amber and below 50 red, so 74 gives amber; unknown rolls
        // are grey.
        return p >= 75 ? 0xFF97C459 : p >= 50 ? 0xFFE9B04D : 0xFFC46A6A;
    }

    private static int tierColor(int tier) {
        // Only tiers 0, 1 and 2 get their own colour; any other tier is grey.
        return switch (tier) {
            case 0 -> 0xFF7A5A5A;
            case 1 -> 0xFF97C459;
            case 2 -> 0xFFE9B04D;
            default -> 0xFF9AA0AC;
        };
    }

    /**
     * Same transformation as classLabel, so "CRIT_DAMAGE" becomes "Crit damage"; an empty key
     * stays empty.
     */
    private static String prettyStat(String key) {
        if (key == null) return "";
        String s = key.toLowerCase(Locale.ROOT).replace('_', ' ');
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Drops one character at a time until the text plus an ellipsis fits. At least one character
     * is kept, so the result can still be wider than maxPx.
     */
    private String shorten(String s, int maxPx) {
        if (s == null) return "";
        if (this.field_22793.method_1727(s) <= maxPx) return s;
        while (s.length() > 1 && this.field_22793.method_1727(s + "…") > maxPx) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    /**
     * Maps an ARGB colour to a formatting code with channel thresholds, and the first matching
     * rule wins. For example, 0xFF97C459 (r 151, g 196, b 89) passes the second rule and gives
     * "§a".
     */
    private static String colorTag(int argb) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        if (r > 200 && g > 180 && b < 130) return "§e";
        if (g > 160 && r < 160 && b < 160) return "§a";
        if (b > 170 && r < 150) return "§9";
        if (r > 150 && b > 150 && g < 150) return "§d";
        if (r > 180 && g < 140 && b < 140) return "§c";
        if (r > 150 && g < 120 && b < 120) return "§c";
        return "§7";
    }

    private static int lighten(int c) {
        // Adds 16 to each channel, capped at 255, and forces full alpha; 0xFF1D2A20 becomes
        // 0xFF2D3A30.
        int r = Math.min(255, ((c >> 16) & 0xFF) + 16), g = Math.min(255, ((c >> 8) & 0xFF) + 16), b = Math.min(255, (c & 0xFF) + 16);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Half-open on both axes, matching the click test, so adjacent rectangles never both match.
     */
    private boolean in(int x0, int y0, int x1, int y1, int mx, int my) { return mx >= x0 && mx < x1 && my >= y0 && my < y1; }

    private void drawBorder(class_332 g, int x0, int y0, int x1, int y1, int col) {
        // Draws four 1 px lines inside the rectangle; zero or negative sizes draw nothing.
        if (x1 <= x0 || y1 <= y0) return;
        g.method_25294(x0, y0, x1, y0 + 1, col); g.method_25294(x0, y1 - 1, x1, y1, col); g.method_25294(x0, y0, x0 + 1, y1, col); g.method_25294(x1 - 1, y0, x1, y1, col);
    }

    private void drawCenteredPlain(class_332 g, String text, int cx, int y, int col) {
        // The width is measured with each section sign and its following character removed, so
        // formatting codes do not shift the centre.
        g.method_51433(this.field_22793, text, cx - this.field_22793.method_1727(text.replaceAll("§.", "")) / 2, y, col, false);
    }

    private void scrollbar(class_332 g, int x, int y0, int y1, int s, int total, int view) {
        // Passes the largest scroll offset, content minus viewport floored at 0, instead of the
        // raw content height.
        VaultStyle.scrollbar(g, x, y0, y1, s, Math.max(0, total - view), 0xFF44506A);
    }

    @Override
    public boolean method_25421() { return false; }
}
