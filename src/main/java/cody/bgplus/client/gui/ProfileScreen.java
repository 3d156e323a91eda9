/*
 * Draws the character screen from data held by ProfileMenuFeature and re-reads that data on every
 * frame instead of keeping a copy. Each render paints the backdrop and then the tab strip, keeping
 * the returned hit boxes for the next click. It then draws either the sheet, for the PROFILE tab,
 * or the scrolling progress list, for the other tabs. The only content state kept here is the
 * scroll offset: onDataChanged resets it, and the wheel handler clamps it to maxScroll, which is
 * zero on the sheet. Layout bounds come from init, so init must run before the first render.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.features.ProfileMenuFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The custom /charinfo screen that replaces the server's profile-family menus. It draws what
 * {@link ProfileMenuFeature} parsed for the active tab: the character sheet (identity, offense,
 * defense, skills, talents, buffs) or the progress list of professions, reputations or
 * proficiencies. Tabs switch through {@link ProfileTabs}; closing hands back to the feature.
 */
@Environment(EnvType.CLIENT)
public class ProfileScreen extends class_437 {
    /**
     * ROW_H is one progress row's height, including a 3-pixel gap under its panel; maxScroll and
     * the wheel step both measure in it.
     */
    private static final int MARGIN = 16, ROW_H = 30;

    /**
     * Content bounds, set in init from the screen size.
     */
    private int left, right, top, bottom;
    /**
     * Pixels the content is shifted up; the wheel handler keeps it between 0 and maxScroll.
     */
    private int scroll = 0;
    /**
     * Tab boxes from the last render, so a click is tested against what the player saw; it is
     * empty until the first frame.
     */
    private List<ProfileTabs.Hit> tabHits = new ArrayList<>();

    public ProfileScreen() {
        super(class_2561.method_43470("Character"));
    }

    /** New content arrived (or the tab changed): start the list from the top again. */
    public void onDataChanged() {
        // Only the offset needs resetting, because the content itself is read from the feature on
        // every frame.
        this.scroll = 0;
    }

    @Override
    protected void method_25426() {
        this.left = MARGIN;
        this.right = this.field_22789 - MARGIN;
        // 47 is the first row below the tab strip, whose top is 22 and height 18.
        this.top = 47;
        this.bottom = this.field_22790 - MARGIN;
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);
        // The tab is read per frame, so a tab switch shows on the next render without this screen
        // being told.
        ProfileMenuFeature.Tab tab = ProfileMenuFeature.activeTab();
        this.tabHits = ProfileTabs.render(g, this.field_22793, this.left, this.right, mouseX, mouseY, ProfileTabs.Active.of(tab));
        if (tab == ProfileMenuFeature.Tab.PROFILE) renderSheet(g);
        else renderEntries(g);
        // The parent renders last, so any widgets paint over the content.
        super.method_25394(g, mouseX, mouseY, delta);
    }

    private void renderSheet(class_332 g) {
        // Line step is the font height plus 2 pixels of spacing.
        int lh = this.field_22793.field_2000 + 2;
        // The sheet follows the scroll offset too, but maxScroll is 0 on PROFILE, so it stays at
        // the top.
        int y = this.top - this.scroll;
        ProfileMenuFeature.Identity id = ProfileMenuFeature.identity();
        // A null identity means the sheet has not been parsed yet, and nothing else on it is
        // drawn.
        if (id == null) {
            g.method_51433(this.field_22793, "Loading…", this.left, y, 0xFF808080, false);
            return;
        }
        g.method_51433(this.field_22793, id.name() + "  ·  " + id.clazz() + "  Lv " + id.level()
                + (id.prestige() > 0 ? "  ✦" + id.prestige() : ""), this.left, y, 0xFFFFD24D, true);
        y += lh;
        // The bar is 200 pixels wide, or shorter if the right edge is nearer. pct is a percentage,
        // so dividing by 100 gives the fraction that bar clamps.
        bar(g, this.left, y, Math.min(this.right, this.left + 200), id.pct() / 100f);
        // The figures sit 6 pixels right of the bar and 1 pixel higher, to line up with it.
        g.method_51433(this.field_22793, fmt(id.cur()) + " / " + fmt(id.max()) + "  (" + id.pct() + "%)",
                Math.min(this.right, this.left + 200) + 6, y - 1, 0xFFB8BCC8, false);
        y += lh + 4;
        // Three equal columns; for example, a 400-pixel content width gives 133 each, with the
        // remainder dropped.
        int colW = (this.right - this.left) / 3;
        int y0 = y;
        // All three columns start at y0, and each returns the y below its last line, so the
        // tallest column decides where the talents line goes.
        y = column(g, "Offense", ProfileMenuFeature.offense(), this.left, y0);
        int yd = column(g, "Defense", ProfileMenuFeature.defense(), this.left + colW, y0);
        List<String> skillLines = new ArrayList<>();
        // Each skill is a pair of name and bonus; for example, {"Mining","5"} shows as "Mining:
        // +5".
        for (String[] s : ProfileMenuFeature.skills()) skillLines.add(s[0] + ": +" + s[1]);
        int ys = column(g, "Skills", skillLines, this.left + 2 * colW, y0);
        y = Math.max(y, Math.max(yd, ys)) + 4;
        g.method_51433(this.field_22793, "Talents: " + ProfileMenuFeature.talentTotal() + " total, "
                + ProfileMenuFeature.talentUnspent() + " unspent", this.left, y, 0xFFCBB36A, false);
        y += lh + 2;
        g.method_51433(this.field_22793, "Buffs", this.left, y, 0xFFFFFFFF, true);
        y += lh;
        List<class_1799> buffs = ProfileMenuFeature.buffs();
        if (buffs.isEmpty()) g.method_51433(this.field_22793, "No active buffs", this.left, y, 0xFF808080, false);
        int bx = this.left;
        // Buffs run left to right in one row without wrapping. Each takes 18 pixels for the icon,
        // its name's width, and a 10-pixel gap.
        for (class_1799 st : buffs) {
            g.method_51427(st, bx, y);
            g.method_51433(this.field_22793, st.method_7964().getString(), bx + 18, y + 4, 0xFFB8BCC8, false);
            bx += 18 + this.field_22793.method_1727(st.method_7964().getString()) + 10;
        }
    }

    /**
     * Draws a heading and its lines at x and returns the y just below the last line.
     */
    private int column(class_332 g, String head, List<String> lines, int x, int y) {
        int lh = this.field_22793.field_2000 + 2;
        g.method_51433(this.field_22793, head, x, y, 0xFFFFFFFF, true);
        y += lh;
        for (String l : lines) {
            g.method_51433(this.field_22793, l, x, y, 0xFFB8BCC8, false);
            y += lh;
        }
        return y;
    }

    private void renderEntries(class_332 g) {
        List<ProfileMenuFeature.ProgEntry> list = ProfileMenuFeature.entries();
        // Clips drawing to the content area so scrolled rows cannot paint over the tab strip; the
        // pop at the end of this method must pair with it.
        g.method_44379(this.left, this.top, this.right, this.bottom);
        int y = this.top - this.scroll;
        // An empty list is shown as still loading; there is no separate "nothing to show" text.
        if (list.isEmpty()) g.method_51433(this.field_22793, "Loading…", this.left, y, 0xFF808080, false);
        for (ProfileMenuFeature.ProgEntry e : list) {
            // Only rows that overlap the content area are drawn, but y advances for every row, so
            // positions stay fixed while scrolling.
            if (y + ROW_H > this.top && y < this.bottom) {
                g.method_25294(this.left, y, this.right, y + ROW_H - 3, 0xFF17171F);
                if (e.icon() != null) g.method_51427(e.icon(), this.left + 4, y + 6);
                String head = e.name() + "  Lv " + e.level() + (e.prestige() > 0 ? "  ✦" + e.prestige() : "");
                g.method_51433(this.field_22793, head, this.left + 26, y + 3, 0xFFEEF0F4, true);
                // The bar spans 160 pixels, from left+26 to left+186; the percentage goes at +192
                // and the perks at +240.
                bar(g, this.left + 26, y + 15, this.left + 186, e.pct() / 100f);
                // Locale.ROOT keeps a dot as the decimal mark; for example, 12.34 shows as
                // "12.3%".
                g.method_51433(this.field_22793, String.format(Locale.ROOT, "%.1f%%", e.pct()), this.left + 192, y + 14, 0xFFB8BCC8, false);
                if (!e.perks().isEmpty()) {
                    String perks = String.join("  ·  ", e.perks());
                    g.method_51433(this.field_22793, perks, this.left + 240, y + 14, 0xFF9AA0AC, false);
                }
            }
            y += ROW_H;
        }
        g.method_44380();
    }

    private static void bar(class_332 g, int x0, int y, int x1, float frac) {
        // Clamps the fraction, so 1.3 fills the whole bar and a negative value draws only the dark
        // track.
        float f = Math.max(0f, Math.min(1f, frac));
        g.method_25294(x0, y, x1, y + 5, 0xFF24242E);
        // The fill width is truncated; a 160-pixel bar at 0.5 fills 80 pixels.
        if (f > 0) g.method_25294(x0, y, x0 + (int) ((x1 - x0) * f), y + 5, 0xFF5FBF6A);
    }

    private static String fmt(long n) {
        // Groups thousands with commas in every locale; for example, 1234567 becomes "1,234,567".
        return String.format(Locale.ROOT, "%,d", n);
    }

    private int maxScroll() {
        // The sheet has no scroll range, and the list has one row per entry.
        int rows = ProfileMenuFeature.activeTab() == ProfileMenuFeature.Tab.PROFILE ? 0 : ProfileMenuFeature.entries().size();
        // For example, 20 rows × 30 = 600, minus a 400-pixel area, gives 200; a list that fits
        // gives 0.
        return Math.max(0, rows * ROW_H - (this.bottom - this.top));
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The tab strip sees the click first and opens any other tab itself.
        if (ProfileTabs.click(mx, my, button, this.tabHits, ProfileTabs.Active.of(ProfileMenuFeature.activeTab()))) return true;
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // One wheel notch (dy = 1) moves one 30-pixel row; a positive dy lowers the offset, and
        // the result is clamped to [0, maxScroll].
        this.scroll = Math.max(0, Math.min(maxScroll(), this.scroll - (int) (dy * ROW_H)));
        // Wheel input is always consumed here.
        return true;
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    @Override
    public void method_25419() {
        // The feature closes the server's window and puts the player's own menu back.
        ProfileMenuFeature.onScreenClosed();
        // The parent close runs only after the feature has been told.
        super.method_25419();
    }
}
