/*
 * Draws the current Auction House page from AuctionFeature as rows or as a grid inside a scrolled,
 * clipped area, and records where each listing was drawn. Clicks are matched against those
 * recorded boxes, so a click refers to what the last frame showed. The paging and view-mode
 * buttons reset the scroll. onDataChanged rebuilds the buttons so that Prev and Next are enabled
 * only when the feature reports another page.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.features.AuctionFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The custom Auction House browser that replaces the server's window: one page of
 * {@link AuctionFeature#listings()} as a list (name, price, seller, time left) or a grid of items
 * with their prices, the mode remembered in {@code auctionViewMode}. Prev/Next click the window's
 * own paging items; a click on a listing asks for confirmation in {@link AuctionConfirmScreen}.
 */
@Environment(EnvType.CLIENT)
public class AuctionScreen extends class_437 {
    private static final int MARGIN = 12, TOP = 30, ROW_H = 22, CELL_W = 64, CELL_H = 34;

    /**
     * Pixels the list is shifted up. It is kept between 0 and the overflow computed on mouse
     * scroll.
     */
    private int scroll = 0;

    /** Listing boxes from the last render, for clicks. */
    private record Hit(int x0, int y0, int x1, int y1, AuctionFeature.Listing listing) {}
    /**
     * Cleared and refilled on every render. Each box is clipped to the visible list area, so the
     * hidden part of a partly scrolled listing takes no clicks.
     */
    private final List<Hit> hits = new ArrayList<>();

    public AuctionScreen() {
        super(class_2561.method_43470("Auction House"));
    }

    /** A new page or new content: rebuild the buttons (paging depends on the page). */
    public void onDataChanged() {
        // The client is unset until the screen is first shown, and the rebuild is skipped then.
        if (this.field_22787 != null) method_41843();
    }

    @Override
    protected void method_25426() {
        int x = this.field_22789 - MARGIN - 60;
        FlatButton next = method_37063(new FlatButton(x, 6, 60, 16, class_2561.method_43470("Next ›"), b -> { scroll = 0; AuctionFeature.nextPage(); }));
        // The button is disabled when the feature reports no further page, and Prev below works
        // the same way.
        next.field_22763 = AuctionFeature.hasNextPage();
        x -= 64;
        FlatButton prev = method_37063(new FlatButton(x, 6, 60, 16, class_2561.method_43470("‹ Prev"), b -> { scroll = 0; AuctionFeature.previousPage(); }));
        prev.field_22763 = AuctionFeature.hasPreviousPage();
        x -= 84;
        method_37063(new FlatButton(x, 6, 80, 16, class_2561.method_43470(AuctionFeature.gridMode() ? "View: grid" : "View: list"), b -> {
            AuctionFeature.toggleViewMode();
            scroll = 0;
            method_41843();
        }));
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);
        g.method_51433(this.field_22793, "Auction House", MARGIN, 10, 0xFFFFD24D, true);
        hits.clear();
        List<AuctionFeature.Listing> list = AuctionFeature.listings();
        if (list.isEmpty()) {
            g.method_51433(this.field_22793, AuctionFeature.loaded() ? "No listings on this page" : "Loading…", MARGIN, TOP + 4, 0xFF808080, false);
        }
        int bottom = this.field_22790 - MARGIN;
        g.method_44379(MARGIN, TOP, this.field_22789 - MARGIN, bottom);
        boolean grid = AuctionFeature.gridMode();
        // Grid columns fit the width less both margins. At width 340, (340 - 24) / 64 gives 4 per
        // row, so listing 5 sits in column 1, row 1, at x = 76 and y = 64 - scroll.
        int perRow = grid ? Math.max(1, (this.field_22789 - 2 * MARGIN) / CELL_W) : 1;
        for (int i = 0; i < list.size(); i++) {
            AuctionFeature.Listing l = list.get(i);
            int x = MARGIN + (grid ? (i % perRow) * CELL_W : 0);
            int y = TOP - scroll + (i / perRow) * (grid ? CELL_H : ROW_H);
            int x1 = grid ? x + CELL_W - 4 : this.field_22789 - MARGIN, y1 = y + (grid ? CELL_H : ROW_H) - 2;
            // Skips listings wholly above or below the visible area. Partly visible ones are still
            // drawn and clipped.
            if (y1 <= TOP || y >= bottom) continue;
            boolean hover = mouseX >= x && mouseX < x1 && mouseY >= y && mouseY < y1;
            g.method_25294(x, y, x1, y1, hover ? 0xFF22303A : 0xFF17171F);
            g.method_51427(l.stack(), x + 2, y + 2);
            String price = String.format(Locale.ROOT, "%,d", l.price());
            if (grid) {
                g.method_51433(this.field_22793, price, x + 2, y + 21, 0xFFCBB36A, false);
            } else {
                g.method_51433(this.field_22793, l.name() + (l.count() > 1 ? " ×" + l.count() : ""), x + 22, y + 2, 0xFFEEF0F4, false);
                g.method_51433(this.field_22793, price + " Coins", x + 22, y + 11, 0xFFCBB36A, false);
                g.method_51433(this.field_22793, l.seller(), x + 200, y + 2, 0xFF9AA0AC, false);
                g.method_51433(this.field_22793, l.timeLeft(), x + 200, y + 11, 0xFF9AA0AC, false);
            }
            hits.add(new Hit(x, Math.max(y, TOP), x1, Math.min(y1, bottom), l));
        }
        g.method_44380();
        super.method_25394(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Buttons get the click first, so a button drawn over a listing wins.
        if (super.method_25402(mx, my, button)) return true;
        if (button != 0) return false;
        for (Hit h : hits) {
            if (mx >= h.x0() && mx < h.x1() && my >= h.y0() && my < h.y1()) {
                this.field_22787.method_1507(new AuctionConfirmScreen(h.listing(), this));
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        int n = AuctionFeature.listings().size();
        boolean grid = AuctionFeature.gridMode();
        int perRow = grid ? Math.max(1, (this.field_22789 - 2 * MARGIN) / CELL_W) : 1;
        int rows = (n + perRow - 1) / perRow;
        // The scroll limit is the content height less the visible height. For example, 10 list
        // rows in a screen 200 high give 220 - 158 = 62.
        int max = Math.max(0, rows * (grid ? CELL_H : ROW_H) - (this.field_22790 - MARGIN - TOP));
        // Scrolling up (positive dy) lowers the offset by ROW_H per notch.
        this.scroll = Math.max(0, Math.min(max, this.scroll - (int) (dy * ROW_H)));
        return true;
    }

    @Override
    public boolean method_25421() {
        // Returns false so the game keeps running while the browser is open.
        return false;
    }

    @Override
    public void method_25419() {
        // The feature closes the server's window and re-reads the balance.
        AuctionFeature.onScreenClosed();
        super.method_25419();
    }
}
