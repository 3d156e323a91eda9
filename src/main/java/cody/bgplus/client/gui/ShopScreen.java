/*
 * Draws the shop's categories as side-by-side columns that scroll horizontally, reading items,
 * prices and status from ShopFeature on every frame. Each render rebuilds the list of visible
 * entry boxes. A left click on one asks ShopFeature to buy the chosen quantity of that slot,
 * unless a recipe scan is running. The header buttons cycle the quantity, switch between grouping
 * by type and by tier when the shop has tiers, and start a scan when config allows it. Each change
 * re-runs init so the labels update. Closing hands over to ShopFeature before the screen goes.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.ShopFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The custom shop screen that replaces a server shop window: the shop's items in labelled
 * columns ({@link ShopFeature#categories()}), each with its coin price, greyed when it cannot be
 * afforded. A click buys the chosen quantity through {@link ShopFeature#craftMany}; the header
 * shows the estimated balance and the craft queue or recipe scan in progress.
 */
@Environment(EnvType.CLIENT)
public class ShopScreen extends class_437 {
    /**
     * COL_W is both a column's width and the horizontal scroll unit; TOP is where the category
     * headings are drawn.
     */
    private static final int MARGIN = 12, ROW_H = 20, COL_W = 150, TOP = 46;
    /**
     * The amounts the Qty button cycles through, indexed by qtyIndex.
     */
    private static final int[] QUANTITIES = {1, 8, 16, 64};

    /**
     * Kept on the screen, so the chosen quantity survives button rebuilds.
     */
    private int qtyIndex = 0;
    /**
     * Horizontal offset in pixels; columns move left as it grows.
     */
    private int scroll = 0;

    /** Entry boxes from the last render, for clicks. */
    private record Hit(int x0, int y0, int x1, int y1, int slot) {}
    /**
     * Cleared and refilled on each render, so only entries drawn in the last frame can be clicked.
     */
    private final List<Hit> hits = new ArrayList<>();

    public ShopScreen() {
        super(class_2561.method_43470("Shop"));
    }

    /** New shop content: rebuild the buttons (the group toggle depends on the items). */
    public void onDataChanged() {
        // Rebuilds only when the screen has already been set up.
        if (this.field_22787 != null) method_41843();
    }

    @Override
    protected void method_25426() {
        // Buttons are placed right to left from the right margin, each stepping its width plus 4
        // pixels, so a missing button leaves no gap.
        int x = this.field_22789 - MARGIN;
        x -= 70;
        method_37063(new FlatButton(x, 6, 70, 16, class_2561.method_43470("Qty ×" + QUANTITIES[qtyIndex]), b -> {
            // Wraps around, so after ×64 the next press gives ×1.
            qtyIndex = (qtyIndex + 1) % QUANTITIES.length;
            // Rebuilds so the button's label shows the new quantity.
            method_41843();
        }));
        if (ShopFeature.hasTiers()) {
            x -= 104;
            method_37063(new FlatButton(x, 6, 100, 16, class_2561.method_43470(ShopFeature.groupByType() ? "View: by type" : "View: by tier"),
                    b -> { ShopFeature.setGroupByType(!ShopFeature.groupByType()); method_41843(); }));
        }
        if (ModConfig.get().shopScanEnabled) {
            x -= 94;
            method_37063(new FlatButton(x, 6, 90, 16, class_2561.method_43470("Scan recipes"), b -> ShopFeature.startScan()));
        }
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);
        g.method_51433(this.field_22793, ShopFeature.viewLabel(), MARGIN, 10, 0xFFFFD24D, true);
        float coins = ShopFeature.coins();
        // A negative value means the balance is not known yet.
        String bal = coins < 0 ? "Balance: ---" : String.format(Locale.ROOT, "Balance: %,.0f", coins);
        g.method_51427(ShopFeature.coinIcon(), MARGIN, 22);
        g.method_51433(this.field_22793, bal, MARGIN + 18, 26, 0xFFFFE08A, false);
        // A running scan takes precedence over the craft queue in the status text.
        String status = ShopFeature.scanning() ? "Scanning recipes " + ShopFeature.scanDone() + "/" + ShopFeature.scanTotal()
                : ShopFeature.crafting() ? "Crafting… " + ShopFeature.queued() + " queued" : "";
        if (!status.isEmpty()) g.method_51433(this.field_22793, status, MARGIN + 140, 26, 0xFF9FFF9F, false);

        hits.clear();
        int x = MARGIN - scroll;
        // Clips the columns to the area below the header.
        g.method_44379(MARGIN, TOP, this.field_22789 - MARGIN, this.field_22790 - MARGIN);
        for (ShopFeature.Category c : ShopFeature.categories()) {
            g.method_51433(this.field_22793, c.label(), x, TOP, 0xFFFFFFFF, true);
            int y = TOP + 14;
            for (ShopFeature.ShopEntry e : c.items()) {
                // An entry counts if its column overlaps the area horizontally and the whole row
                // fits above the bottom margin. There is no vertical scroll, so rows below that
                // are neither drawn nor clickable.
                boolean visible = x + COL_W > MARGIN && x < this.field_22789 - MARGIN && y + ROW_H <= this.field_22790 - MARGIN;
                if (visible) {
                    // Hover highlighting applies only to affordable entries.
                    boolean hover = mouseX >= x && mouseX < x + COL_W - 6 && mouseY >= y && mouseY < y + ROW_H - 2;
                    g.method_25294(x, y, x + COL_W - 6, y + ROW_H - 2, hover && e.affordable() ? 0xFF22303A : 0xFF17171F);
                    g.method_51427(e.stack(), x + 1, y + 1);
                    int color = e.affordable() ? 0xFFEEF0F4 : 0xFF707070;
                    g.method_51433(this.field_22793, e.name(), x + 20, y + 2, color, false);
                    // A negative coin value means no coin price is shown; for example, 1500 shows
                    // as "1,500".
                    if (e.coin() >= 0) {
                        String price = String.format(Locale.ROOT, "%,.0f", e.coin());
                        // The price is coloured by coinAffordable on its own, while the name
                        // follows affordable.
                        g.method_51433(this.field_22793, price, x + 20, y + 10, e.coinAffordable() ? 0xFFCBB36A : 0xFFE88A8A, false);
                    }
                    hits.add(new Hit(x, y, x + COL_W - 6, y + ROW_H - 2, e.slot()));
                }
                y += ROW_H;
            }
            x += COL_W;
        }
        g.method_44380();
        // Drawn after the clip is lifted, over the empty column area.
        if (ShopFeature.entries().isEmpty()) g.method_51433(this.field_22793, "Loading…", MARGIN, TOP + 14, 0xFF808080, false);
        super.method_25394(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Header buttons get the click first.
        if (super.method_25402(mx, my, button)) return true;
        // Entry clicks are refused while a scan runs.
        if (button != 0 || ShopFeature.scanning()) return false;
        for (Hit h : hits) {
            if (mx >= h.x0() && mx < h.x1() && my >= h.y0() && my < h.y1()) {
                // Uses the quantity selected at the time of the click.
                ShopFeature.craftMany(h.slot(), QUANTITIES[qtyIndex]);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // For example, 5 categories × 150 = 750, minus a 400-pixel-wide area, gives a maximum of
        // 350.
        int max = Math.max(0, ShopFeature.categories().size() * COL_W - (this.field_22789 - 2 * MARGIN));
        // One wheel notch moves half a column, 75 pixels.
        this.scroll = Math.max(0, Math.min(max, this.scroll - (int) (dy * COL_W / 2)));
        return true;
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while the shop is open.
        return false;
    }

    @Override
    public void method_25419() {
        // The feature stops any queue, closes the server's window and re-reads the balance.
        ShopFeature.onScreenClosed();
        // The parent close runs only after the feature has been told.
        super.method_25419();
    }
}
