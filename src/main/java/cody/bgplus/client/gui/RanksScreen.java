/*
 * Draws a scrollable list of ranks from RanksFeature, one card per ROW_H pixels, under a profile
 * tab bar and a header that shows the current rank and the coin balance. Each render call rebuilds
 * the tab hits, the Buy hits and the tooltip, and the click handler reads them afterwards, so a
 * click acts on whatever the most recent frame drew. A balance of -1 means it could not be read,
 * and the Buy buttons then stay enabled. Closing the screen tells RanksFeature before running the
 * base close.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.CoinTracker;
import cody.bgplus.client.features.RanksFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * A card-style {@code /ranks} browser: a {@link ProfileTabs} tab bar on top,
 * a header with the current rank and balance, and a scrollable list of
 * colour-coded rank cards — with an inline Buy button on the ranks you can afford.
 */
@Environment(EnvType.CLIENT)
public class RanksScreen extends class_437 {

    /**
     * ROW_H is the pitch between rows; each card is drawn 4 pixels shorter, which leaves a gap
     * between cards.
     */
    private static final int MARGIN = 16, ROW_H = 40;

    private int left, right, listTop, listBottom;
    private int scroll = 0;
    /**
     * Hit areas returned by the most recent ProfileTabs.render; the click handler passes them back
     * to ProfileTabs.click.
     */
    private List<ProfileTabs.Hit> tabHits = new ArrayList<>();

    /** Inline Buy buttons from the last render: row y0/y1 + the slot to buy. */
    private record BuyHit(int y0, int y1, int slot) {}
    /**
     * Cleared and refilled on every render; only affordable rows that are inside the viewport add
     * an entry.
     */
    private final List<BuyHit> buyHits = new ArrayList<>();
    /**
     * Set by drawRank while the mouse is over a perks chip, and drawn after the base render so it
     * lands on top.
     */
    private String tooltip = null;

    public RanksScreen() {
        super(class_2561.method_43470("Ranks"));
    }

    /** The snapshot changed — rebuild so ownership colours stay live. */
    public void onDataChanged() {
        // When field_22787 is null the call does nothing, so a data change that arrives before the
        // screen is set up is ignored.
        if (this.field_22787 != null) method_41843();
    }

    @Override
    protected void method_25426() {
        this.left = MARGIN;
        this.right = this.field_22789 - MARGIN;
        this.listTop = 64;
        this.listBottom = this.field_22790 - MARGIN;
        // Re-clamped because a new window height changes how much of the list overflows; a scroll
        // value that was valid before could now run past the end.
        this.scroll = Math.max(0, Math.min(this.scroll, maxScroll()));
    }

    private int maxScroll() {
        // Example: 12 ranks × 40 = 480 pixels of content in a 300-pixel viewport gives 180; when
        // the content fits, the result is 0.
        return Math.max(0, RanksFeature.ranks().size() * ROW_H - (this.listBottom - this.listTop));
    }

    /** The backdrop is drawn first by render below, so the base render draws none over the content. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {}

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // This calls the base backdrop directly, because this class overrides method_25420 with an
        // empty body.
        super.method_25420(g, mouseX, mouseY, delta);
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);

        this.tabHits = ProfileTabs.render(g, this.field_22793, this.left, this.right, mouseX, mouseY, ProfileTabs.Active.RANKS);

        int headY = 47;
        // Left — current rank.
        String cur = RanksFeature.currentRank();
        // A blank current rank leaves the left side of the header empty.
        if (!cur.isBlank()) {
            g.method_51433(this.field_22793, "Current rank: [" + cur + "]", this.left, headY, 0xFFFFD24D, true);
        }
        // Right — balance.
        long bal = balance();
        String balStr = bal < 0 ? "Balance: ---" : "Balance: " + fmt(bal);
        // Right-aligned by subtracting the text width from the right margin.
        g.method_51433(this.field_22793, balStr, this.right - this.field_22793.method_1727(balStr), headY, 0xFFFFE08A, true);

        List<RanksFeature.RankEntry> list = RanksFeature.ranks();
        buyHits.clear();
        tooltip = null;
        // Paired with method_44380 below, so everything between them is limited to the list
        // rectangle.
        g.method_44379(this.left, this.listTop, this.right, this.listBottom);
        int y = this.listTop - this.scroll;
        for (RanksFeature.RankEntry r : list) {
            // Only rows that overlap the viewport are drawn, but y advances for every row so
            // positions stay consistent; with listTop 64 and scroll 50, the first row sits at y=14
            // and is skipped because 14+40 is not above 64.
            if (y + ROW_H > this.listTop && y < this.listBottom) {
                drawRank(g, r, y, mouseX, mouseY, bal);
            }
            y += ROW_H;
        }
        g.method_44380();

        super.method_25394(g, mouseX, mouseY, delta);
        if (tooltip != null) g.method_51438(this.field_22793, class_2561.method_43470(tooltip), mouseX, mouseY);
    }

    /** One rank card — status-coloured, name, slot chips, inline Buy. */
    private void drawRank(class_332 g, RanksFeature.RankEntry r, int y, int mouseX, int mouseY, long bal) {
        RanksFeature.Status s = r.status();
        boolean buyable = s == RanksFeature.Status.PURCHASABLE;
        // An unknown balance (-1) counts as affordable, so the Buy button is not blocked when the
        // balance can't be read.
        boolean affordable = buyable && (bal < 0 || bal >= r.cost());

        // Status palette: accent stripe, border, body, name.
        int x0 = this.left, x1 = this.right, y1 = y + ROW_H - 4;
        int bg, stripe, border, nameColor;
        switch (s) {
            case CURRENT -> { bg = 0xFF1C1A14; stripe = 0xFFFFD24D; border = 0xFFFFD24D; nameColor = 0xFFFFD24D; }
            case PURCHASABLE -> { bg = 0xFF15201A; stripe = 0xFF5FBF6A; border = 0xFF2F4F39; nameColor = 0xFFEEF0F4; }
            case OWNED -> { bg = 0xFF17171F; stripe = 0xFF3A6D56; border = 0xFF2A2A34; nameColor = 0xFFAEB4C2; }
            default -> { bg = 0xFF14141A; stripe = 0xFF2A2A34; border = 0xFF24242E; nameColor = 0xFF606070; } // LOCKED
        }
        g.method_25294(x0, y, x1, y1, bg);
        // The current rank gets a border 2 pixels thick; every other card gets 1 pixel.
        int bw = s == RanksFeature.Status.CURRENT ? 2 : 1;
        g.method_25294(x0, y, x1, y + bw, border);
        g.method_25294(x0, y1 - bw, x1, y1, border);
        g.method_25294(x0, y, x0 + bw, y1, border);
        g.method_25294(x1 - bw, y, x1, y1, border);
        g.method_25294(x0, y, x0 + 3, y1, stripe);          // status accent stripe

        int tx = x0 + 10;
        // Rank name, starred when it is the current rank.
        String name = (s == RanksFeature.Status.CURRENT ? "★ " : "") + "[" + r.name() + "]";
        g.method_51433(this.field_22793, name, tx, y + 5, nameColor, true);

        // Slot chips: auctions · shops · backpack · perk commands.
        int cx = tx, cy = y + 19;
        cx += chip(g, cx, cy, "Auctions " + r.auctions(), 0xFF21212B, 0xFF9AA0AC);
        cx += chip(g, cx, cy, "Shops " + r.chestShops(), 0xFF21212B, 0xFF9AA0AC);
        if (!r.backpack().isBlank()) cx += chip(g, cx, cy, "Backpack " + r.backpack(), 0xFF21212B, 0xFF9AA0AC);
        if (!r.commands().isEmpty()) {
            int w = chip(g, cx, cy, "+" + r.commands().size() + " perks", 0xFF26261F, 0xFFCBB36A);
            // The hit width leaves out the 4-pixel gap that chip adds to its return value, and the
            // listTop/listBottom test stops a chip that is clipped out of view from showing a
            // tooltip.
            if (mouseX >= cx && mouseX < cx + w - 4 && mouseY >= cy && mouseY < cy + 11
                    && mouseY >= this.listTop && mouseY < this.listBottom) {
                tooltip = String.join(", ", r.commands());
            }
            cx += w;
        }

        // Right side: Buy button for purchasable ranks, status label otherwise.
        if (buyable) {
            // This branch reaches "Need" only when bal is known and below the cost; cost 5000 with
            // balance 3200 shows "Need 1,800 more".
            String label = affordable ? "Buy · " + fmt(r.cost()) : "Need " + fmt(r.cost() - bal) + " more";
            int pad = 8, bwid = this.field_22793.method_1727(label) + pad * 2;
            // The button is right-aligned 6 pixels inside the card and spans y+11 to y+25, which
            // centres it on the 36-pixel card.
            int bx0 = x1 - 6 - bwid, by0 = y + 11, by1 = by0 + 14;
            boolean hover = affordable && mouseX >= bx0 && mouseX < bx0 + bwid
                    && mouseY >= by0 && mouseY < by1 && mouseY >= this.listTop && mouseY < this.listBottom;
            g.method_25294(bx0, by0, bx0 + bwid, by1,
                    affordable ? (hover ? 0xFF2A5A30 : 0xFF1F3A24) : 0xFF3A2020);
            g.method_51433(this.field_22793, label, bx0 + pad, by0 + 3,
                    affordable ? 0xFF9FFF9F : 0xFFE88A8A, false);
            // The hit covers the whole card height, and the click handler tests the full list
            // width, so a click anywhere on the card buys the rank, not just a click on the
            // button.
            if (affordable) buyHits.add(new BuyHit(y, y1, r.slot()));
        } else if (s == RanksFeature.Status.LOCKED) {
            String top = r.requirement().isBlank() ? "Locked" : "Needs " + r.requirement();
            g.method_51433(this.field_22793, top, x1 - 8 - this.field_22793.method_1727(top), y + 5, 0xFF8A6A6A, true);
            // A negative cost leaves out the price line, so only the requirement text is shown.
            if (r.cost() >= 0) {
                String costStr = fmt(r.cost());
                g.method_51433(this.field_22793, costStr, x1 - 8 - this.field_22793.method_1727(costStr), y + 19, 0xFFCBB36A, true);
            }
        } else {
            // Reached only by statuses other than PURCHASABLE and LOCKED; any of these that is not
            // OWNED is labelled "Current".
            String right = s == RanksFeature.Status.OWNED ? "Owned" : "Current";
            int rc = s == RanksFeature.Status.OWNED ? 0xFF6FBF6F : 0xFFFFD24D;
            g.method_51433(this.field_22793, right, x1 - 8 - this.field_22793.method_1727(right), y + 13, rc, true);
        }
    }

    /** Draw a small text chip; returns its pixel width plus the gap after it. */
    private int chip(class_332 g, int x, int y, String text, int bg, int fg) {
        // The width includes 4 pixels of padding on each side of the text.
        int w = this.field_22793.method_1727(text) + 8;
        g.method_25294(x, y, x + w, y + 11, bg);
        g.method_51433(this.field_22793, text, x + 4, y + 2, fg, false);
        // The extra 4 pixels are the gap before the next chip, so callers can add the result
        // straight onto their x.
        return w + 4;
    }

    private static long balance() {
        String b = CoinTracker.balance;
        // A missing balance or the "---" placeholder becomes -1, the same sentinel the rest of the
        // screen checks.
        if (b == null || b.equals("---")) return -1;
        try {
            // Commas are removed and the value is parsed as a double and then truncated, so
            // "1,234.56" becomes 1234; any text that doesn't parse becomes -1.
            return (long) Double.parseDouble(b.replace(",", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String fmt(long n) {
        // Locale.ROOT keeps the grouping separator a comma, so 1234567 gives "1,234,567" in any
        // locale.
        return String.format(Locale.ROOT, "%,d", n);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Tabs are checked first, so a click on the tab bar never reaches the list.
        if (ProfileTabs.click(mx, my, button, this.tabHits, ProfileTabs.Active.RANKS)) return true;
        // Only button 0 inside the list area is tested against the Buy hits from the last render.
        if (button == 0 && my >= this.listTop && my < this.listBottom) {
            for (BuyHit h : this.buyHits) {
                if (my >= h.y0() && my < h.y1() && mx >= this.left && mx <= this.right) {
                    RanksFeature.buy(h.slot());
                    return true;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        if (my >= this.listTop && my < this.listBottom) {
            // One wheel step (dy=1) moves 40 pixels, which is one row, toward the top; a
            // fractional dy is truncated toward zero, so 0.5 moves 20 pixels, and the result is
            // clamped to the range 0 to maxScroll.
            this.scroll = Math.max(0, Math.min(maxScroll(), this.scroll - (int) (dy * ROW_H)));
            return true;
        }
        return super.method_25401(mx, my, dx, dy);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // RanksFeature is notified before the base close runs.
        RanksFeature.onScreenClosed();
        super.method_25419();
    }
}
