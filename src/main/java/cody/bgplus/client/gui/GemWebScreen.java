/*
 * Draws a full-screen, pannable and zoomable map of the gem upgrades, with a detail panel for the
 * selected node and, when authoring is enabled, a layout editor. Each frame, method_25420 works
 * out the map transform from the screen region, zoom and pan. It places every upgrade from
 * GemWebLayout's 0..100 coordinates, draws the edges and then the nodes, and records every
 * clickable rectangle in hits. A click tests the most recent frame's hits in the order they were
 * added and acts on the first match. The last transform is kept so that dragging a grabbed node
 * can turn a screen position back into layout coordinates; releasing the node saves the layout.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.dev.DevKit;
import cody.bgplus.client.idle.GemUpgrade;
import cody.bgplus.client.idle.GemWebLayout;
import cody.bgplus.client.idle.IdleManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_437;

/**
 * Gem Web — full-screen node map of the gem upgrades. Layout coordinates (0..100 on each axis)
 * are scaled into the map region, with scroll to zoom and drag to pan.
 *
 * The web is a graph anchored at a hub. Clicking a node selects it for the detail panel below the
 * map, and hovering any node shows a tooltip (name + locked state) at the cursor. Locked nodes show
 * what they need rather than a greyed-out dead end.
 *
 * Authoring (devkit-gated): drag any node to reposition it; the layout is saved on drop, and
 * Export writes it out as enum text.
 */
@Environment(EnvType.CLIENT)
public class GemWebScreen extends class_437 {

    /**
     * A clickable rectangle, tested half-open by in(). action picks the branch in the click
     * handler; arg is the upgrade's enum name for "sel" and "buy" and null for the edit buttons.
     */
    @Environment(EnvType.CLIENT)
    private record Hit(int x0, int y0, int x1, int y1, String action, String arg) {}

    private final class_437 parent;
    /**
     * Holds an enum constant name rather than a reference. The detail panel resolves it with
     * valueOf, so an unknown name just hides the panel.
     */
    private String selected = "GOLDEN_TOUCH";
    /**
     * The scroll handler clamps this to 0.55..4.5. It multiplies the base map size, so 1.06 draws
     * the web 6% larger than the region.
     */
    private float zoom = 1.06f;
    private int panX = 0, panY = 0;
    private double panRemX = 0, panRemY = 0;   // sub-pixel drag carried between events
    private boolean editMode = false;
    /**
     * Non-null only after a node is clicked in edit mode. While set, a left drag moves that node,
     * and the next release saves the layout and clears it.
     */
    private String grabbedNode = null;
    /**
     * The side lengths are clamped to at least 1 when stored, so the drag handler's division never
     * divides by zero.
     */
    private int lastOx, lastOy, lastSideX = 1, lastSideY = 1;   // last frame's map transform (for drag)
    /**
     * Shown at the bottom of the screen for 6000 ms after editToastMs.
     */
    private String editToast = null;
    private long editToastMs = 0;
    /**
     * Rebuilt from scratch on every frame, so clicks always test the rectangles that were last
     * drawn.
     */
    private final List<Hit> hits = new ArrayList<>();
    private int left, right, top, bottom;   // web region

    public GemWebScreen(class_437 parent) {
        super(class_2561.method_43470("Gem Web"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Recomputed whenever the screen is initialised. For example, a width of 480 gives a web
        // region from x 24 to 456, and the header takes the top 40 px.
        left = 24;
        right = field_22789 - 24;
        top = 40;
        bottom = field_22790 - 16;
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25394(class_332 g, int mx, int my, float pt) {
        // All the map drawing is done in method_25420; this override only delegates to the base
        // call.
        super.method_25394(g, mx, my, pt);
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float pt) {
        // hits is emptied before anything is drawn, so stale rectangles from an older layout or
        // zoom can't catch a click.
        g.method_25294(0, 0, field_22789, field_22790, 0xF2101014);   // slightly transparent backdrop
        hits.clear();
        IdleManager idle = IdleManager.get();

        g.method_51433(field_22793, "§b§l❖ Gem Web", left, 16, 0xFF8FE9E9, true);
        String gm = "❖ " + idle.gems() + " Gems";
        // Centres the gem count: (screen width − text width) / 2.
        g.method_51433(field_22793, "§b" + gm, (field_22789 - field_22793.method_1727(gm)) / 2, 16, 0xFF8FE9E9, true);
        String esc = "Esc to close";
        g.method_51433(field_22793, "§8" + esc, right - field_22793.method_1727(esc), 16, 0xFF808080, false);

        // Legend: node state keys, drawn in the header.
        legend(g, right - 250, 28);
        if (editMode) g.method_51433(field_22793, "§e✎ EDIT - drag nodes to reposition · saves live", left, 28, 0xFFFFD479, false);
        else g.method_51433(field_22793, "§8scroll: zoom · drag: pan", left, 28, 0xFF6A6A78, false);
        // The buttons are laid out right to left from the region's right edge. Each editButton
        // call returns its width, and the caller subtracts that plus a 4 px gap, so in edit mode
        // the order from the right is Done, Export, Reset.
        if (DevKit.authoring()) {
            int bx = right;
            if (editMode) {
                bx -= editButton(g, bx, 26, "§a✓ Done", "edit_toggle", mx, my, 0xFF24351F, 0xFF3E6E3E);
                bx -= 4;
                bx -= editButton(g, bx, 26, "§bExport", "edit_export", mx, my, 0xFF15303A, 0xFF3E6E7E);
                bx -= 4;
                bx -= editButton(g, bx, 26, "§7Reset", "edit_reset", mx, my, 0xFF2A1E1E, 0xFF5A3E3E);
            } else {
                editButton(g, bx, 26, "§7✎ Edit Layout", "edit_toggle", mx, my, 0xFF1C1C26, 0xFF3A3A48);
            }
        }

        // ---- web map (upper region) ----
        int detailH = 44;
        // Bottom of the map area, leaving detailH plus a 6 px gap for the panel below it.
        int wy1 = bottom - detailH - 6;
        g.method_25294(left, top, right, wy1, 0xFF0E0E16);
        drawBorder(g, left, top, right, wy1, 0xFF24242E);

        GemUpgrade[] ALL = GemUpgrade.ALL;
        // Fit the web into the map region, scaled by zoom and offset by pan.
        int padX = 6, padTop = 8, padBottom = 22;
        // The base size is never under 40 px. For example, a region 432 px wide gives baseW = 420,
        // and at zoom 1.06 sideX = 445.
        int baseW = Math.max(40, (right - left) - padX * 2);
        int baseH = Math.max(40, (wy1 - padBottom) - (top + padTop));
        int sideX = (int) (baseW * zoom);
        int sideY = (int) (baseH * zoom);
        int webCx = (left + right) / 2;
        int webCy = (top + padTop + (wy1 - padBottom)) / 2;
        // ox/oy is the top-left corner of the scaled layout square, centred on the region and
        // shifted by pan. With webCx 240 and sideX 445, ox = 240 − 222 + panX = 18 + panX.
        int ox = webCx - sideX / 2 + panX;
        int oy = webCy - sideY / 2 + panY;
        // The drag handler reads these values to invert this frame's mapping.
        lastOx = ox; lastOy = oy; lastSideX = Math.max(1, sideX); lastSideY = Math.max(1, sideY);

        // Node screen positions (edges need all of them before anything draws)
        int[] nx = new int[ALL.length], ny = new int[ALL.length];
        for (int i = 0; i < ALL.length; i++) {
            // Layout coordinates run 0..100 across the scaled square. For example, gx 50 with
            // sideX 445 lands at ox + 222.
            nx[i] = ox + (int) (GemWebLayout.gx(ALL[i]) / 100.0 * sideX);
            ny[i] = oy + (int) (GemWebLayout.gy(ALL[i]) / 100.0 * sideY);
        }
        // The hub sits at a fixed layout point (50, 46) and doesn't move with edits.
        int hubX = ox + (int) (0.500 * sideX), hubY = oy + (int) (0.460 * sideY);

        // edges first (stub to hub, dark trail when still locked) - clipped to the map
        g.method_44379(left + 1, top + 1, right - 1, wy1 - 1);
        for (int i = 0; i < ALL.length; i++) {
            GemUpgrade u = ALL[i];
            // An upgrade with no first requirement hangs off the hub; otherwise the edge starts at
            // its parent. nx is indexed by ordinal, which assumes GemUpgrade.ALL lists the
            // constants in ordinal order.
            int px = u.requires == null ? hubX : nx[u.requires.ordinal()];
            int py = u.requires == null ? hubY : ny[u.requires.ordinal()];
            boolean owned = idle.gemUpgradeLevel(u) > 0;
            boolean unlocked = idle.gemUpgradeUnlocked(u);
            // The edge takes the branch colour once the upgrade is owned, a dim brown when it is
            // unlocked but unowned, and near-black when it is locked.
            int ecol = owned ? u.branch.color : (unlocked ? 0xFF5A4A2E : 0xFF26262F);
            edge(g, px, py, nx[i], ny[i], ecol);
            // A second prerequisite draws an extra edge in the same colour.
            if (u.requires2 != null)
                edge(g, nx[u.requires2.ordinal()], ny[u.requires2.ordinal()], nx[i], ny[i], ecol);
        }
        node(g, hubX, hubY, 11, 0xFF3A2F18, 0xFFE0A93B);
        drawCentered(g, "§6✦", hubX, hubY - 4, 0xFFFFD479);
        drawCentered(g, "§7Goblin Soul", hubX, hubY + 14, 0xFF9A9AA8);

        String hovName = null;
        for (int i = 0; i < ALL.length; i++) {
            GemUpgrade u = ALL[i];
            int lvl = idle.gemUpgradeLevel(u);
            boolean maxed = idle.gemUpgradeMaxed(u);
            boolean unlocked = idle.gemUpgradeUnlocked(u);
            boolean owned = lvl > 0;
            int fill, border;
            // States are checked in order: maxed (half-darkened branch colour), owned, unlocked
            // (outline only), locked abyssal (purple), then plain locked.
            if (maxed) { fill = blend(u.branch.color, 0xFF101014, 0.5f); border = u.branch.color; }
            else if (owned) { fill = u.branch.color; border = u.branch.color; }
            else if (unlocked) { fill = 0xFF1C1C26; border = u.branch.color; }
            else if (u.abyssal) { fill = 0xFF1A1226; border = 0xFF4A2E6A; }
            else { fill = 0xFF181820; border = 0xFF3A3A44; }
            int r = 10;
            node(g, nx[i], ny[i], r, fill, border);
            // The 16×16 icon is centred on the node by the −8 offsets.
            g.method_51427(iconFor(u), nx[i] - 8, ny[i] - 8);   // small item icon
            // The veil covers only the icon, and only for upgrades that are neither owned nor
            // unlocked.
            if (!owned && !unlocked) g.method_25294(nx[i] - 8, ny[i] - 8, nx[i] + 8, ny[i] + 8, 0x99101018); // dim veil: icon "locked" look
            // The level number appears only for a multi-level upgrade that is partly bought. It is
            // right-aligned inside the node's lower-right corner.
            if (owned && !maxed && u.maxLevel > 1) {
                String ls = String.valueOf(lvl);
                g.method_51433(field_22793, "§f" + ls, nx[i] + r - 1 - field_22793.method_1727(ls), ny[i] + r - 8, 0xFFFFFFFF, true);
            }
            // The selection ring sits 2 px outside the node square.
            if (u.name().equals(selected))
                drawBorder(g, nx[i] - r - 2, ny[i] - r - 2, nx[i] + r + 2, ny[i] + r + 2, 0xFFFFFFFF);
            boolean ult = u.isUltimate();
            // Ultimates are labelled in gold and bold; a locked node's label in either style is
            // dimmed.
            int col = ult ? (unlocked ? 0xFFFFD24D : 0xFF8A7A3A) : (unlocked ? 0xFFC9C9D4 : 0xFF55555F);
            drawCentered(g, (ult ? "§l" : "") + u.displayName, nx[i], ny[i] + r + 2, col);
            // The hover box uses the same square as the click box, so the tooltip and a click
            // always agree.
            // Only the part of a node inside the clipped map can be hovered or clicked.
            int hx0 = Math.max(nx[i] - r, left + 1), hy0 = Math.max(ny[i] - r, top + 1);
            int hx1 = Math.min(nx[i] + r, right - 1), hy1 = Math.min(ny[i] + r, wy1 - 1);
            // When the node lies wholly outside the clip, it registers neither hover nor a hit,
            // though its clipped drawing above has already run.
            if (hx0 >= hx1 || hy0 >= hy1) continue;
            if (in(hx0, hy0, hx1, hy1, mx, my))
                hovName = u.displayName + (unlocked ? "" : " (locked)");
            // Node hits are added after the edit buttons and before the buy button, which sets
            // their precedence in the click handler.
            hits.add(new Hit(hx0, hy0, hx1, hy1, "sel", u.name()));
        }
        g.method_44380();

        // ---- detail panel (lower region, always the selected node) ----
        int dpy0 = wy1 + 6, dpy1 = bottom;
        g.method_25294(left, dpy0, right, dpy1, 0xFF161620);
        drawBorder(g, left, dpy0, right, dpy1, 0xFF2A2A38);

        GemUpgrade sel = null;
        // valueOf throws for a name that isn't an upgrade; the exception is swallowed, so the
        // panel is simply left out.
        try { sel = GemUpgrade.valueOf(selected); } catch (Exception ignored) {}
        if (sel != null) {
            int lvl = idle.gemUpgradeLevel(sel);
            boolean maxed = idle.gemUpgradeMaxed(sel);
            boolean unlocked = idle.gemUpgradeUnlocked(sel);
            int cost = idle.gemUpgradeCost(sel);
            // Buying needs all three conditions: not maxed, unlocked, and enough gems for the
            // current cost.
            boolean afford = !maxed && unlocked && idle.gems() >= cost;

            g.method_25294(left, dpy0, left + 3, dpy1, sel.branch.color);
            g.method_51433(field_22793, (sel.isUltimate() ? "§6§l" : "§f") + sel.displayName + " §r§7Lv " + lvl + "/" + sel.maxLevel + "  §8[" + sel.branch.label + "]", left + 10, dpy0 + 8, 0xFFE8E8EE, false);
            g.method_51433(field_22793, "§8" + sel.description, left + 10, dpy0 + 24, 0xFF8A8A98, false);

            String bb; int bg, bd, bf;
            // The button shows MAXED, the unmet requirement text, or a Buy label. The Buy label is
            // dimmed when the player can't afford it.
            if (maxed) { bb = "§aMAXED"; bg = 0xFF20301F; bd = 0xFF3E6E3E; bf = 0xFFB6F0A0; }
            else if (!unlocked) { bb = "§8" + neededText(sel, idle); bg = 0xFF1A1A22; bd = 0xFF2A2A32; bf = 0xFF7A7A88; }
            else { bb = "§bBuy  " + cost + " ❖"; bg = afford ? 0xFF15303A : 0xFF20242C; bd = afford ? 0xFF3E6E7E : 0xFF2A2E36; bf = afford ? 0xFFBDEBF5 : 0xFF6A6A78; }
            // The width is the larger of 120 px and the colour-stripped label width plus 20 px.
            int bw = Math.max(120, field_22793.method_1727(strip(bb)) + 20);
            // Vertically centred in the panel: (44 − 20) / 2 = 12 px below its top.
            int bx1 = right - 10, bx0 = bx1 - bw, by0 = dpy0 + (detailH - 20) / 2, by1 = by0 + 20;
            g.method_25294(bx0, by0, bx1, by1, bg);
            drawBorder(g, bx0, by0, bx1, by1, bd);
            drawCentered(g, bb, (bx0 + bx1) / 2, by0 + 6, bf);
            // A buy hit is registered only when the upgrade is affordable, so a click on a dimmed
            // button reaches no action.
            if (afford) hits.add(new Hit(bx0, by0, bx1, by1, "buy", sel.name()));
        }

        // tooltip last so it draws over everything
        if (hovName != null) {
            int tw = field_22793.method_1727(hovName);
            // The box sits just above and to the right of the cursor, sized to the text width plus
            // padding.
            g.method_25294(mx + 6, my - 12, mx + 12 + tw, my, 0xF0101014);
            g.method_51433(field_22793, "§f" + hovName, mx + 9, my - 10, 0xFFFFFFFF, false);
        }
        // The toast disappears 6 seconds after it was set, without clearing the field.
        if (editToast != null && System.currentTimeMillis() - editToastMs < 6000) {
            drawCentered(g, editToast, field_22789 / 2, field_22790 - 11, 0xFFBDEBF5);
        }
    }

    // ---- helpers ----
    private int editButton(class_332 g, int rightX, int y, String label, String action, int mx, int my, int bg, int border) {
        // The button is anchored by its right edge at rightX, sized to the stripped label plus 14
        // px, and 13 px tall. Hovering lightens the fill 14% toward white, and the button adds its
        // own hit with a null arg.
        int w = field_22793.method_1727(strip(label)) + 14;
        int x0 = rightX - w, x1 = rightX, y0 = y, y1 = y + 13;
        boolean hov = in(x0, y0, x1, y1, mx, my);
        g.method_25294(x0, y0, x1, y1, hov ? blend(bg, 0xFFFFFFFF, 0.14f) : bg);
        drawBorder(g, x0, y0, x1, y1, border);
        drawCentered(g, label, (x0 + x1) / 2, y0 + 3, 0xFFE8E8EE);
        hits.add(new Hit(x0, y0, x1, y1, action, null));
        return w;
    }

    private String neededText(GemUpgrade u, IdleManager idle) {
        // For locked abyssal upgrades, reaching the Abyss takes priority. The layer shown is one
        // past the campaign's layer count.
        if (u.abyssal && !idle.abyssReached())
            return "Reach the Abyss (Layer " + (IdleManager.campaignLayers() + 1) + ")";
        // Otherwise the text lists each set prerequisite with its required level. With neither one
        // set, the result is just "needs ".
        StringBuilder sb = new StringBuilder("needs ");
        if (u.requires != null) sb.append(u.requires.displayName).append(" ").append(u.reqLevel);
        if (u.requires2 != null) sb.append(" + ").append(u.requires2.displayName).append(" ").append(u.reqLevel2);
        return sb.toString();
    }

    /**
     * Draws three swatches in a row: filled (owned), outlined (open) and dark (locked). Each next
     * swatch starts after the previous label's width plus 10 px.
     */
    private void legend(class_332 g, int x, int y) {
        g.method_25294(x, y + 1, x + 7, y + 8, 0xFFE0A93B);
        g.method_51433(field_22793, "§7owned", x + 11, y, 0xFF9A9AA8, false);
        int x2 = x + 11 + field_22793.method_1727("owned") + 10;
        drawBorder(g, x2, y + 1, x2 + 7, y + 8, 0xFFE0A93B);
        g.method_51433(field_22793, "§7open", x2 + 11, y, 0xFF9A9AA8, false);
        int x3 = x2 + 11 + field_22793.method_1727("open") + 10;
        g.method_25294(x3, y + 1, x3 + 7, y + 8, 0xFF2A2A34);
        g.method_51433(field_22793, "§7locked", x3 + 11, y, 0xFF9A9AA8, false);
    }

    /** Item icon for each node (cached: one item stack per upgrade). */
    private static class_1799[] ICON_CACHE;
    /**
     * The cache is static, so it is built once on first use and shared by every instance of the
     * screen. Entries are indexed by ordinal, which again assumes ALL is in ordinal order.
     */
    private static class_1799 iconFor(GemUpgrade u) {
        if (ICON_CACHE == null) {
            GemUpgrade[] all = GemUpgrade.ALL;
            ICON_CACHE = new class_1799[all.length];
            for (int i = 0; i < all.length; i++) ICON_CACHE[i] = new class_1799(iconItem(all[i]));
        }
        return ICON_CACHE[u.ordinal()];
    }

    private static class_1792 iconItem(GemUpgrade u) {
        // When the per-upgrade switch yields null, the per-branch switch below supplies the icon.
        class_1792 specific = switch (u) {
            case GOLDEN_TOUCH -> class_1802.field_8695;
            case MIDAS_PILE -> class_1802.field_8494;
            case COMPOUND_GREED -> class_1802.field_33402;
            case GREED_INCARNATE -> class_1802.field_8463;
            case CLICK_SURGE -> class_1802.field_8825;
            case GILDED_AVARICE -> class_1802.field_8367;
            case VOID_GREED -> class_1802.field_22020;
            case GLUTTONS_CROWN -> class_1802.field_8071;
            case DEEPER_POCKETS -> class_1802.field_27023;
            case DREAM_PLUNDER -> class_1802.field_8557;
            case ETERNAL_SNOOZE -> class_1802.field_8258;
            case DREAM_TIDE -> class_1802.field_8614;
            case ENDLESS_SLUMBER -> class_1802.field_8390;
            case DREAMLESS_VOID -> class_1802.field_37523;
            case SWIFT_SCOUTS -> class_1802.field_8153;
            case LUCKY_CHARM -> class_1802.field_8073;
            case PACK_LEADER -> class_1802.field_8719;
            case TREASURE_SENSE -> class_1802.field_8251;
            case STICKY_FINGERS -> class_1802.field_8777;
            case GRABBY_HANDS -> class_1802.field_8378;
            case BOTTOMLESS_SACK -> class_1802.field_8106;
            case PIED_PIPER -> class_1802.field_39057;
            case KEEN_SNOUT -> class_1802.field_43193;
            case QUICK_PAWS -> class_1802.field_8479;
            case LOOT_GOGGLES -> class_1802.field_27070;
            case VOID_HARVEST -> class_1802.field_8449;
            case GOBLIN_INHERITANCE -> class_1802.field_8091;
            case VETERAN_HORDE -> class_1802.field_8371;
            case FRENZY_MASTERY -> class_1802.field_8183;
            case ROYAL_DECREE -> class_1802.field_8862;
            case SECOND_WIND -> class_1802.field_8070;
            case HOARDERS_MEMORY -> class_1802.field_8529;
            case COLLECTORS_INSTINCT -> class_1802.field_8466;
            case IMMORTAL_HORDE -> class_1802.field_8288;
            case ABYSSAL_HORDE -> class_1802.field_22022;
            case MAW_OF_RUIN -> class_1802.field_8791;
            case SOUL_HOARD -> class_1802.field_27063;
            case GEM_RESONANCE -> class_1802.field_27069;
            case PROSPECTORS_EYE -> class_1802.field_8687;
            case DEEP_VEINS -> class_1802.field_8787;
            case ETERNAL_SOUL -> class_1802.field_8137;
            case VOID_SOUL -> class_1802.field_38746;
            case ABYSS_HEART -> class_1802.field_8207;
        };
        if (specific != null) return specific;
        return switch (u.branch) {
            case PRODUCTION -> class_1802.field_8695;
            case OFFLINE -> class_1802.field_8557;
            case EXPEDITION -> class_1802.field_8251;
            case DIVE -> class_1802.field_8371;
            case SOUL -> class_1802.field_27063;
        };
    }

    /**
     * Draws a square of side 2r centred on (cx, cy), filled and then outlined.
     */
    private void node(class_332 g, int cx, int cy, int r, int fill, int border) {
        g.method_25294(cx - r, cy - r, cx + r, cy + r, fill);
        drawBorder(g, cx - r, cy - r, cx + r, cy + r, border);
    }

    private void edge(class_332 g, int x0, int y0, int x1, int y1, int color) {
        // Draws a dotted line with about one dot every 4 px along the longer axis. For dx 40, dy
        // 10 that gives steps = 10, i.e. 11 dots. The minimum of 1 stops a zero-length edge from
        // dividing by zero.
        int steps = Math.max(1, Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 4);
        for (int s = 0; s <= steps; s++) {
            int px = x0 + (x1 - x0) * s / steps, py = y0 + (y1 - y0) * s / steps;
            g.method_25294(px, py, px + 1, py + 1, color);
        }
    }

    /**
     * Blends each ARGB channel linearly, alpha included: t = 0 returns from and t = 1 returns to.
     * A channel of 0x40 blended toward 0xFF at 0.5 gives 64 + 95.5, truncated to 159 (0x9F).
     */
    private int blend(int from, int to, float t) {
        int fa = (from >>> 24) & 0xFF, fr = (from >>> 16) & 0xFF, fg = (from >>> 8) & 0xFF, fb = from & 0xFF;
        int ta = (to >>> 24) & 0xFF, tr = (to >>> 16) & 0xFF, tg = (to >>> 8) & 0xFF, tb = to & 0xFF;
        int r = (int) (fr + (tr - fr) * t), g = (int) (fg + (tg - fg) * t);
        int b = (int) (fb + (tb - fb) * t), a = (int) (fa + (ta - fa) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Four 1 px strips drawn inside the rectangle's own bounds, so the border never grows the box.
     */
    private void drawBorder(class_332 g, int x0, int y0, int x1, int y1, int c) {
        g.method_25294(x0, y0, x1, y0 + 1, c); g.method_25294(x0, y1 - 1, x1, y1, c);
        g.method_25294(x0, y0, x0 + 1, y1, c); g.method_25294(x1 - 1, y0, x1, y1, c);
    }

    private void drawCentered(class_332 g, String s, int cx, int y, int color) {
        // Centring measures the text with its § codes stripped, so the codes don't shift the
        // label.
        g.method_51433(field_22793, s, cx - field_22793.method_1727(strip(s)) / 2, y, color, false);
    }

    /**
     * Removes every § together with the character that follows it.
     */
    private static String strip(String s) { return s.replaceAll("§.", ""); }
    /**
     * Half-open bounds: x1 and y1 themselves count as outside, so adjacent boxes never both match.
     */
    private static boolean in(int x0, int y0, int x1, int y1, double mx, double my) {
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    // ---- input ----
    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only the left button is handled. The first hit containing the cursor wins and consumes
        // the click; a miss or another button goes to the base handler.
        if (button == 0) {
            for (Hit h : hits) {
                if (in(h.x0(), h.y0(), h.x1(), h.y1(), mx, my)) {
                    IdleManager idle = IdleManager.get();
                    switch (h.action()) {
                        case "sel" -> {
                            selected = h.arg();
                            // In edit mode, one click both selects the node and starts moving it.
                            if (editMode) grabbedNode = h.arg();   // grab-to-move the node you clicked
                            playUi(class_3417.field_15015.comp_349(), 1.2f, 0.5f);
                        }
                        case "buy" -> {
                            // arg always comes from an enum name, so valueOf succeeds. The sound
                            // plays only when the purchase goes through.
                            if (idle.buyGemUpgrade(GemUpgrade.valueOf(h.arg())))
                                playUi(class_3417.field_26982, 1.5f, 0.6f);
                        }
                        case "edit_toggle" -> {
                            // Toggling in either direction drops any grabbed node, so leaving edit
                            // mode mid-drag can't keep moving it.
                            editMode = !editMode;
                            grabbedNode = null;
                            playUi(class_3417.field_15015.comp_349(), 1.0f, 0.4f);
                        }
                        case "edit_export" -> {
                            // The written path is shown in the toast.
                            Path p = GemWebLayout.exportEnumText();
                            editToast = "§bExported -> " + p;
                            editToastMs = System.currentTimeMillis();
                            playUi(class_3417.field_26980, 1.3f, 0.6f);
                        }
                        case "edit_reset" -> {
                            GemWebLayout.reset();
                            editToast = "§7Layout reset to enum defaults.";
                            editToastMs = System.currentTimeMillis();
                            playUi(class_3417.field_15015.comp_349(), 0.7f, 0.4f);
                        }
                    }
                    return true;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // Any button release while a node is grabbed saves the layout once and ends the grab.
        if (grabbedNode != null) {
            GemWebLayout.save();   // autosave on drop
            grabbedNode = null;
            return true;
        }
        return super.method_25406(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // Each scroll unit changes zoom by 0.18. For example, 1.06 becomes 1.24 after one notch
        // up, and the result is clamped to 0.55..4.5.
        zoom = Math.max(0.55f, Math.min(4.5f, zoom + (float) dy * 0.18f));
        return true;
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dxd, double dyd) {
        if (button == 0 && grabbedNode != null) {
            // invert the map transform: screen -> 0..100 layout coords
            float gx = (float) (((mx - lastOx) / lastSideX) * 100.0);
            float gy = (float) (((my - lastOy) / lastSideY) * 100.0);
            // The clamp to 2..98 keeps a dragged node from sitting on the layout square's edge.
            gx = Math.max(2f, Math.min(98f, gx));
            gy = Math.max(2f, Math.min(98f, gy));
            GemWebLayout.put(grabbedNode, gx, gy);
            return true;
        }
        if (button == 0) {
            // Drag deltas can be fractional, so they are added to a remainder and only whole
            // pixels are moved. Deltas of 0.6 and then 0.6 move nothing and then 1 px, leaving
            // 0.2. The int cast keeps the sign of a negative remainder.
            panRemX += dxd; panRemY += dyd;
            int sx = (int) panRemX, sy = (int) panRemY;
            panX += sx; panY += sy;
            panRemX -= sx; panRemY -= sy;
            return true;
        }
        return super.method_25403(mx, my, button, dxd, dyd);
    }

    private void playUi(class_3414 sound, float pitch, float vol) {
        // Plays a UI sound through the client's sound manager, with the given pitch and volume.
        class_310.method_1551().method_1483()
                .method_4873(class_1109.method_4757(sound, pitch, vol));
    }

    @Override
    public void method_25419() {
        // Returns to the screen that opened this one when one was given; otherwise it falls back
        // to the default close.
        if (parent != null) field_22787.method_1507(parent);
        else super.method_25419();
    }
}
