/*
 * Draws a two-pane help browser: a tree or flat search-result list of HelpContent entries on the
 * left, and the selected entry's article on the right, with a header and search box above. Each
 * render pass rebuilds the sidebar rows, draws them, and records hit rectangles for rows, link
 * chips and the tour and news buttons. The mouse handler tests clicks against those same records,
 * so a click only reaches what the last frame drew. select() is the one place that changes
 * selectedId and toggles branch expansion, and typing edits query, which switches the sidebar
 * between tree and search mode.
 */
package cody.bgplus.client.help;

import cody.bgplus.client.notify.NewsScreen;
import cody.bgplus.client.notify.NotificationFeed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

/**
 * Blockgame+ guide: a searchable, expandable topic tree on the left with two
 * top-level branches (the mod, and the game) and a readable article pane on the right.
 * Open it to a specific topic via {@link #open(String)}.
 */
@Environment(EnvType.CLIENT)
public class HelpScreen extends class_437 {

    /**
     * Screen to return to on close; when null, closing falls back to the superclass behaviour.
     */
    private final class_437 parent;
    /**
     * May be null or an id HelpContent does not know; renderContent then shows a placeholder
     * instead of an article.
     */
    private String selectedId;                      // topic shown in the reader
    /**
     * Ids of branches whose children are listed in the tree. addRow descends only into these,
     * select() toggles them, and init and chip clicks add a topic's ancestors so the selected row
     * is reachable.
     */
    private final Set<String> expanded = new HashSet<>();

    // panel rects
    private int marginX, top, bottom, sideX, sideW, contentX, contentW;

    // ---- dimensions / palette ----
    private static final int SIDEBAR_W = 178;
    private static final int GAP       = 12;
    private static final int PAD       = 8;   // inner padding
    private static final int INDENT    = 11;  // per tree depth
    /**
     * Colours are ARGB ints. VEIL and CARD have alpha below 0xFF, so what lies beneath shows
     * through slightly.
     */
    private static final int ACCENT     = 0xFFE0A93B;
    private static final int ACCENT_TXT = 0xFFFFD479;
    private static final int VEIL       = 0xF2101014;
    private static final int CARD       = 0xEE181820;
    private static final int LINE       = 0xFF34343F;

    // scroll state
    private int sideScroll = 0;
    private int contentScroll = 0;
    /**
     * Heights measured at the end of each render and used by the wheel handler to clamp scrolling.
     * Before the first render they are 0, so the wheel clamps to 0.
     */
    private int sideContentH = 0;
    private int contentH = 0;

    // sidebar row = an entry OR a (potentially dim) root label in the cross-content view
    private record Row(HelpEntry entry, int depth, boolean hasKids, String header) {}
    /**
     * Rebuilt from scratch by buildVisible on every frame.
     */
    private final List<Row> sideRows = new ArrayList<>();
    /**
     * sideHits and sideIds are parallel lists: entry i of one belongs to entry i of the other.
     * Rows scrolled out of view are still recorded, and the click handler filters them by the
     * panel's vertical range.
     */
    private final List<org.joml.Vector4i> sideHits = new ArrayList<>();    // x0,y0,x1,y1
    private final List<String> sideIds = new ArrayList<>();
    /**
     * Same parallel pairing as the sidebar lists, for the reader's section and related chips;
     * cleared at the start of renderContent.
     */
    private final List<org.joml.Vector4i> linkHits = new ArrayList<>();
    private final List<String> linkIds = new ArrayList<>();

    // search
    private String query = "";
    /**
     * Set once in init and shared by renderSearch and the click test for the clear button.
     */
    private int searchX0, searchY0, searchX1, searchY1;
    /**
     * Reset on every edit so the cursor is shown solid for the first 500 ms after typing.
     */
    private long blinkStart = System.currentTimeMillis();

    // setup-tour launch button + news page entry in the reader/header
    private int tbx0, tby0, tbx1, tby1; private String tourLaunchId = null;
    // "What's New" — a bright header button, shown only while there's unseen news
    private int nbx0, nby0, nbx1, nby1; private boolean newsUnread = false;

    /**
     * No parent and no selection; init then picks the first selectable entry.
     */
    public HelpScreen() { this(null, null); }
    public HelpScreen(class_437 parent, String openId) {
        super(class_2561.method_43470("Blockgame+ Guide"));
        this.parent = parent;
        // openId is not checked here; init expands its ancestors, and renderContent handles an
        // unknown id.
        this.selectedId = openId;
    }

    /**
     * The new screen has no parent, so closing it uses the superclass close behaviour rather than
     * returning to a previous screen.
     */
    public static void open(String entryId) {
        class_310.method_1551().method_1507(new HelpScreen(null, entryId));
    }

    @Override
    protected void method_25426() {
        // The layout spans marginX to field_22789 - marginX. With field_22789 = 1000: marginX =
        // 108, contentX = 108 + 178 + 12 = 298 and contentW = 892 - 298 = 594. With 600: (600 -
        // 784) / 2 is negative, so marginX = 16, contentX = 206 and contentW = 378.
        marginX = Math.max(16, (field_22789 - 784) / 2);
        top     = 64;
        bottom  = field_22790 - 16;
        sideX   = marginX;
        sideW   = SIDEBAR_W;
        contentX= sideX + sideW + GAP;
        contentW= (field_22789 - marginX) - contentX;
        // The search box spans both panels, from y 38 to 56, above the panels that start at 64.
        searchX0= sideX; searchX1 = field_22789 - marginX; searchY0 = 38; searchY1 = 56;

        // A screen opened without an id shows the first selectable entry instead of the
        // placeholder.
        if (selectedId == null) {
            HelpEntry first = firstSelectable();
            if (first != null) selectedId = first.id;
        }
        // Runs on every init call. expanded is never cleared here, so earlier expansions persist
        // across re-layouts.
        if (selectedId != null) for (String a : HelpContent.ancestors(selectedId)) expanded.add(a);
    }

    /**
     * Returns the first entry in HelpContent.all() order that has content. If none has content it
     * falls back to the first entry, and it returns null when the list is empty.
     */
    private HelpEntry firstSelectable() {
        for (HelpEntry e : HelpContent.all()) if (e.hasContent()) return e;
        return HelpContent.all().isEmpty() ? null : HelpContent.all().get(0);
    }

    private void select(String id) {
        if (id == null) return;
        boolean kids = HelpContent.hasChildren(id);
        // Set.add returns false when the id is already present, so clicking an expanded branch
        // collapses it. This runs even when byId finds no entry for the id.
        if (kids) { if (!expanded.add(id)) expanded.remove(id); }     // toggle branches
        HelpEntry e = HelpContent.byId(id);
        // Only entries with content or children become selected, so empty stubs are ignored.
        // contentScroll resets only when the selection actually changes, so re-clicking the
        // current branch collapses it but keeps the scroll.
        if (e != null && (e.hasContent() || kids)) {
            if (!id.equals(selectedId)) { selectedId = id; contentScroll = 0; }
        }
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        this.method_25420(g, mx, my, delta);     // MC's own background dim
        // Full-screen translucent veil over the standard background.
        g.method_25294(0, 0, field_22789, field_22790, VEIL);

        // Draw order also sets per-frame click state: renderHeader refreshes newsUnread,
        // renderSidebar rebuilds the row hits, and renderContent rebuilds the chip hits and
        // tourLaunchId.
        renderHeader(g, mx, my);
        renderSearch(g, mx, my);
        renderSidebar(g, mx, my);
        renderContent(g, mx, my);
    }

    // ----- header bar -----
    private void renderHeader(class_332 g, int mx, int my) {
        // A 22-px square icon badge at the left margin, 8 px from the top, with the title text 8
        // px to its right.
        int ax = marginX, ay = 8, as = 22;
        g.method_25294(ax, ay, ax + as, ay + as, 0xFF3A2F18);
        outline(g, ax, ay, ax + as, ay + as, ACCENT);
        g.method_25300(field_22793, "\u2726", ax + as / 2, ay + 7, ACCENT_TXT);
        int tx = ax + as + 8;
        g.method_51433(field_22793, "Loremaster Eldrin", tx, ay + 2, ACCENT_TXT, true);
        g.method_51433(field_22793, "§7Blockgame Compendium", tx, ay + 12, 0xFF9A9AA8, false);
        // The close hint is right-aligned to the layout's right edge using its measured width; the
        // news button below is positioned relative to that width.
        int closeW = field_22793.method_1727("Esc to close");
        g.method_51433(field_22793, "§8Esc to close", field_22789 - marginX - closeW, 10, 0xFF808080, false);

        // "● What's New" — bright, clickable; only while there's unseen news
        newsUnread = cody.bgplus.client.notify.NotificationFeed.hasUnseen();
        // nbx0..nby1 are updated only while the button is shown. The click handler checks
        // newsUnread first, so stale bounds from an earlier frame are ignored.
        if (newsUnread) {
            String label = "● What's New";
            int tw = field_22793.method_1727(label);
            // The button sits 12 px left of the close hint at y 22, so its right end lines up 12
            // px before the hint text.
            int nx = field_22789 - marginX - closeW - 12 - tw, ny = 22;
            boolean hov = mx >= nx && mx < nx + tw && my >= ny && my < ny + field_22793.field_2000;
            g.method_51433(field_22793, (hov ? "§f" : "§e") + label, nx, ny, 0xFFFFFFFF, true);
            nbx0 = nx; nby0 = ny; nbx1 = nx + tw; nby1 = ny + field_22793.field_2000;
        }
    }

    // ----- search box -----
    private void renderSearch(class_332 g, int mx, int my) {
        g.method_25294(searchX0, searchY0, searchX1, searchY1, 0xFF0E0E12);
        outline(g, searchX0, searchY0, searchX1, searchY1, LINE);
        // Centres the text in the 18-px box: with field_2000 = 9, ty = 38 + (18 - 9) / 2 + 1 = 43.
        int ty = searchY0 + (searchY1 - searchY0 - field_22793.field_2000) / 2 + 1;
        int textX = searchX0 + 9;
        if (query.isEmpty()) {
            g.method_51433(field_22793, "§8Search items, recipes, professions, mechanics...", textX, ty, 0xFF6A6A76, false);
        } else {
            // 26 px are kept free at the right for the clear button.
            String shown = trim(query, (searchX1 - 26) - textX);
            g.method_51433(field_22793, "§f" + shown, textX, ty, 0xFFFFFFFF, false);
            // The cursor is drawn during even 500-ms intervals since blinkStart: on for 0–499 ms,
            // off for 500–999 ms, and so on.
            boolean blink = ((System.currentTimeMillis() - blinkStart) / 500) % 2 == 0;
            if (blink) { int cx = textX + field_22793.method_1727(shown) + 1; g.method_25294(cx, ty - 1, cx + 1, ty + field_22793.field_2000, ACCENT); }
            // clear button
            String clr = "✕"; int cw = field_22793.method_1727(clr);
            // The clear button's hover area runs from searchX1 - cw - 8 to searchX1 - 2 over the
            // full box height. The click handler tests the same rectangle, so both places must
            // change together.
            boolean hov = mx >= searchX1 - cw - 8 && mx < searchX1 - 2 && my >= searchY0 && my < searchY1;
            g.method_51433(field_22793, (hov ? "§f" : "§8") + clr, searchX1 - cw - 6, ty, 0xFFFFFFFF, false);
        }
    }

    // ----- left tree (or flat search results) -----
    private void renderSidebar(class_332 g, int mx, int my) {
        // Rebuilt every frame, so typing and expansion changes appear immediately without any
        // cache invalidation.
        buildVisible();
        sideHits.clear(); sideIds.clear();
        panel(g, sideX, top, sideX + sideW, bottom);
        // Clips drawing to the sidebar. Rows outside the clip still advance y and still record hit
        // rectangles.
        g.method_44379(sideX, top, sideX + sideW, bottom);
        int rowH = field_22793.field_2000 + 5;
        // Rows start PAD below the panel top and move up by sideScroll.
        int y = top + PAD - sideScroll;
        for (Row r : sideRows) {
            // ---- non-clickable separator row (cross-content view) ----
            if (r.entry() == null) {
                if (y + rowH > top && y < bottom) {
                    // A depth-0 header is a banner: upper-cased text followed by a 1-px rule that
                    // runs to the panel's right padding.
                    if (r.depth() == 0) {                       // root banner: BLOCKGAME+ / BLOCKGAME
                        int hy = y + 4;
                        g.method_51433(field_22793, r.header().toUpperCase(java.util.Locale.ROOT), sideX + PAD, hy, ACCENT_TXT, false);
                        int lx = sideX + PAD + field_22793.method_1727(r.header().toUpperCase(java.util.Locale.ROOT)) + 6;
                        g.method_25294(lx, hy + 3, sideX + sideW - PAD, hy + 4, LINE);
                    } else {                                    // dim label under a root (no-match / coming-soon)
                        g.method_51433(field_22793, "§8" + r.header(), sideX + PAD + INDENT, y + 3, 0xFF6A6A76, false);
                    }
                }
                y += rowH;
                continue;
            }
            int ind = sideX + PAD + r.depth() * INDENT;
            boolean sel = r.entry().id.equals(selectedId);
            boolean hov = my >= y && my < y + rowH && mx >= sideX && mx < sideX + sideW;
            // Only rows that overlap the panel vertically are drawn; the hit rectangle below is
            // recorded either way.
            if (y + rowH > top && y < bottom) {
                if (sel) { g.method_25294(sideX + 2, y, sideX + sideW - 2, y + rowH, 0x553A2F18); g.method_25294(sideX + 2, y, sideX + 4, y + rowH, ACCENT); }
                else if (hov) g.method_25294(sideX + 2, y, sideX + sideW - 2, y + rowH, 0x22FFFFFF);

                if (r.hasKids()) g.method_51433(field_22793, expanded.contains(r.entry().id) ? "§7▾" : "§7▸", ind, y + 3, 0xFFFFFFFF, false);
                int labelX = ind + 9;
                // Colour by state: accent for the selected row, lighter grey for branches, dimmer
                // grey for leaves.
                int col = sel ? ACCENT_TXT : (r.hasKids() ? 0xFFC9C9D4 : 0xFFA8A8B4);
                String label = trim(r.entry().title, (sideX + sideW - PAD) - labelX);
                g.method_51433(field_22793, label, labelX, y + 3, col, false);
            }
            sideHits.add(new org.joml.Vector4i(sideX, y, sideX + sideW, y + rowH));
            sideIds.add(r.entry().id);
            y += rowH;
        }
        g.method_44380();
        // y ended at top + PAD - sideScroll + rows × rowH, so this is rows × rowH. For example, 20
        // rows with rowH 14 (field_2000 9 + 5) give 280.
        sideContentH = (y + sideScroll) - (top + PAD);
        scrollbar(g, sideX + sideW - 3, top, bottom, sideScroll, sideContentH, bottom - top);
    }

    /** Flatten the current tree (or search results) into the sidebar row list.
     *  Unfiltered, both domains appear: root banners (BLOCKGAME+, then BLOCKGAME) under
     *  which each domain's top-level topics sit, expanded branches nested below them. */
    private void buildVisible() {
        sideRows.clear();
        // The query is trimmed and lower-cased with Locale.ROOT. A query of only spaces therefore
        // shows the full tree, while the clear button still appears because query itself is not
        // empty.
        String q = query.trim().toLowerCase(java.util.Locale.ROOT);
        if (!q.isEmpty()) {
            // Search: flat hits, grouped under each domain (BLOCKGAME+ first).
            List<HelpEntry> hitsMod = new ArrayList<>(), hitsGame = new ArrayList<>();
            for (HelpEntry e : HelpContent.all()) {
                if (e.title == null || e.title.isBlank()) continue;
                if (!e.hasContent() && !HelpContent.hasChildren(e.id)) continue;   // skip empty nav stubs
                // Title matching is a case-insensitive substring test. Entries with blank titles,
                // and stubs with neither content nor children, never match. Hits are grouped by
                // the domain of their topmost ancestor.
                if (!e.title.toLowerCase(java.util.Locale.ROOT).contains(q)) continue;
                ("blockgame".equals(rootDomain(e)) ? hitsGame : hitsMod).add(e);
            }
            addSearchGroup("BLOCKGAME+", hitsMod);
            addSearchGroup("BLOCKGAME", hitsGame);
            // The no-match note is a depth-1 header, so it renders as a dim, indented,
            // non-clickable label.
            if (hitsMod.isEmpty() && hitsGame.isEmpty())
                sideRows.add(new Row(null, 1, false, "no matches for \"" + query.trim() + "\""));
            return;
        }
        // Cross-content tree: root banners in order, each with its domain's own top-levels.
        // An empty game domain shows a dim "coming soon" note.
        List<HelpEntry> rootsMod = new ArrayList<>(), rootsGame = new ArrayList<>();
        // Roots are split by their own domain field, without the parent walk used in search mode.
        for (HelpEntry root : HelpContent.roots())
            ("blockgame".equals(domainOf(root)) ? rootsGame : rootsMod).add(root);
        // The mod banner is always shown, even with no roots under it. The game banner is always
        // shown too, with a note when that domain has no roots.
        sideRows.add(new Row(null, 0, false, "BLOCKGAME+"));
        for (HelpEntry r : rootsMod) addRow(r, 0);
        sideRows.add(new Row(null, 0, false, "BLOCKGAME"));
        if (rootsGame.isEmpty()) sideRows.add(new Row(null, 1, false, "Game compendium - coming soon"));
        else for (HelpEntry r : rootsGame) addRow(r, 0);
    }

    /** A non-clickable root-banner row followed by its flat hits (search mode). */
    private void addSearchGroup(String label, List<HelpEntry> items) {
        // A group with no hits adds no banner at all.
        if (items.isEmpty()) return;
        sideRows.add(new Row(null, 0, false, label));
        // Search hits are flat at depth 1 with hasKids false, so branches show no expand arrow
        // here.
        for (HelpEntry e : items) sideRows.add(new Row(e, 1, false, null));
    }

    /** An entry's domain: BLOCKGAME iff it declares {@code domain: blockgame}
     *  (absent or unknown means the mod). */
    private String domainOf(HelpEntry e) {
        // The match is case-insensitive. A null entry, or any other domain value, counts as the
        // mod domain.
        return (e != null && "blockgame".equalsIgnoreCase(e.domain)) ? "blockgame" : "bgplus";
    }

    /** Resolving domain of the tree's root for {@code e} (walks the parent chain). */
    private String rootDomain(HelpEntry e) {
        // Climbs at most 64 parent links, which bounds the walk if parents form a cycle. If a
        // parent id is unknown, the walk stops at the last entry found and uses that entry's
        // domain.
        HelpEntry cur = e; int guard = 0;
        while (cur != null && cur.parent != null && !cur.parent.isBlank() && guard++ < 64) {
            HelpEntry p = HelpContent.byId(cur.parent); if (p == null) break; cur = p;
        }
        return domainOf(cur);
    }

    /**
     * Depth-first: each entry is followed directly by its children, one level deeper, in
     * HelpContent.children order, and only when it is expanded.
     */
    private void addRow(HelpEntry e, int depth) {
        boolean kids = HelpContent.hasChildren(e.id);
        sideRows.add(new Row(e, depth, kids, null));
        if (kids && expanded.contains(e.id))
            for (HelpEntry c : HelpContent.children(e.id)) addRow(c, depth + 1);
    }

    // ----- right reader pane -----
    private void renderContent(class_332 g, int mx, int my) {
        // Reset every frame so clicks see only the current article's chips and tour button.
        linkHits.clear(); linkIds.clear();
        tourLaunchId = null;
        panel(g, contentX, top, contentX + contentW, bottom);
        HelpEntry e = HelpContent.byId(selectedId);
        // The early return skips clipping and recording, so with no valid selection there are no
        // chip hits and no tour button.
        if (e == null) {
            g.method_25300(field_22793, "§8Select a topic", contentX + contentW / 2, (top + bottom) / 2, 0xFFFFFFFF);
            return;
        }
        // ix and iw are the inner x and width after PAD on each side; viewTop is where content
        // starts when unscrolled.
        int ix = contentX + PAD, iw = contentW - PAD * 2, viewTop = top + PAD;
        g.method_44379(contentX, top, contentX + contentW, bottom);
        int y = viewTop - contentScroll;

        // breadcrumb, domain-rooted so selection is always legible (Blockgame+ › … / Blockgame › …)
        List<String> crumbs = new ArrayList<>();
        // The breadcrumb starts with the label of the entry's root domain, then the titles of
        // ancestors that resolve; unknown ancestor ids are skipped. The joined text is cut with an
        // ellipsis to fit iw.
        crumbs.add("blockgame".equals(rootDomain(e)) ? "Blockgame" : "Blockgame+");
        List<String> anc = HelpContent.ancestors(selectedId);
        for (int i = anc.size() - 1; i >= 0; i--) { HelpEntry ae = HelpContent.byId(anc.get(i)); if (ae != null) crumbs.add(ae.title); }
        g.method_51433(field_22793, trim(String.join("  ›  ", crumbs), iw), ix, y, 0xFF7D7D8A, false);
        y += field_22793.field_2000 + 2;

        // big title
        g.method_51433(field_22793, "§l" + e.title, ix, y, ACCENT_TXT, true);
        y += field_22793.field_2000 + 3;
        g.method_25294(ix, y, ix + iw, y + 1, LINE);
        y += 6;

        // optional setup-tour launcher
        if (e.tour != null && HelpTours.get(e.tour) != null) {
            String label = "▶ Start setup tour";
            int bw = field_22793.method_1727(label) + 12, bh = field_22793.field_2000 + 6;
            boolean hov = mx >= ix && mx < ix + bw && my >= y && my < y + bh;
            g.method_25294(ix, y, ix + bw, y + bh, hov ? 0xFF2E7D32 : 0xFF1F5C22);
            g.method_25294(ix, y, ix + bw, y + 1, 0xFF55FF55);
            g.method_51433(field_22793, "§f" + label, ix + 6, y + 4, 0xFFFFFFFF, false);
            tbx0 = ix; tby0 = y; tbx1 = ix + bw; tby1 = y + bh;
            tourLaunchId = e.tour;
            y += bh + 8;
        }

        // optional screenshot / media
        if (e.media != null && !e.media.isBlank()) {
            HelpMedia.Tex t = HelpMedia.get(e.media);
            if (t != null) {
                // The image is scaled to fit iw while keeping its aspect ratio, then capped at 200
                // px tall. For an 800×600 texture with iw 594: tw = 594, th = 445, so the cap
                // gives th = 200 and tw = 800 × 200 / 600 = 266, centred by imgx.
                int tw = Math.min(iw, t.w());
                int th = (int) (t.h() * (tw / (double) t.w()));
                if (th > 200) { th = 200; tw = (int) (t.w() * (th / (double) t.h())); }
                int imgx = ix + (iw - tw) / 2;
                // A 1-px black frame just outside the image.
                g.method_25294(imgx - 1, y - 1, imgx + tw + 1, y + th + 1, 0xFF000000);
                // A failed draw is swallowed; the image's space is still reserved below.
                try { g.method_25302(class_1921::method_62277, t.rl(), imgx, y, 0, 0, tw, th, tw, th, tw, th); } catch (Exception ignored) {}
                y += th + 8;
            }
        }

        // body paragraphs (wrapped)
        for (String para : e.body) {
            // A null or empty paragraph adds a spacer of half a line plus 2 px instead of text.
            if (para == null || para.isEmpty()) { y += field_22793.field_2000 / 2 + 2; continue; }
            // Each paragraph is wrapped to the inner width, and y advances one line plus 1 px per
            // wrapped line.
            for (class_5481 line : field_22793.method_1728(class_2561.method_43470(para), iw)) {
                g.method_51430(field_22793, line, ix, y, 0xFFD8D8D8, false);
                y += field_22793.field_2000 + 1;
            }
            y += 3;
        }

        // sub-topic links
        List<HelpEntry> kids = HelpContent.children(e.id);
        if (!kids.isEmpty()) {
            y += 6;
            g.method_51433(field_22793, "Sections", ix, y, ACCENT_TXT, false);
            y += field_22793.field_2000 + 4;
            y = renderLinks(g, mx, my, ix, iw, y, kids);
        }
        // related topics
        if (e.related != null && !e.related.isEmpty()) {
            List<HelpEntry> rel = new ArrayList<>();
            // Related ids that do not resolve are dropped, and the heading appears only if at
            // least one resolves.
            for (String rid : e.related) { HelpEntry re = HelpContent.byId(rid); if (re != null) rel.add(re); }
            if (!rel.isEmpty()) {
                y += 8;
                g.method_51433(field_22793, "Related", ix, y, ACCENT_TXT, false);
                y += field_22793.field_2000 + 4;
                y = renderLinks(g, mx, my, ix, iw, y, rel);
            }
        }

        g.method_44380();
        // Covers everything drawn from the breadcrumb down, independent of the current scroll.
        contentH = (y + contentScroll) - viewTop;
        scrollbar(g, contentX + contentW - 3, top, bottom, contentScroll, contentH, bottom - top);
    }

    /** Render a column of compact topic-link chips; returns the next y. */
    private int renderLinks(class_332 g, int mx, int my, int x, int w, int y, List<HelpEntry> items) {
        int chipH = field_22793.field_2000 + 6;
        for (HelpEntry it : items) {
            // Chip width is the title width plus 24, capped at w. The title is cut to cw - 24, so
            // only titles wider than the cap get an ellipsis.
            int cw = Math.min(w, field_22793.method_1727(it.title) + 24);
            boolean hov = mx >= x && mx < x + cw && my >= y && my < y + chipH;
            g.method_25294(x, y, x + cw, y + chipH, hov ? 0xFF2A2417 : 0xFF1C1C24);
            outline(g, x, y, x + cw, y + chipH, hov ? ACCENT : LINE);
            g.method_51433(field_22793, "›", x + 7, y + 4, ACCENT_TXT, false);
            g.method_51433(field_22793, trim(it.title, cw - 24), x + 16, y + 4, hov ? 0xFFFFFFFF : 0xFFC9C9D4, false);
            // Recorded in parallel with linkIds, using the same index.
            linkHits.add(new org.joml.Vector4i(x, y, x + cw, y + chipH));
            linkIds.add(it.id);
            y += chipH + 4;
        }
        return y;
    }

    // ----- helpers -----
    private void panel(class_332 g, int x0, int y0, int x1, int y1) {
        // Card fill plus a 1-px outline.
        g.method_25294(x0, y0, x1, y1, CARD);
        outline(g, x0, y0, x1, y1, LINE);
    }
    private void outline(class_332 g, int x0, int y0, int x1, int y1, int c) {
        // The four 1-px edges lie inside the rectangle, so the outline never draws beyond x1 or
        // y1.
        g.method_25294(x0, y0, x1, y0 + 1, c); g.method_25294(x0, y1 - 1, x1, y1, c);
        g.method_25294(x0, y0, x0 + 1, y1, c); g.method_25294(x1 - 1, y0, x1, y1, c);
    }
    private void scrollbar(class_332 g, int x, int y0, int y1, int scroll, int total, int view) {
        // No bar when the content fits in the view.
        if (total <= view) return;
        // The thumb is proportional to the visible share, with a minimum of 16 px. For example,
        // trackH 300, view 300 and total 600 give thumbH 150.
        int trackH = y1 - y0, thumbH = Math.max(16, (int) (trackH * (view / (double) total)));
        // Math.max(1, ...) avoids division by zero. The maximum includes the padding, as the wheel
        // limit does. In the example above, scroll 158 of a maximum of 316 puts the thumb 75 px down.
        int maxScroll = total - view + PAD * 2, thumbY = y0 + (int) ((trackH - thumbH) * (scroll / (double) Math.max(1, maxScroll)));
        g.method_25294(x, thumbY, x + 2, thumbY + thumbH, 0xFF707070);
    }
    /**
     * Returns s unchanged if it fits. Otherwise it drops characters from the end until s plus an
     * ellipsis fits or one character remains, so a very small maxPx can still yield wider text.
     */
    private String trim(String s, int maxPx) {
        if (field_22793.method_1727(s) <= maxPx) return s;
        while (s.length() > 1 && field_22793.method_1727(s + "…") > maxPx) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    // ----- interaction -----
    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only the left button is handled. The checks run in order: clear button, news button,
        // tour button, sidebar rows, link chips; the first hit consumes the click.
        if (button == 0) {
            if (!query.isEmpty()) {
                int cw = field_22793.method_1727("✕");
                if (mx >= searchX1 - cw - 8 && mx < searchX1 - 2 && my >= searchY0 && my < searchY1) {
                    // Clearing resets the sidebar scroll, because the tree replaces the hit list.
                    query = ""; sideScroll = 0; return true;
                }
            }
            if (newsUnread && mx >= nbx0 && mx < nbx1 && my >= nby0 && my < nby1) {
                // The news screen receives this screen as its parent.
                field_22787.method_1507(new cody.bgplus.client.notify.NewsScreen(this));
                return true;
            }
            // The tour button scrolls with the reader, so it also has to lie within the panels'
            // vertical range. A tour with no steps falls through to the row and chip checks.
            if (tourLaunchId != null && mx >= tbx0 && mx < tbx1 && my >= tby0 && my < tby1 && my >= top && my < bottom) {
                cody.bgplus.client.help.HelpTour t = cody.bgplus.client.help.HelpTours.get(tourLaunchId);
                if (t != null && !t.steps.isEmpty()) { field_22787.method_1507(new TourOverlay(this, t)); return true; }
            }
            // Rows and chips scrolled outside their clipped panels are not drawn, so they take no clicks.
            boolean inPanels = my >= top && my < bottom;
            // When the click is outside the panels' range, the loop condition is false at once and
            // no row is tested.
            for (int i = 0; i < sideHits.size() && inPanels; i++) {
                org.joml.Vector4i h = sideHits.get(i);
                // The first rectangle containing the point wins; its index gives the id in
                // sideIds.
                if (mx >= h.x && mx < h.z && my >= h.y && my < h.w) { select(sideIds.get(i)); return true; }
            }
            for (int i = 0; i < linkHits.size() && inPanels; i++) {
                org.joml.Vector4i h = linkHits.get(i);
                if (mx >= h.x && mx < h.z && my >= h.y && my < h.w) {
                    // expand the chip's parent so the tree shows where it lives, then open it
                    String id = linkIds.get(i);
                    for (String a : HelpContent.ancestors(id)) expanded.add(a);
                    select(id); return true;
                }
            }
        }
        // Other buttons and clicks that hit nothing go to the superclass.
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // With field_2000 = 9, each notch moves 26 px. Only the sign of dy is used, so larger
        // wheel deltas do not scroll farther.
        int step = (field_22793.field_2000 + 4) * 2;
        // The pane is chosen by x alone: anything left of the sidebar's right edge, including the
        // margin, scrolls the sidebar.
        if (mx < sideX + sideW) {
            // The limit adds 2 × PAD so the last row can clear the bottom padding. For example,
            // sideContentH 400 in a 300-px panel gives 400 - 300 + 16 = 116; content of 280 gives
            // 0, so there is no scrolling.
            int max = Math.max(0, sideContentH - (bottom - top) + PAD * 2);
            sideScroll = clamp(sideScroll - (int) Math.signum(dy) * step, 0, max);
        } else {
            int max = Math.max(0, contentH - (bottom - top) + PAD * 2);
            contentScroll = clamp(contentScroll - (int) Math.signum(dy) * step, 0, max);
        }
        // Always returns true, so wheel events are consumed even when nothing moves.
        return true;
    }

    @Override
    public boolean method_25400(char c, int mods) {
        // Accepts code points from 32 upward except 127. Each character resets the sidebar scroll,
        // since the result list changes, and restarts the cursor blink.
        if (c >= 32 && c != 127) { query += c; sideScroll = 0; blinkStart = System.currentTimeMillis(); return true; }
        return super.method_25400(c, mods);
    }
    @Override
    public boolean method_25404(int key, int sc, int mods) {
        // Backspace with an empty query is passed to the superclass.
        if (key == GLFW.GLFW_KEY_BACKSPACE && !query.isEmpty()) { query = query.substring(0, query.length() - 1); sideScroll = 0; blinkStart = System.currentTimeMillis(); return true; }
        return super.method_25404(key, sc, mods);
    }

    /**
     * If hi is below lo, the outer max returns lo; the wheel handler avoids this by flooring its
     * limits at 0.
     */
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    @Override
    public void method_25419() { if (parent != null) field_22787.method_1507(parent); else super.method_25419(); }
    @Override
    public boolean method_25421() { return false; }
}
