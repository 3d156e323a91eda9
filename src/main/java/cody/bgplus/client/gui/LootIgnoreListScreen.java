/*
 * Shows the ignored item types as a scrollable list where clicking a row removes that type. The
 * init method sets the list bounds and adds a Done button. Each render pass rebuilds two parallel
 * lists, one of row rectangles and one of row ids, and the click handler hit-tests against them.
 * So a click always acts on the rows drawn in the latest frame. The scroll offset is kept in
 * pixels and is clamped both when the wheel moves and again on every render.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.BlockgamePlusClient;
import cody.bgplus.client.loot.LootIgnoreList;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** The list of ignored item types, with click-to-remove. */
@Environment(EnvType.CLIENT)
public class LootIgnoreListScreen extends class_437 {
    private static final int VEIL = 0xFF101014;
    /**
     * Row pitch in pixels: each row is drawn ROW - 2 = 20 tall, leaving a 2-pixel gap before the
     * next row.
     */
    private static final int ROW = 22;
    private static final int PANEL = 0xFF16161E, HOVER = 0xFF20202C, BORDER = 0xFF2A2A34;
    private static final int GOLD = 0xFFFFD24D;

    private final class_437 parent;

    private int listTop, listBottom, left, right;
    /**
     * Scroll offset in pixels, kept within 0..maxScroll().
     */
    private int scroll = 0;

    /**
     * Each entry holds {x0, y0, x1, y1}, and index i pairs with rowIds at the same index; both
     * lists are cleared and refilled together on every render.
     */
    private final List<int[]> rowRects = new ArrayList<>();
    private final List<String> rowIds = new ArrayList<>();

    public LootIgnoreListScreen(class_437 parent) {
        super(class_2561.method_43470("Loot Some - Ignore List"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Centres a column up to 360 wide, at least 16 pixels from each edge; for a width of 300,
        // left = max(16, -30) = 16 and right = min(284, 330) = 284.
        left = Math.max(16, field_22789 / 2 - 180);
        right = Math.min(field_22789 - 16, field_22789 / 2 + 180);
        listTop = 40;
        listBottom = field_22790 - 40;

        method_37063(new FlatButton(field_22789 / 2 - 50, field_22790 - 30, 100, 18,
                class_2561.method_43470("Done"), b -> method_25419()));
    }

    private int maxScroll() {
        // Full list height minus the visible height, floored at 0; for example, 10 entries take
        // 220 pixels, so a 160-pixel list can scroll by 60.
        return Math.max(0, LootIgnoreList.size() * ROW - (listBottom - listTop));
    }

    /** The backdrop is drawn first by render below, so the base render draws none over the content. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {}

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // The override above draws nothing, so the parent class's backdrop is called directly
        // before the solid veil covers it.
        super.method_25420(g, mx, my, delta);
        g.method_25294(0, 0, field_22789, field_22790, VEIL);

        rowRects.clear(); rowIds.clear();

        g.method_25300(field_22793, "\u00A76\u00A7lLoot Some - Ignore List", field_22789 / 2, 16, GOLD);
        java.util.List<LootIgnoreList.Entry> entries = LootIgnoreList.entries();
        g.method_25300(field_22793, "\u00A77" + entries.size() + " ignored item type" + (entries.size() == 1 ? "" : "s"),
                field_22789 / 2, 28, 0xFF8B93A0);

        // Re-clamped each frame because a removal can shrink the list below the current offset.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        // Everything up to method_44380 is drawn within the list rectangle, so partly visible rows
        // are cut at its edges.
        g.method_44379(left, listTop, right, listBottom);
        if (entries.isEmpty()) {
            g.method_25300(field_22793, "\u00A78Nothing ignored yet.", field_22789 / 2, listTop + 20, 0xFFFFFFFF);
        }
        int y = listTop - scroll;
        for (LootIgnoreList.Entry e : entries) {
            // Only rows that overlap the visible band are drawn, but every row still gets a
            // rectangle and id below.
            if (y + ROW > listTop && y < listBottom) {
                // The hover test is limited to the visible part of the row, so a half-hidden row
                // can't be hovered outside the list.
                boolean hov = mx >= left && mx < right && my >= Math.max(y, listTop) && my < Math.min(y + ROW - 2, listBottom);
                g.method_25294(left, y, right, y + ROW - 2, hov ? HOVER : PANEL);
                drawBorder(g, left, y, right, y + ROW - 2, hov ? 0xFFB05050 : BORDER);

                class_1799 icon = LootIgnoreList.iconFor(e);
                if (!icon.method_7960()) g.method_51427(icon, left + 4, y + 1);

                g.method_51433(field_22793, e.name == null ? e.id : e.name, left + 26, y + 6, 0xFFE8E8EE, false);

                String rm = hov ? "\u00A7c\u2715 remove" : "\u00A77click to remove";
                // Formatting codes are stripped before measuring, so the label right-aligns on its
                // visible width.
                g.method_51433(field_22793, rm, right - 8 - field_22793.method_1727(rm.replaceAll("\u00A7.", "")), y + 6, 0xFFFFFFFF, false);
            }
            rowRects.add(new int[]{left, y, right, y + ROW - 2});
            rowIds.add(e.id);
            y += ROW;
        }
        g.method_44380();

        String hint = "\u00A77Hover an item in a chest + press the \u00A7fLoot Some ignore\u00A77 key to add/remove it.";
        // The generic hint is swapped for one that names the key's current binding, but only when
        // the key exists and method_1415 is false.
        if (BlockgamePlusClient.lootIgnoreToggleKey != null && !BlockgamePlusClient.lootIgnoreToggleKey.method_1415()) {
            hint = "\u00A77Hover an item in a chest + press \u00A7f"
                    + BlockgamePlusClient.lootIgnoreToggleKey.method_16007().getString()
                    + "\u00A77 to add/remove it.";
        }
        g.method_25300(field_22793, hint, field_22789 / 2, field_22790 - 46, 0xFF8B909C);

        super.method_25394(g, mx, my, delta);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Widgets such as Done get the click first.
        if (super.method_25402(mx, my, button)) return true;
        if (button == 0 && my >= listTop && my < listBottom) {
            for (int i = 0; i < rowRects.size(); i++) {
                int[] r = rowRects.get(i);
                // Uses the rectangles from the last render; removing the row changes the list, and
                // the next render rebuilds both lists.
                if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                    LootIgnoreList.remove(rowIds.get(i));
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        if (my >= listTop && my < listBottom) {
            // One wheel notch moves ROW pixels, and a positive dy scrolls up: from scroll 44, dy =
            // 1 gives 22.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (dy * ROW)));
            return true;
        }
        return super.method_25401(mx, my, dx, dy);
    }

    private static void drawBorder(class_332 g, int x0, int y0, int x1, int y1, int c) {
        // Four 1-pixel strips, laid along the inside of the rectangle's edges.
        g.method_25294(x0, y0, x1, y0 + 1, c); g.method_25294(x0, y1 - 1, x1, y1, c);
        g.method_25294(x0, y0, x0 + 1, y1, c); g.method_25294(x1 - 1, y0, x1, y1, c);
    }

    @Override
    public void method_25419() {
        // Returns to the screen that opened this one when there is one.
        if (parent != null) class_310.method_1551().method_1507(parent);
        else super.method_25419();
    }

    /** Doesn't pause the game. */
    @Override
    public boolean method_25421() { return false; }
}
