/*
 * Draws a four-tab idle-game menu and turns clicks on it into calls on the shared IdleManager
 * object, which holds the game state; the screen itself keeps only layout, scroll offsets, popups
 * and timers. Each pass of method_25420 clears the hits list, and every panel that draws a
 * clickable area appends a Hit rectangle carrying an action name and argument. The next click in
 * method_25402 walks that list and hands the first matching action to handle, so what can be
 * clicked follows what was last drawn. Layout is computed in method_25426 and shared by drawing
 * and scroll clamping. Timed features (the wandering goblin, the two-click descend and ascend
 * confirms, toasts and floating popups) compare stored millisecond timestamps with the current
 * time on each frame.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.dev.DevKit;
import cody.bgplus.client.features.GoblinIdleReminder;
import cody.bgplus.client.idle.AbyssalGoblin;
import cody.bgplus.client.idle.BigDouble;
import cody.bgplus.client.idle.CollectibleGoblin;
import cody.bgplus.client.idle.DeepGoblin;
import cody.bgplus.client.idle.Expedition;
import cody.bgplus.client.idle.GemUpgrade;
import cody.bgplus.client.idle.Goblin;
import cody.bgplus.client.idle.IdleManager;
import cody.bgplus.client.idle.Rarity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_437;

/**
 * Four-tab fantasy dungeon screen (Hoard / Expeditions / Collection / Descent):
 * goblin roster with scaling costs, upgrades, the Goblin Frenzy burst,
 * scouting expeditions, a scrollable goblin collection with set-completion
 * bonuses, and the prestige Descent (Layers) with Gem Ascension.
 * Plunder amounts use {@link BigDouble}.
 */
@Environment(EnvType.CLIENT)
public class GoblinFactoryScreen extends class_437 {

    /**
     * Inset from the window edges; left, right and listBottom are all derived from it in
     * method_25426.
     */
    private static final int MARGIN = 16;
    /**
     * Height of one roster row. Rows fill ROW - 4 pixels, leaving a 4px gap, and the same value is
     * the scroll distance per wheel step in method_25401.
     */
    private static final int ROW = 36;
    /**
     * Upgrade card height; with CARD_GAP the three hoard-tab cards take 3 * (34 + 6) = 120px
     * before the frenzy bar.
     */
    private static final int CARD_H = 34;
    private static final int CARD_GAP = 6;

    /**
     * The array index is the tab number: renderTabs stores it as the "tab" hit argument and handle
     * parses it back into the tab field.
     */
    private static final String[] TAB_NAMES = {"Hoard", "Expeditions", "Collection", "Descent"};
    /**
     * One accent color per basic goblin row, read as ACCENT[idx] in renderGoblinRow, so it needs
     * at least Goblin.COUNT entries.
     */
    private static final int[] ACCENT = {
        -9449617, -6303905, -3158177, -1462195,
        -1471923, -1480627, -2994711
    };

    /**
     * Screen shown again by method_25419 when this one closes; null falls back to the superclass
     * behaviour.
     */
    private final class_437 parent;
    /**
     * Selected tab 0-3; it picks the render method in method_25420 and the scroll offset that
     * method_25401 changes.
     */
    private int tab = 0;

    // geometry (computed in init)
    private int left, right, contentTop, listBottom, tabY0, tabY1;
    /**
     * Left-column geometry: colX0/colX1 bound the upgrade cards and frenzy bar, and the hoard box
     * shares the same x range.
     */
    private int colX0, colX1, upgY0, frenzyY0, frenzyY1, hoardX0, hoardX1, hoardY0, hoardY1;
    private int rosterX0, rosterX1;
    /**
     * Scroll offsets are pixels scrolled down; the matching content heights are written during
     * rendering and used by method_25401 to clamp the offsets.
     */
    private int rosterScroll = 0, rosterContentH = 0;
    private int colScroll = 0, colContentH = 0;
    /**
     * descentWebTop and descentWebContentH are refreshed on every Descent render so scrolling that
     * tab clamps against the last drawn height.
     */
    private int descentScroll = 0, descentWebTop = 0, descentWebContentH = 0;

    /** Clickable region recorded while rendering. */
    @Environment(EnvType.CLIENT)
    private record Hit(int x0, int y0, int x1, int y1, String action, String arg) {}
    /**
     * Rebuilt from scratch on every frame; click handling tests only what the latest frame
     * recorded.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Bounds of the rate line, measured after it is drawn, so the boost tooltip appears only while
     * hovering that text.
     */
    private int rateRowX0, rateRowY0, rateRowX1, rateRowY1;
    /**
     * While true the settings panel is drawn last and method_25402 accepts only settings actions.
     */
    private boolean showSettings = false;

    /** Floating "+X" popup spawned by clicking the hoard. */
    @Environment(EnvType.CLIENT)
    private record Floater(String text, long born, int x) {}
    /**
     * Active "+X" popups; entries older than FLOATER_MS are dropped at the start of the next frame
     * that draws them.
     */
    private final List<Floater> floaters = new ArrayList<>();
    private static final long FLOATER_MS = 900L;
    /**
     * Shared source for wander timing, tier and position rolls and the sideways jitter of
     * floaters.
     */
    private final Random rng = new Random();

    // ===== Sneaky wandering goblin =====
    private boolean wanderActive = false;
    /**
     * Absolute time at which a visible wandering goblin disappears uncaught.
     */
    private long wanderDespawnMs = 0L;
    /** When the menu opened -- wanders can't spawn in the first {@link #WANDER_OPEN_GRACE} of it. */
    private long menuOpenedMs = 0L;
    /**
     * Top-left corner of the wandering goblin box, rolled once when it spawns.
     */
    private int wanderX, wanderY;
    private int wanderTier = 0;                               // 0 common 1 large 2 horde
    private static final long WANDER_VISIBLE_MS = 12_000L;    // plus a little extra for big tiers
    /** First goblin after the roll is seeded: 60s + 0-90s random (60-150s). */
    private static final long WANDER_FIRST_MIN = 60_000L;
    /**
     * An int because it is the bound passed to Random.nextInt, which yields 0 to 89,999 ms.
     */
    private static final int WANDER_FIRST_RAND = 90_000;
    /** Between-goblin gap: 150s base + 0-150s random (2.5-5 min). It is
     *  stored in IdleManager, so reopening the menu doesn't reroll it. */
    private static final long WANDER_GAP_MIN = 150_000L;
    /**
     * Also a nextInt bound, giving an extra 0 to 149,999 ms.
     */
    private static final int WANDER_GAP_RAND = 150_000;

    /**
     * Returns an absolute timestamp, not a delay: now + 150,000 + a value in [0, 150,000), so the
     * next goblin is due 2.5 to just under 5 minutes later.
     */
    private long rollNextWanderMs() {
        return System.currentTimeMillis() + WANDER_GAP_MIN + rng.nextInt(WANDER_GAP_RAND);
    }

    /** No sneaky goblin appears until the menu has been open this long (30s grace). */
    private static final long WANDER_OPEN_GRACE = 30_000L;

    private String toast = null;        // last reward / notice, briefly shown
    /**
     * Time the current toast was set; it is drawn while now - toastMs < TOAST_MS.
     */
    private long toastMs = 0L;
    private static final long TOAST_MS = 4000L;

    // ===== Leaderboard overlay =====
    private boolean showLeaderboard = false;
    /**
     * Volatile, so a list assigned by the fetch callback is seen by the next render whichever
     * thread ran that callback.
     */
    private volatile List<CommunityClient.GoblinScore> leaderboard = List.of();
    /**
     * Set before a fetch and cleared by its callback; while true the overlay shows a loading line
     * instead of rows.
     */
    private volatile boolean lbLoading = false;

    // Descend / Ascend two-click confirm arming.
    private long ascendArmedMs = 0L;
    /**
     * Time of the first Descend click; a second click within ASCEND_ARM_MS performs the descent,
     * and 0 means not armed.
     */
    private long descendArmedMs = 0L;
    /**
     * Confirm window shared by the Descend and Ascend buttons.
     */
    private static final long ASCEND_ARM_MS = 3000L;

    private static final int ABYSS_ACCENT = -4162336;
    /**
     * Height reserved for each section header between roster groups; counted twice in
     * rosterContentH.
     */
    private static final int DEEP_HEADER = 22;
    private static final int DEEP_ACCENT = -5210912;
    /**
     * Base size of the wandering goblin box; wanderW and wanderH enlarge it by tier.
     */
    private static final int WANDER_W = 150;
    private static final int WANDER_H = 26;

    /**
     * Keeps the previous screen so closing returns to it.
     */
    public GoblinFactoryScreen(class_437 parent) {
        super(class_2561.method_43470("Goblin Hoard"));
        this.parent = parent;
    }

    /**
     * Computes every layout position from the window size fields field_22789 and field_22790, and
     * seeds the wandering-goblin timer the first time.
     */
    @Override
    protected void method_25426() {
        left = MARGIN;
        // right and listBottom mirror the margin on the far edges.
        right = this.field_22789 - MARGIN;
        tabY0 = 60; tabY1 = 76;
        contentTop = 84;
        listBottom = this.field_22790 - MARGIN;
        // The left column takes 42% of the usable width. For width 800: left 16, right 784, split
        // = 16 + (int) (768 * 0.42) = 338, so the cards span 26 to 328 and the roster starts at
        // 344.
        int split = left + (int) ((right - left) * 0.42);
        colX0 = left + 10; colX1 = split - 10;
        hoardX0 = colX0; hoardX1 = colX1;
        upgY0 = contentTop;
        // Upgrade card region: sack, goblin king, frenzy-level (3 cards = 120px)
        int afterCards = upgY0 + 3 * (CARD_H + CARD_GAP);
        // Frenzy bar sits just below the three cards: with contentTop 84 the cards end at 204, the
        // bar spans 206 to 230, and the hoard box starts at 240.
        frenzyY0 = afterCards + 2; frenzyY1 = frenzyY0 + 24;
        hoardY0 = frenzyY1 + 10;
        // At least the 64px its icon and two lines take, even where the window is too short.
        hoardY1 = Math.max(listBottom - 6, hoardY0 + 64);
        // The roster runs from just right of the split to the right margin.
        rosterX0 = split + 6; rosterX1 = right;
        // Seed the sneaky-goblin roll once; afterwards the stored roll is reused.
        IdleManager base = IdleManager.get();
        // Zero means no roll was ever stored; any stored roll is kept so reopening the menu
        // doesn't move the next goblin.
        if (base.nextWanderMs() == 0L) {
            base.setNextWanderMs(System.currentTimeMillis()
                    + WANDER_FIRST_MIN + rng.nextInt(WANDER_FIRST_RAND));
        }
        // 30s no-spawn grace starts now.
        menuOpenedMs = System.currentTimeMillis();
    }

    /**
     * Only calls the superclass; the screen's own drawing lives in method_25420.
     */
    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        super.method_25394(g, mx, my, delta);
    }

    /** All of the screen's drawing happens here. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
        // Paints the full-window background before anything else so earlier frames never show
        // through.
        g.method_25294(0, 0, this.field_22789, this.field_22790, -15724524);

        // Cleared before any panel draws, so rectangles from the previous frame or from another
        // tab cannot be clicked.
        hits.clear();
        IdleManager idle = IdleManager.get();

        g.method_51433(this.field_22793, "\u00a76Goblin Hoard", left, 12, -11699, true);
        // Plunder total drawn at double size, its top-left at (left, 26).
        drawScaled(g, "\u00a7e" + idle.plunder().format(), left, 26, 2.0f, -5782);
        // Multiplier text shared by the rate line and, in fuller form, by the breakdown tooltip.
        String boost = "x" + BigDouble.fmt(idle.productionMultiplier());
        String rateLine = "\u00a77Plunder  \u00a78|  \u00a7a+" + idle.rate().format() + "\u00a77/s  \u00a78|  "
                + "\u00a7d" + boost + " boost  \u00a78(?)";
        g.method_51433(this.field_22793, rateLine, left, 46, -6643540, false);
        // Hover target for the breakdown tooltip.
        rateRowX0 = left; rateRowY0 = 44;
        // The hover width comes from the text with formatting codes stripped, so it covers the
        // visible glyphs.
        rateRowX1 = left + this.field_22793.method_1727(stripCodes(rateLine)); rateRowY1 = 56;

        BigDouble away = idle.lastOfflineGain();
        // The away-gain line is drawn only when the last offline gain is non-zero, right-aligned
        // at the top.
        if (!away.isZero()) {
            String s = "While away (" + (int) idle.effectiveOfflineCapHours()
                    + "h cap): +" + away.format();
            g.method_51433(this.field_22793, "\u00a77" + s, right - this.field_22793.method_1727(s), 14, -6643540, false);
        }
        // Difference between the lifetime total needed for the next Gem and the lifetime plunder
        // so far.
        String ng = "Next Gem: +" + idle.lifetimeForNextGem().subtract(idle.lifetimePlunder()).format()
                + " Plunder";
        g.method_51433(this.field_22793, "\u00a7b" + ng, right - this.field_22793.method_1727(ng), 26, -7352065, false);

        // Tabs are drawn before the gear, so their hits come first in the list.
        renderTabs(g, mx, my);
        // Settings gear button, right of the tab row.
        String gear = showSettings ? "\u00a7e\u2699 Settings" : "\u00a77\u2699 Settings";
        // The gear button is right-aligned on the tab row and sized to its visible text plus 14px
        // padding.
        int gw = this.field_22793.method_1727(stripCodes(gear)) + 14;
        int gx0 = right - gw, gx1 = right;
        boolean gHov = in(gx0, tabY0, gx1, tabY1, mx, my);
        g.method_25294(gx0, tabY0, gx1, tabY1, gHov || showSettings ? -14408658 : -15395557);
        drawBorder(g, gx0, tabY0, gx1, tabY1, -14013902);
        drawCenteredPlain(g, gear, (gx0 + gx1) / 2, tabY0 + 4, -1);
        // Registered every frame whether or not the panel is open, so the same button both opens
        // and closes it.
        hits.add(new Hit(gx0, tabY0, gx1, tabY1, "settings", null));

        // Exactly one tab body is drawn per frame; a tab value outside 0-3 draws no body.
        switch (tab) {
            case 0 -> renderHoardTab(g, mx, my, idle);
            case 1 -> renderExpeditionsTab(g, mx, my, idle);
            case 2 -> renderCollectionTab(g, mx, my, idle);
            case 3 -> renderDescentTab(g, mx, my, idle);
        }

        // Live chat overlay on top of the hoard menu; any failure is ignored.
        if (ModConfig.get().goblinShowChat && this.field_22787 != null && this.field_22787.field_1687 != null) {
            // Runs only when the config flag is on and both field_22787 and field_22787.field_1687
            // are non-null; the try block keeps a throw from the overlay out of the rest of the
            // frame.
            try {
                this.field_22787.field_1705.method_1743().method_1805(g, this.field_22787.field_1705.method_1738(), mx, my, false);
            } catch (Throwable ignored) {}
        }

        // Idle-kick warning: pop a toast when the reminder asks for it.
        if (GoblinIdleReminder.pollNudge()) {
            // The nudge is polled once per frame, so each poll that returns true resets the toast
            // timer and plays one sound.
            toast = "\u00a7e\u26a0 Move around soon to avoid an idle kick";
            toastMs = System.currentTimeMillis();
            playUi(class_3417.field_17265, 1.2f, 0.5f);
        }

        // Sneaky wandering goblin (timed spawn).
        updateWander();
        // updateWander runs first so a spawn or despawn takes effect in this same frame's drawing
        // and hit testing.
        if (wanderActive) renderWander(g, mx, my);
        // One timestamp is used for both floaters and the toast so they age consistently within a
        // frame.
        long now = System.currentTimeMillis();

        // Floating "+X" popups from clicks (drawn over the hoard, rise + fade).
        floaters.removeIf(f -> now - f.born() > FLOATER_MS);
        // Expired floaters were removed just above, so each one left is at most FLOATER_MS old.
        for (Floater f : floaters) {
            long age = now - f.born();
            // t runs 0 to 1 over the popup's life. At 450ms t = 0.5, alpha = 127, and the text has
            // risen 12px; below alpha 16 (t above about 0.94) it is skipped.
            float t = age / (float) FLOATER_MS;
            int alpha = (int) (255 * (1f - t));
            if (alpha < 16) continue;
            // The fade alpha goes into the top byte and the low 24 bits stay a fixed RGB.
            int col = (alpha << 24) | 0xFFE96A;
            drawCenteredPlain(g, f.text(), f.x(), hoardY0 + 30 - (int) (t * 24), col);
        }

        // Toast just under the tab strip.
        if (toast != null && now - toastMs < TOAST_MS) {
            // The toast box is padded 12px each side of the visible text width, 17px tall, with a
            // 2px strip on its left edge.
            int tw = this.field_22793.method_1727(stripCodes(toast));
            int cx = this.field_22789 / 2, ty = tabY1 + 3;
            g.method_25294(cx - tw / 2 - 12, ty, cx + tw / 2 + 12, ty + 17, -266724828);
            drawBorder(g, cx - tw / 2 - 12, ty, cx + tw / 2 + 12, ty + 17, -10855826);
            g.method_25294(cx - tw / 2 - 12, ty, cx - tw / 2 - 10, ty + 17, -1462195);
            drawCenteredPlain(g, toast, cx, ty + 5, -1);
        }

        // The leaderboard covers the tab body and toast; clicks are captured by it in method_25402
        // whatever lies beneath.
        if (showLeaderboard) renderLeaderboard(g, mx, my);

        // context hint
        String hint = switch (tab) {
            // One hint per tab for the bottom line; tab 0 and any other value share the default.
            case 1 -> "\u00a77Send a scouting party - the window pays roughly 3x normal, plus a chance at a goblin";
            case 2 -> "\u00a77Find goblins on expeditions; descend to unlock deeper, rarer goblins";
            case 3 -> "\u00a77Descend for a bigger collection (keeps your run) - Ascend resets the dive to bank Gems";
            default -> "\u00a77Click the hoard for Plunder \u00b7 click a goblin to hire/level it \u00b7 \u00a78shift = x10, ctrl = max";
        };
        g.method_51433(this.field_22793, hint, left, this.field_22790 - 12, -9803144, false);

        // Multiplier breakdown tooltip on the "x boost" readout.
        if (in(rateRowX0, rateRowY0, rateRowX1, rateRowY1, mx, my)) {
            // Uses the rate-row bounds recorded earlier in this same frame.
            renderMultBreakdown(g, mx, my, idle);
        }

        // Drawn last so the panel sits above everything, matching the click priority it gets in
        // method_25402.
        if (showSettings) renderSettings(g, mx, my);
    }

    /** Tab headers with selection indicator and a dot where the tab needs attention. */
    private void renderTabs(class_332 g, int mx, int my) {
        // Indexed like TAB_NAMES; the Collection tab never shows a dot.
        IdleManager idle = IdleManager.get();
        boolean[] alert = {
                idle.isFrenzyReady(),
                idle.isExpeditionReady(),
                false,
                idle.canDescend() || idle.canAscend()
        };
        int x = left;
        for (int i = 0; i < TAB_NAMES.length; i++) {
            String label = TAB_NAMES[i];
            // Each tab is its label width plus 26px, with 13px text inset and a 4px gap before the
            // next.
            int w = this.field_22793.method_1727(label) + 26;
            boolean sel = i == tab;
            boolean hov = in(x, tabY0, x + w, tabY1, mx, my);
            g.method_25294(x, tabY0, x + w, tabY1, sel ? -14408658 : hov ? -14935004 : -15395557);
            // The selected tab gets a 2px bar along its bottom edge.
            if (sel) g.method_25294(x, tabY1 - 2, x + w, tabY1, -11699);
            g.method_51433(this.field_22793, (sel ? "\u00a7e" : "\u00a77") + label,
                    x + 13, tabY0 + 4, -1, false);
            // A 5x5 dot near the top-right corner marks a tab whose alert flag is true.
            if (alert[i]) g.method_25294(x + w - 7, tabY0 + 2, x + w - 2, tabY0 + 7, -1946806);
            // The argument is the tab index as text; handle parses it back with Integer.parseInt.
            hits.add(new Hit(x, tabY0, x + w, tabY1, "tab", String.valueOf(i)));
            x += w + 4;
        }
        // One-pixel rule under the whole tab row.
        g.method_25294(left, tabY1, right, tabY1 + 1, -14013902);
    }

    // ================= Tab 0: the Hoard =================

    private void renderHoardTab(class_332 g, int mx, int my, IdleManager idle) {
        // ===== LEFT: upgrades + hoard button =====
        int uy = upgY0;
        // Each card carries its own action string; handle maps "sack", "king" and "frenzylvl" to
        // the matching IdleManager purchase.
        renderUpgradeCard(g, uy, "\u00a7dBigger Sack", "\u00a77+1 click  -  now \u00a7f+" + idle.clickValue().format() + "\u00a77/click",
                idle.biggerSackCost(), idle.canAfford(idle.biggerSackCost()), "sack", mx, my);
        uy += CARD_H + CARD_GAP;
        // The king multiplier shown as a percent gain: 1.15 becomes 15.
        int kingPct = (int) Math.round((idle.kingMultiplier() - 1.0) * 100);
        renderUpgradeCard(g, uy, "\u00a76Goblin King", "\u00a77+5% to all goblins  -  now \u00a7f+" + kingPct + "%",
                idle.goblinKingCost(), idle.canAfford(idle.goblinKingCost()), "king", mx, my);
        uy += CARD_H + CARD_GAP;
        // Once frenzy is owned the card shows its current strength and duration; before that it
        // only offers the unlock.
        String frEff = idle.isFrenzyOwned()
                ? "\u00a77Frenzy \u00a7fx" + (int) idle.frenzyMultiplier() + "\u00a77 for " + idle.frenzyDurationMs() / 1000 + "s"
                : "\u00a77Unlock the Frenzy burst";
        renderUpgradeCard(g, uy, "\u00a7cGoblin Frenzy \u00a77Lv " + idle.frenzyLevel(), frEff,
                idle.frenzyCost(), idle.canAfford(idle.frenzyCost()), "frenzylvl", mx, my);

        // The frenzy bar sits between the cards and the hoard box at frenzyY0..frenzyY1.
        renderFrenzyBar(g, idle, mx, my);

        // The whole hoard box is one click target; hovering only changes its fill and border.
        boolean hoardHov = in(hoardX0, hoardY0, hoardX1, hoardY1, mx, my);
        g.method_25294(hoardX0, hoardY0, hoardX1, hoardY1, hoardHov ? -14013928 : -14803436);
        drawBorder(g, hoardX0, hoardY0, hoardX1, hoardY1, hoardHov ? -11699 : -11909578);
        int hcx = (hoardX0 + hoardX1) / 2;
        // The icon is drawn at 2x scale, centered, 16px above the box's vertical middle.
        drawCentered(g, "\u00a76\u25b0\u25b0\u25b0", hcx, hoardY0 + (hoardY1 - hoardY0) / 2 - 16, -11699, 2.0f);
        drawCenteredPlain(g, "\u00a7eClick the hoard", hcx, hoardY1 - 30, -5782);
        drawCenteredPlain(g, "\u00a77+" + idle.clickValue().format() + " Plunder", hcx, hoardY1 - 18, -6643540);
        // Each hoard click goes to the "click" action, which adds plunder and spawns a floater.
        hits.add(new Hit(hoardX0, hoardY0, hoardX1, hoardY1, "click", null));

        // ===== RIGHT: scrollable goblin roster =====
        String gobHdr = "\u00a76Goblins";
        // The deep-goblin flat income is appended to the header only when it is positive.
        long deepFlat = idle.deepFlatPerSec();
        if (deepFlat > 0) gobHdr += "  \u00a75+" + deepFlat + "/s deep \u00a78(" + idle.deepGoblinsOwned() + ")";
        g.method_51433(this.field_22793, gobHdr, rosterX0, contentTop - 14, -11699, false);

        // The roster rows are drawn between method_44379, given the roster rectangle, and
        // method_44380 after the last row.
        g.method_44379(rosterX0, contentTop, rosterX1, listBottom);
        // y begins above contentTop by the scroll amount; rows that end up fully outside the list
        // return early in their render methods.
        int y = contentTop - rosterScroll;
        int rowW = rosterX1 - rosterX0;
        // Basic goblins come first, and their index picks the accent color.
        for (int i = 0; i < Goblin.COUNT; i++) {
            renderGoblinRow(g, Goblin.ALL[i], i, rosterX0, y, rowW, mx, my, idle);
            y += ROW;
        }
        // The section header is drawn only when it overlaps the visible list, but y advances
        // either way so later rows keep their positions.
        if (y + DEEP_HEADER >= contentTop && y <= listBottom) {
            g.method_25294(rosterX0, y + 4, rosterX1, y + 5, -12965302);
            g.method_51433(this.field_22793, "\u00a75\u00a7lDeep Goblins \u00a78- unlock by descending", rosterX0, y + 8, -4158209, false);
        }
        y += DEEP_HEADER;
        for (DeepGoblin d : DeepGoblin.ALL) {
            renderDeepGoblinRow(g, d, rosterX0, y, rowW, mx, my, idle);
            y += ROW;
        }
        // Same visibility test for the abyssal header, which also shows the total abyssal boost
        // when positive, e.g. 0.12 becomes "+12% all".
        if (y + DEEP_HEADER >= contentTop && y <= listBottom) {
            g.method_25294(rosterX0, y + 4, rosterX1, y + 5, -12965302);
            String ah = "\u00a75\u00a7lAbyssal Goblins \u00a78- unlock in the Abyss";
            double gb = idle.abyssalGlobalBoost();
            if (gb > 0) ah += "  \u00a7d+" + (int) Math.round(gb * 100) + "% all";
            g.method_51433(this.field_22793, ah, rosterX0, y + 8, -3109633, false);
        }
        y += DEEP_HEADER;
        for (AbyssalGoblin a : AbyssalGoblin.ALL) {
            renderAbyssalGoblinRow(g, a, rosterX0, y, rowW, mx, my, idle);
            y += ROW;
        }
        g.method_44380();

        // Computed from the counts rather than the drawn y, and equal to the sum of the advances
        // above. With five rows in each group this would be 5*36 + 22 + 5*36 + 22 + 5*36 = 584.
        rosterContentH = Goblin.COUNT * ROW + DEEP_HEADER
                + DeepGoblin.COUNT * ROW + DEEP_HEADER + AbyssalGoblin.COUNT * ROW;
        // The view height is the list height; scrollbar draws nothing when the content fits.
        scrollbar(g, rosterX1 - 3, contentTop, listBottom, rosterScroll, rosterContentH,
                listBottom - contentTop);
    }

    /** Abyssal goblin row -- always visible, but gated until the Abyss is reached. */
    private void renderAbyssalGoblinRow(class_332 g, AbyssalGoblin a, int x, int y, int w,
                                        int mx, int my, IdleManager idle) {
        // Rows lying wholly above contentTop or below listBottom draw nothing and add no hit.
        if (y + ROW < contentTop || y > listBottom) return;
        boolean unlocked = idle.abyssalUnlocked(a);
        int level = idle.level(a);
        // Affordability is checked only for unlocked goblins, so a locked row always shows the
        // lock chip.
        boolean afford = unlocked && idle.canAfford(a);
        // Hover also needs the mouse inside the visible list band, so a row partly scrolled past
        // the edge doesn't highlight from outside it.
        boolean hov = unlocked && in(x, y, x + w, y + ROW - 4, mx, my) && my >= contentTop && my < listBottom;
        g.method_25294(x, y, x + w, y + ROW - 4, hov ? -14148558 : unlocked ? -15002586 : -15462118);
        g.method_25294(x, y, x + 3, y + ROW - 4, unlocked ? ABYSS_ACCENT : -12964028);
        int tx = x + 10;
        if (unlocked) {
            g.method_51433(this.field_22793, "\u00a7f" + a.displayName + "  \u00a77Lv " + level, tx, y + 5, -1513234, false);
            // The cast makes the product long: baseRate 50 at level 3 gives 150/s.
            long flat = (long) a.baseRate * level;
            // Total boost percent across levels: 0.02 per level at level 5 gives 10.
            int boostPct = (int) Math.round(a.globalBoostPerLevel * level * 100);
            g.method_51433(this.field_22793, "\u00a78+" + flat + "/s  \u00a7d+" + boostPct + "% all  "
                    + "\u00a77(each lvl +" + a.baseRate + "/s, +"
                    + (int) Math.round(a.globalBoostPerLevel * 100) + "%)", tx, y + 17, -6649160, false);
            String label = "Buy  " + idle.costOf(a).format();
            int chipW = this.field_22793.method_1727(label) + 12;
            // The chip is right-aligned 8px in from the row edge and spans y+6 to y+26, 20px tall.
            int chipX1 = x + w - 8, chipX0 = chipX1 - chipW, chipY0 = y + 6, chipY1 = y + ROW - 10;
            g.method_25294(chipX0, chipY0, chipX1, chipY1, afford ? -14404321 : -14016994);
            drawBorder(g, chipX0, chipY0, chipX1, chipY1, afford ? -12685762 : -10867154);
            g.method_51433(this.field_22793, (afford ? "\u00a7a" : "\u00a7c") + label,
                    chipX0 + 6, chipY0 + 3, -1, false);
            // Hit rectangles are clamped to the visible band so clicks outside the list never
            // reach a scrolled row. Chip and row carry the same action, so either one buys.
            hits.add(new Hit(chipX0, Math.max(chipY0, contentTop), chipX1, Math.min(chipY1, listBottom), "buyabyss", a.name()));
            hits.add(new Hit(x, Math.max(y, contentTop), x + w, Math.min(y + ROW - 4, listBottom), "buyabyss", a.name()));
        } else {
            // Locked rows show what a level would give but register no hit, so they cannot be
            // bought.
            g.method_51433(this.field_22793, "\u00a78" + a.displayName, tx, y + 5, -9804680, false);
            g.method_51433(this.field_22793, "\u00a78each lvl: +" + a.baseRate + "/s, \u00a7d\u00a7o+"
                    + (int) Math.round(a.globalBoostPerLevel * 100) + "%\u00a78 all production", tx, y + 17, -10857368, false);
            // The lock chip names the Abyss layer that unlocks this goblin.
            String lock = "Abyss " + a.unlockLayer;
            int chipW = this.field_22793.method_1727(lock) + 12;
            int chipX1 = x + w - 8, chipX0 = chipX1 - chipW, chipY0 = y + 6, chipY1 = y + ROW - 10;
            g.method_25294(chipX0, chipY0, chipX1, chipY1, -14804442);
            drawBorder(g, chipX0, chipY0, chipX1, chipY1, -12963768);
            g.method_51433(this.field_22793, "\u00a78" + lock, chipX0 + 6, chipY0 + 3, -7701856, false);
        }
    }

    /** Deep-goblin row -- always visible, but gated until its layer is reached. */
    private void renderDeepGoblinRow(class_332 g, DeepGoblin d, int x, int y, int w,
                                     int mx, int my, IdleManager idle) {
        // Same culling, hover and hit rules as the abyssal rows, with layer gating from
        // deepUnlocked.
        if (y + ROW < contentTop || y > listBottom) return;
        boolean unlocked = idle.deepUnlocked(d);
        int level = idle.level(d);
        boolean afford = unlocked && idle.canAfford(d);
        boolean hov = unlocked && in(x, y, x + w, y + ROW - 4, mx, my) && my >= contentTop && my < listBottom;
        g.method_25294(x, y, x + w, y + ROW - 4, hov ? -14410706 : unlocked ? -15199200 : -15527144);
        g.method_25294(x, y, x + 3, y + ROW - 4, unlocked ? DEEP_ACCENT : -12963008);
        int tx = x + 10;
        if (unlocked) {
            g.method_51433(this.field_22793, "\u00a7f" + d.displayName + "  \u00a77Lv " + level, tx, y + 5, -1513234, false);
            // Flat income in long: baseRate times level, e.g. 20 * 4 = 80/s.
            long flat = (long) d.baseRate * level;
            int boostPct = (int) Math.round(d.boostPerLevel * level * 100);
            // Per-level boost percent, e.g. 0.05 becomes 5; boostTargetLabel names what the boost
            // applies to.
            int perLvlPct = (int) Math.round(d.boostPerLevel * 100);
            g.method_51433(this.field_22793, "\u00a78+" + flat + "/s  \u00a7d+" + boostPct + "% " + d.boostTargetLabel()
                    + "  \u00a77(each lvl +" + d.baseRate + "/s, +" + perLvlPct + "%)", tx, y + 17, -6649160, false);
            String label = "Buy  " + idle.costOf(d).format();
            int chipW = this.field_22793.method_1727(label) + 12;
            int chipX1 = x + w - 8, chipX0 = chipX1 - chipW, chipY0 = y + 6, chipY1 = y + ROW - 10;
            g.method_25294(chipX0, chipY0, chipX1, chipY1, afford ? -14404321 : -14016994);
            drawBorder(g, chipX0, chipY0, chipX1, chipY1, afford ? -12685762 : -10867154);
            g.method_51433(this.field_22793, (afford ? "\u00a7a" : "\u00a7c") + label,
                    chipX0 + 6, chipY0 + 3, -1, false);
            // Both hits use "buydeep" with the enum name, which handle resolves through
            // DeepGoblin.valueOf.
            hits.add(new Hit(chipX0, Math.max(chipY0, contentTop), chipX1, Math.min(chipY1, listBottom), "buydeep", d.name()));
            hits.add(new Hit(x, Math.max(y, contentTop), x + w, Math.min(y + ROW - 4, listBottom), "buydeep", d.name()));
        } else {
            g.method_51433(this.field_22793, "\u00a78" + d.displayName, tx, y + 5, -9804680, false);
            g.method_51433(this.field_22793, "\u00a78each lvl: +" + d.baseRate + "/s, \u00a7d\u00a7o+"
                    + (int) Math.round(d.boostPerLevel * 100) + "%\u00a78 " + d.boostTargetLabel(), tx, y + 17, -10857368, false);
            // The lock chip shows the layer that unlocks this goblin.
            String lock = "Layer " + d.unlockLayer;
            int chipW = this.field_22793.method_1727(lock) + 12;
            int chipX1 = x + w - 8, chipX0 = chipX1 - chipW, chipY0 = y + 6, chipY1 = y + ROW - 10;
            g.method_25294(chipX0, chipY0, chipX1, chipY1, -14804442);
            drawBorder(g, chipX0, chipY0, chipX1, chipY1, -12963768);
            g.method_51433(this.field_22793, "\u00a78" + lock, chipX0 + 6, chipY0 + 3, -7701856, false);
        }
    }

    /**
     * The highlight needs affordability, but the hit is added either way, so a click still reaches
     * handle and the IdleManager buy method decides whether anything happens.
     */
    private void renderUpgradeCard(class_332 g, int y, String title, String effect, BigDouble cost,
                                   boolean afford, String action, int mx, int my) {
        boolean hov = in(colX0, y, colX1, y + CARD_H, mx, my) && afford;
        g.method_25294(colX0, y, colX1, y + CARD_H, hov ? -14408658 : -15263969);
        g.method_25294(colX0, y, colX0 + 3, y + CARD_H, -11699);
        g.method_51433(this.field_22793, title, colX0 + 9, y + 5, -1513234, false);
        g.method_51433(this.field_22793, effect, colX0 + 9, y + 18, -6643540, false);
        String costStr = cost.format();
        int cw = this.field_22793.method_1727(costStr) + 12;
        // The cost chip is right-aligned 6px from the card edge and spans y+9 to y+25.
        int cx1 = colX1 - 6, cx0 = cx1 - cw, cy0 = y + 9, cy1 = y + CARD_H - 9;
        g.method_25294(cx0, cy0, cx1, cy1, afford ? -14404321 : -14016994);
        drawBorder(g, cx0, cy0, cx1, cy1, afford ? -12685762 : -10867154);
        g.method_51433(this.field_22793, (afford ? "\u00a7a" : "\u00a7c") + costStr, cx0 + 6, cy0 + 3, -1, false);
        hits.add(new Hit(colX0, y, colX1, y + CARD_H, action, null));
    }

    private void renderFrenzyBar(class_332 g, IdleManager idle, int mx, int my) {
        // State checks run in order: not owned, active, ready, recharging. Only the ready state
        // sets an action, so only it is clickable.
        String label; int bg, border, fg;
        String action = null;
        if (!idle.isFrenzyOwned()) {
            label = "\u00a78Frenzy locked - buy it above"; bg = -15329760; border = -14013902; fg = -9803144;
        } else if (idle.isFrenzyActive()) {
            // The remaining time goes through secs, which rounds up to whole seconds.
            label = "\u00a76\u26a1 FRENZY x" + (int) idle.frenzyMultiplier() + "  -  " + secs(idle.frenzyRemainingMs());
            bg = -12964334; border = -11699; fg = -5782;
        } else if (idle.isFrenzyReady()) {
            boolean hov = in(colX0, frenzyY0, colX1, frenzyY1, mx, my);
            // Durations are whole seconds by integer division, so 45,500ms reads "45s".
            label = "\u00a7a\u26a1 UNLEASH FRENZY (x" + (int) idle.frenzyMultiplier() + ", " + idle.frenzyDurationMs() / 1000 + "s)";
            bg = hov ? -13743570 : -14404321; border = -12685762; fg = -4788064;
            action = "frenzygo";
        } else {
            label = "\u00a77Recharging  " + secs(idle.frenzyCooldownMs());
            bg = -15000796; border = -14013902; fg = -7697768;
        }
        g.method_25294(colX0, frenzyY0, colX1, frenzyY1, bg);
        drawBorder(g, colX0, frenzyY0, colX1, frenzyY1, border);
        drawCenteredPlain(g, label, (colX0 + colX1) / 2, frenzyY0 + 8, fg);
        if (action != null) hits.add(new Hit(colX0, frenzyY0, colX1, frenzyY1, action, null));
    }

    /**
     * Basic goblins are never locked, so each visible row gets its buy hits.
     */
    private void renderGoblinRow(class_332 g, Goblin gob, int idx, int x, int y, int w,
                                 int mx, int my, IdleManager idle) {
        if (y + ROW < contentTop || y > listBottom) return;
        boolean hov = in(x, y, x + w, y + ROW - 4, mx, my) && my >= contentTop && my < listBottom;
        boolean afford = idle.canAfford(gob);
        int level = idle.level(gob);
        g.method_25294(x, y, x + w, y + ROW - 4, hov ? -14540244 : -15263969);
        g.method_25294(x, y, x + 3, y + ROW - 4, ACCENT[idx]);
        int tx = x + 10;
        g.method_51433(this.field_22793, "\u00a7f" + gob.displayName + "  \u00a77Lv " + level, tx, y + 5, -1513234, false);
        double boost = idle.deepBoostFor(gob);
        // Shown income includes the deep-goblin boost for this goblin: base 10, level 4, boost
        // 0.25 gives round(10 * 4 * 1.25) = 50/s.
        long perSec = Math.round((double) gob.baseRate * level * (1.0 + boost));
        g.method_51433(this.field_22793, "\u00a78+" + perSec + "/s  \u00a77(each lvl +" + gob.baseRate + ")", tx, y + 17, -7697768, false);
        String label = "Buy  " + idle.costOf(gob).format();
        int chipW = this.field_22793.method_1727(label) + 12;
        int chipX1 = x + w - 8, chipX0 = chipX1 - chipW, chipY0 = y + 6, chipY1 = y + ROW - 10;
        g.method_25294(chipX0, chipY0, chipX1, chipY1, afford ? -14404321 : -14016994);
        drawBorder(g, chipX0, chipY0, chipX1, chipY1, afford ? -12685762 : -10867154);
        g.method_51433(this.field_22793, (afford ? "\u00a7a" : "\u00a7c") + label, chipX0 + 6, chipY0 + 3, -1, false);
        // Chip and row hits both pass the enum name, which handle turns back into a Goblin with
        // valueOf.
        hits.add(new Hit(chipX0, Math.max(chipY0, contentTop), chipX1, Math.min(chipY1, listBottom), "buy", gob.name()));
        hits.add(new Hit(x, Math.max(y, contentTop), x + w, Math.min(y + ROW - 4, listBottom), "buy", gob.name()));
    }

    // ================= Tab 1: Expeditions =================

    private void renderExpeditionsTab(class_332 g, int mx, int my, IdleManager idle) {
        // Cards span the full width between the margins, inset 10px.
        int cx0 = left + 10, cx1 = right - 10;
        int y = contentTop + 4;

        // ----- active expedition status card -----
        if (idle.isExpeditionRunning()) {
            // The status card appears only while an expedition is out; otherwise a single prompt
            // line takes its place.
            Expedition e = idle.activeExpedition();
            boolean ready = idle.isExpeditionReady();
            int bh = 40;
            g.method_25294(cx0, y, cx1, y + bh, ready ? -14732512 : -14935000);
            drawBorder(g, cx0, y, cx1, y + bh, ready ? -12685762 : -12961208);
            g.method_51433(this.field_22793, "\u00a7f" + e.displayName, cx0 + 10, y + 7, -1513234, false);
            if (ready) {
                g.method_51433(this.field_22793, "\u00a7aReturned! Claim your spoils.", cx0 + 10, y + 22, -4788064, false);
                String b = "\u00a7a\u00a7lCLAIM";
                // Width is measured on the bare word because the button label itself carries
                // formatting codes.
                int bw = this.field_22793.method_1727("CLAIM") + 20;
                int bx0 = cx1 - bw - 8, bx1 = cx1 - 8;
                g.method_25294(bx0, y + 8, bx1, y + bh - 8, -13743570);
                drawBorder(g, bx0, y + 8, bx1, y + bh - 8, -12685762);
                drawCenteredPlain(g, b, (bx0 + bx1) / 2, y + 16, -4788064);
                // Claiming is possible only from this button, which exists only while the
                // expedition is ready.
                hits.add(new Hit(bx0, y + 8, bx1, y + bh - 8, "claimexp", null));
            } else {
                long rem = idle.expeditionRemainingMs();
                g.method_51433(this.field_22793, "\u00a77Scouting...  \u00a7f" + secs(rem) + "\u00a77 left", cx0 + 10, y + 22, -6643540, false);
                // progress bar
                double frac = 1.0 - (double) rem / idle.expeditionDurationMs(e);
                int barX0 = cx0 + 10, barX1 = cx1 - 10, barY = y + bh - 6;
                g.method_25294(barX0, barY, barX1, barY + 3, -14013902);
                g.method_25294(barX0, barY, barX0 + (int) ((barX1 - barX0) * Math.max(0, Math.min(1, frac))), barY + 3, -1462195);
            }
            y += bh + 10;
        } else {
            g.method_51433(this.field_22793, "\u00a77No expedition out. Send a scouting party:", cx0, y, -6643540, false);
            y += 16;
        }

        // ----- destination cards -----
        boolean busy = idle.isExpeditionRunning();
        // All destinations are listed every time; while one is out every send button shows as
        // busy.
        for (Expedition e : Expedition.ALL) {
            int ch = 52;
            BigDouble cost = idle.expeditionCost(e);
            // Affordability counts only when nothing is out, so a busy state never looks sendable.
            boolean afford = !busy && idle.canAfford(cost);
            g.method_25294(cx0, y, cx1, y + ch, -15263969);
            g.method_25294(cx0, y, cx0 + 3, y + ch, -1462195);
            g.method_51433(this.field_22793, "\u00a7f" + e.displayName, cx0 + 10, y + 7, -1513234, false);
            // Duration shown in whole minutes by integer division (90s reads "1m"), find chance as
            // a truncated percent.
            g.method_51433(this.field_22793, "\u00a77Duration \u00a7f" + (idle.expeditionDurationMs(e) / 60_000) + "m"
                    + "   \u00a77Find \u00a7f" + (int) (e.findChance * 100) + "%", cx0 + 10, y + 21, -6643540, false);
            // trimMult drops a zero fraction, so 3.0 shows as "3" and 2.5 as "2.5".
            g.method_51433(this.field_22793, "\u00a77Cost \u00a7f" + cost.format()
                    + "  \u00a78->  \u00a77pays \u00a7a" + idle.expeditionRewardPreview(e).format()
                    + " \u00a78(" + trimMult(e.rewardMult) + "x the window)", cx0 + 10, y + 34, -7697768, false);
            // Send button
            String b = busy ? "Busy" : (afford ? "Send" : "Send");
            // The label is "Busy" while an expedition is out and "Send" otherwise; the color
            // carries affordability.
            int bw = this.field_22793.method_1727(b) + 22;
            int bx0 = cx1 - bw - 8, bx1 = cx1 - 8, by0 = y + 16, by1 = y + ch - 16;
            int bbg = busy ? -14540246 : (afford ? -14404321 : -14016994);
            int bbd = busy ? -13421762 : (afford ? -12685762 : -10867154);
            g.method_25294(bx0, by0, bx1, by1, bbg);
            drawBorder(g, bx0, by0, bx1, by1, bbd);
            drawCenteredPlain(g, (busy ? "\u00a78" : (afford ? "\u00a7a" : "\u00a7c")) + b,
                    (bx0 + bx1) / 2, (by0 + by1) / 2 - 4, busy ? -7697768 : (afford ? -4788064 : -6657430));
            // A send hit exists only when affordable, which also means nothing is out.
            if (afford) hits.add(new Hit(bx0, by0, bx1, by1, "send", e.name()));
            y += ch + 8;
        }
    }

    // ================= Tab 2: Collection =================

    private void renderCollectionTab(class_332 g, int mx, int my, IdleManager idle) {
        // The grid spans the width between the margins, inset 10px.
        int cx0 = left + 10, cx1 = right - 10;
        long L = idle.currentLayer();
        // Highest rarity ordinal available at the current layer; rarities above it are listed only
        // as locked headers.
        int maxOrd = CollectibleGoblin.rosterMaxRarityOrdinal(L);
        int rc = idle.rosterCollectedCount();
        int rs = idle.rosterSize();
        // Guarded against an empty roster: 7 of 20 collected gives 35%.
        int pct = rs > 0 ? (int) Math.round(100.0 * rc / rs) : 0;

        // fixed header: overall progress
        String head = "\u00a76Collection  \u00a77" + rc + "/" + rs + " \u00a78(" + pct + "%)"
                + "  \u00a78|  \u00a7a" + idle.completedSetCount() + "/" + idle.reachableSetCount() + " sets"
                + "  \u00a78|  \u00a7d+" + (int) Math.round((idle.collectionMultiplier() - 1.0) * 100) + "% production"
                + "  \u00a78(Layer " + L + ")";
        g.method_51433(this.field_22793, head, cx0, contentTop - 2, -11699, false);
        int barY = contentTop + 9;
        g.method_25294(cx0, barY, cx1, barY + 2, -15000796);
        // Progress bar width scales with collected/size, and is zero for an empty roster.
        g.method_25294(cx0, barY, cx0 + (int) ((cx1 - cx0) * (rs > 0 ? (double) rc / rs : 0)), barY + 2, -2994711);

        // The grid starts 14px below contentTop, under the fixed header and bar; method_25401 uses
        // the same offset when clamping.
        int viewTop = contentTop + 14;
        g.method_44379(cx0, viewTop, cx1, listBottom);
        int y = viewTop - colScroll;
        int cellW = 150, cellH = 22, gap = 6;
        // Adding one gap to the width accounts for the last cell needing none: 750px gives (750 +
        // 6) / 156 = 4 per row, and never fewer than 1.
        int perRow = Math.max(1, (cx1 - cx0 + gap) / (cellW + gap));

        for (Rarity r : Rarity.ALL) {
            List<CollectibleGoblin> list = CollectibleGoblin.ofRarity(r);
            // A locked rarity takes one 20px line and no cells.
            if (r.ordinal() > maxOrd) {
                g.method_51433(this.field_22793, "\u00a7r" + colorTag(r.color) + r.displayName
                        + " \u00a78- descend to Layer " + r.ordinal() + " to unlock", cx0, y, -11184802, false);
                y += 20;
                continue;
            }
            int have = 0;
            // Counts collected goblins in this rarity for the header tally.
            for (CollectibleGoblin cg : list) if (idle.isCollected(cg)) have++;
            boolean complete = idle.isRaritySetComplete(r);
            String rh = "\u00a7r" + colorTag(r.color) + r.displayName
                    + " \u00a77" + have + "/" + list.size()
                    + (complete ? " \u00a7a\u2714 set +" + (int) (r.setBonus * 100) + "%"
                                : " \u00a78(set +" + (int) (r.setBonus * 100) + "%)");
            // The header text is drawn in the rarity's own color.
            g.method_51433(this.field_22793, rh, cx0, y, r.color, false);
            y += 14;

            int col = 0, rowX = cx0;
            for (CollectibleGoblin cg : list) {
                boolean got = idle.isCollected(cg);
                // Column position; y moves down only when a row fills or the rarity ends.
                int cellX = cx0 + col * (cellW + gap);
                // culling: only draw cells that intersect the viewport
                if (y + cellH >= viewTop && y <= listBottom) {
                    g.method_25294(cellX, y, cellX + cellW, y + cellH, got ? -14803418 : -15461352);
                    // The collected border keeps the rarity RGB and forces the alpha byte to 0x40
                    // or 0xC0 depending on the original top bit; a fully opaque color becomes
                    // 0xC0.
                    drawBorder(g, cellX, y, cellX + cellW, y + cellH, got ? (r.color & 0x80FFFFFF) | 0x40000000 : -14277074);
                    g.method_25294(cellX, y, cellX + 3, y + cellH, got ? r.color : -13421766);
                    if (got) {
                        // Per-goblin bonus with one decimal: 0.025 shows as "+2.5%".
                        String cgPct = "+" + String.format("%.1f", idle.collectionGoblinBonus(cg) * 100) + "%";
                        int pw = this.field_22793.method_1727(cgPct);
                        g.method_51433(this.field_22793, "\u00a7a" + cgPct, cellX + cellW - pw - 6, y + 7, -6233952, false);
                        // The name is trimmed to the width left after the bonus text and padding,
                        // ending in an ellipsis if cut.
                        g.method_51433(this.field_22793, "\u00a7f" + trim(cg.displayName, cellW - 18 - pw - 4),
                                cellX + 9, y + 7, -1513234, false);
                    } else {
                        g.method_51433(this.field_22793, "\u00a78" + trim("???", cellW - 16), cellX + 9, y + 7, -11184802, false);
                    }
                }
                col++;
                // Wraps to the next grid row once perRow cells are placed.
                if (col >= perRow) { col = 0; y += cellH + gap; }
            }
            // A partly filled last row still takes a full cell height.
            if (col != 0) y += cellH + gap;
            y += 6;
        }
        g.method_44380();
        // Adding colScroll back undoes the scroll shift, so the content height is the same at any
        // scroll position.
        colContentH = (y + colScroll) - viewTop;
        // The scrollbar sits just outside the grid's right edge.
        scrollbar(g, cx1 + 4, viewTop, listBottom, colScroll, colContentH, listBottom - viewTop);
    }

    // ================= Tab 3: Descent =================

    private void renderDescentTab(class_332 g, int mx, int my, IdleManager idle) {
        // Everything in this tab scrolls as one column between contentTop and listBottom.
        int cx0 = left + 10, cx1 = right - 10;
        // Recorded so method_25401 clamps the descent scroll against the same top the content
        // used.
        descentWebTop = contentTop;
        g.method_44379(left, contentTop, right, listBottom);
        // Everything starts shifted up by the current scroll offset.
        int y = contentTop - descentScroll;
        long L = idle.currentLayer();
        boolean abyss = idle.isAbyssal();

        // ----- header: layer + depth -----
        drawScaled(g, (abyss ? "\u00a75Abyssal Layer " : "\u00a76Dungeon Layer ") + L,
                cx0, y, 1.5f, abyss ? -4158209 : -11699);
        // The deepest layer ever reached is right-aligned on the header line.
        String deep = "Deepest:  " + IdleManager.layerLabel(idle.deepestLayerEver());
        g.method_51433(this.field_22793, "\u00a78" + deep, cx1 - this.field_22793.method_1727(deep), y + 4, -7697768, false);
        y += 22;
        // Three phases: below the campaign limit, exactly at it, and beyond it in the Abyss.
        String phase = L < IdleManager.campaignLayers()
                ? "\u00a78Campaign \u00b7 Layer " + L + "/" + IdleManager.campaignLayers()
                  + " - reach Layer " + (IdleManager.campaignLayers() + 1) + " to enter the Abyss"
                : (L == IdleManager.campaignLayers()
                    ? "\u00a78Campaign complete - next descent opens the \u00a75Abyss \u00a78(leaderboard territory)"
                    : "\u00a75The Abyss \u00a78- endless, leaderboard-ranked descent");
        g.method_51433(this.field_22793, phase, cx0, y, -8750456, false);
        y += 14;

        // Community leaderboard button.
        String lbl = "\u00a7eAbyss Leaderboard";
        int lblW = this.field_22793.method_1727(stripCodes(lbl)) + 16;
        boolean lbHov = in(cx0, y, cx0 + lblW, y + 13, mx, my);
        g.method_25294(cx0, y, cx0 + lblW, y + 13, lbHov ? -13882344 : -15132401);
        drawBorder(g, cx0, y, cx0 + lblW, y + 13, -10592720);
        drawCenteredPlain(g, lbl, cx0 + lblW / 2, y + 2, -1);
        // The leaderboard hit is clamped to the visible band like the other hits in this tab.
        hits.add(new Hit(cx0, Math.max(y, contentTop), cx0 + lblW, Math.min(y + 13, listBottom), "leaderboard", null));
        y += 18;

        // ----- offline earnings panel -----
        double offF = idle.offlineFraction();
        // The approximate line multiplies rate by cap: 50% over 16h is about 8h of online
        // production.
        double offCap = idle.effectiveOfflineCapHours();
        int obY0 = y, obY1 = y + 27;
        g.method_25294(cx0, obY0, cx1, obY1, -15591906);
        drawBorder(g, cx0, obY0, cx1, obY1, -14010556);
        g.method_25294(cx0, obY0, cx0 + 2, obY1, -8407041);
        g.method_51433(this.field_22793, String.format("\u00a79Offline earnings  \u00a77%d%%\u00a78 rate \u00b7 up to \u00a77%.0fh \u00a78(\u2248 \u00a77%.0fh\u00a78 of online)",
                Math.round(offF * 100), offCap, offF * offCap), cx0 + 8, obY0 + 5, -3287328, false);
        g.method_51433(this.field_22793, "\u00a78Slower rate but a longer window - the missing % (up to 100%) comes back as time.",
                cx0 + 8, obY0 + 16, -9803144, false);
        y = obY1 + 7;

        // ----- progress to next layer -----
        boolean canDesc = idle.canDescend();
        // The bar fraction is progress from this layer's threshold to the next: prev 1e6, next
        // 1e7, current 5.5e6 gives 0.5.
        BigDouble cur = idle.allTime();
        BigDouble prev = IdleManager.layerThreshold(L);
        BigDouble next = IdleManager.layerThreshold(L + 1);
        double frac;
        // Any exception from the BigDouble arithmetic leaves the bar empty rather than breaking
        // the frame.
        try {
            frac = cur.subtract(prev).divide(next.subtract(prev)).toDouble();
        } catch (Exception ex) {
            frac = 0;
        }
        frac = Math.max(0, Math.min(1, frac));
        g.method_25294(cx0, y, cx1, y + 6, -15000796);
        g.method_25294(cx0, y, cx0 + (int) ((cx1 - cx0) * frac), y + 6, canDesc ? -8758017 : -1462195);
        y += 10;
        // When descent is possible the button replaces the progress text.
        if (canDesc) {
            long nextL = L + 1;
            // True only for the step from the last campaign layer into the first Abyss layer,
            // which gets its own text and colors.
            boolean firstAbyss = nextL == IdleManager.campaignLayers() + 1;
            int rosterAt = CollectibleGoblin.rosterSize(nextL);
            // Potency shown as 20% per layer: the next layer 3 reads +60%.
            int potency = (int) Math.round(20.0 * nextL);
            String readyHdr = firstAbyss
                    ? "\u00a75\u2b07 Ready to enter the ABYSS  \u00a78- endless, leaderboard-ranked"
                    : "\u00a7d\u2b07 Ready for " + IdleManager.layerLabel(nextL)
                      + "  \u00a78- bigger codex (" + rosterAt + " goblins, +" + potency + "% potency)";
            g.method_51433(this.field_22793, readyHdr, cx0, y, -2640897, false);
            y += 14;
            // Armed when the first click was within ASCEND_ARM_MS; after that the button reverts
            // by itself.
            boolean dArmed = System.currentTimeMillis() - descendArmedMs < ASCEND_ARM_MS;
            String db; int dbg, dbd, dfg;
            if (dArmed) {
                db = firstAbyss ? "\u00a7c\u00a7lCONFIRM - enter the Abyss!" : "\u00a7c\u00a7lCONFIRM - clears your collection!";
                dbg = -12968418; dbd = -5219750; dfg = -1007456;
            } else if (firstAbyss) {
                db = "\u00a75\u00a7lDESCEND into the ABYSS";
                dbg = -14017984; dbd = -8762673; dfg = -2045697;
            } else {
                db = "\u00a7d\u00a7lDESCEND to " + IdleManager.layerLabel(nextL);
                dbg = -14411210; dbd = -9811249; dfg = -2640897;
            }
            // At least 200px wide, or the visible label plus 24px if wider; right-aligned to the
            // content edge.
            int dbw = Math.max(200, this.field_22793.method_1727(stripCodes(db)) + 24);
            int dbx1 = cx1, dbx0 = dbx1 - dbw, dby0 = y, dby1 = y + 22;
            g.method_25294(dbx0, dby0, dbx1, dby1, dbg);
            drawBorder(g, dbx0, dby0, dbx1, dby1, dbd);
            drawCenteredPlain(g, db, (dbx0 + dbx1) / 2, dby0 + 7, dfg);
            // The hit exists only while descent is possible; handle does the arm-then-confirm
            // logic.
            hits.add(new Hit(dbx0, Math.max(dby0, contentTop), dbx1, Math.min(dby1, listBottom), "descend", null));
            y += 28;
        } else {
            // Otherwise shows all-time plunder against the next layer's threshold.
            g.method_51433(this.field_22793, "\u00a77" + cur.format() + " \u00a78/ \u00a77" + next.format() + " Plunder to Layer " + (L + 1), cx0, y, -6643540, false);
            y += 18;
        }

        // ----- gem panel: balance, accrual breakdown, ascend -----
        int boxH = 86;
        // The gem panel is a fixed 86px tall; its rows step iy down from 8px inside the top.
        g.method_25294(cx0, y, cx1, y + boxH, -15461348);
        drawBorder(g, cx0, y, cx1, y + boxH, -14013896);
        int iy = y + 8;
        g.method_51433(this.field_22793, "\u00a7b\u2756 Gems: \u00a7f" + idle.gems(), cx0 + 10, iy, -7345687, false);
        // Ascend button (banks pending gems, resets the dive)
        boolean armed = System.currentTimeMillis() - ascendArmedMs < ASCEND_ARM_MS;
        // Pending gems are those that ascending would bank now.
        long pend = idle.pendingGems();
        String ab; int abg, abd, afg;
        // Three button states: cannot ascend (no hit), armed (confirm text), ready (shows the gems
        // to bank).
        if (!idle.canAscend()) { ab = "\u00a78Earn a Gem to ascend"; abg = -15066590; abd = -14013902; afg = -9803144; }
        else if (armed) { ab = "\u00a7c\u00a7lCONFIRM - resets dive!"; abg = -12968418; abd = -5219750; afg = -1007456; }
        else { ab = "\u00a7a\u00a7lASCEND  +" + pend + " \u2756"; abg = -14404321; abd = -12685762; afg = -4788064; }
        // At least 150px, or the visible text plus 20px if wider.
        int bw = Math.max(150, this.field_22793.method_1727(stripCodes(ab)) + 20);
        int bx1 = cx1 - 8, bx0 = bx1 - bw, by0 = iy - 3, by1 = iy + 14;
        g.method_25294(bx0, by0, bx1, by1, abg);
        drawBorder(g, bx0, by0, bx1, by1, abd);
        drawCenteredPlain(g, ab, (bx0 + bx1) / 2, by0 + 5, afg);
        if (idle.canAscend()) hits.add(new Hit(bx0, Math.max(by0, contentTop), bx1, Math.min(by1, listBottom), "ascend", null));
        iy += 16;
        g.method_25294(cx0 + 10, iy, cx1 - 10, iy + 1, -14013896);
        iy += 5;
        // Banked is what is earned minus what is still pending: earned 12, pending 5 gives 7
        // banked.
        long earned = idle.gemsEarnable(), banked = earned - pend;
        // Soul multiplier as a percent gain: 1.4 gives 40.
        int soulPct = (int) Math.round((idle.soulMultiplier() - 1.0) * 100);
        g.method_51433(this.field_22793, "\u00a77Lifetime \u00a7f" + idle.lifetimePlunder().format()
                + "  \u00a78|  \u00a77Soul \u00a7f+" + soulPct + "%\u00a77 production", cx0 + 10, iy, -6643540, false);
        iy += 12;
        g.method_51433(this.field_22793, "\u00a78Gems = cube root of ( Lifetime Plunder / 35M )"
                        + "  \u00a78+  \u00a7b+1 Gem per 2 layers descended",
                cx0 + 10, iy, -8750456, false);
        iy += 12;
        g.method_51433(this.field_22793, "\u00a77Earned \u00a7f" + earned + "\u00a77  (\u00a7a" + banked
                + " banked\u00a77, \u00a7b" + pend + " pending\u00a77)", cx0 + 10, iy, -6643540, false);
        iy += 12;
        BigDouble toNext = idle.lifetimeForNextGem().subtract(idle.lifetimePlunder());
        // A negative or zero gap is shown as zero.
        if (toNext.isZero() || toNext.lessThan(BigDouble.ZERO)) toNext = BigDouble.ZERO;
        g.method_51433(this.field_22793, "\u00a78Next Gem after \u00a77+" + toNext.format()
                + "\u00a78 more lifetime Plunder  -  re-diving the same depth pays little, go deeper",
                cx0 + 10, iy, -8750456, false);
        y += boxH + 10;

        // ----- Gem Web entry panel (the browser is the GemWebScreen) -----
        int gwOwned = 0, gwUnlocked = 0;
        // Owned counts upgrades at level 1 or above; unlocked counts those IdleManager reports as
        // unlocked.
        for (GemUpgrade u : GemUpgrade.ALL) {
            if (idle.gemUpgradeLevel(u) > 0) gwOwned++;
            if (idle.gemUpgradeUnlocked(u)) gwUnlocked++;
        }
        // The panel bottom is capped at listBottom so it never extends past the list.
        int gwy1 = Math.min(listBottom, y + 32);
        boolean gwHov = in(cx0, y, cx1, gwy1, mx, my);
        g.method_25294(cx0, y, cx1, gwy1, gwHov ? -15063248 : -15458262);
        drawBorder(g, cx0, y, cx1, gwy1, -13739414);
        g.method_51433(this.field_22793, "\u00a7b\u2756 Open Gem Web", cx0 + 10, y + 7, -7345687, false);
        g.method_51433(this.field_22793, "\u00a77" + gwOwned + " owned \u00a78\u00b7 \u00a77"
                        + gwUnlocked + "/" + GemUpgrade.ALL.length + " unlocked",
                cx0 + 10, y + 19, -6643540, false);
        g.method_51433(this.field_22793, "\u00a7b\u2192", cx1 - 16, y + 12, -7345687, false);
        // Opens the Gem Web screen through the "gemweb" action.
        hits.add(new Hit(cx0, Math.max(y, contentTop), cx1, Math.min(gwy1, listBottom), "gemweb", null));
        g.method_44380();
        // The full height down to the Gem Web panel's bottom, the same at any scroll position.
        descentWebContentH = (y + 32 + descentScroll) - contentTop;
    }

    // ================= Sneaky wandering goblin =================

    private void updateWander() {
        // Called once per frame before drawing; it spawns, keeps or despawns the goblin.
        long now = System.currentTimeMillis();
        if (!wanderActive) {
            // Spawn only after the open grace and once the stored roll has come due.
            if (now >= menuOpenedMs + WANDER_OPEN_GRACE
                    && now >= IdleManager.get().nextWanderMs()) {
                wanderActive = true;
                // Tier roll -- Treasure Sense upgrade nudges it toward the big ones.
                int ts = IdleManager.get().gemUpgradeLevel(GemUpgrade.TREASURE_SENSE);
                // Each Treasure Sense level adds 1% to the horde chance and 3% to the large
                // chance. At level 2: horde below 0.05, large from 0.05 to 0.23, common otherwise
                // (77%).
                double hordeP = 0.03 + 0.01 * ts;
                double largeP = hordeP + 0.12 + 0.03 * ts;
                double rr = rng.nextDouble();
                // One uniform draw picks the tier against the cumulative thresholds.
                wanderTier = rr < hordeP ? 2 : rr < largeP ? 1 : 0;
                // Visible for 12s, or 16s for large and horde tiers.
                wanderDespawnMs = now + WANDER_VISIBLE_MS + (wanderTier > 0 ? 4000 : 0);
                // wanderW depends on the tier just rolled, so position must be chosen after it;
                // max(1, ...) keeps nextInt valid on narrow windows.
                wanderX = left + 60 + rng.nextInt(Math.max(1, right - left - 60 - wanderW()));
                // Vertical position is kept 30px below contentTop and 40px above listBottom; the
                // same max(1, ...) guard applies.
                wanderY = contentTop + 30 + rng.nextInt(Math.max(1, listBottom - contentTop - 70));
                // arrival sound depends on the tier
                switch (wanderTier) {
                    // Each tier has its own arrival sound.
                    case 1 -> playUi(class_3417.field_17265, 1.3f, 0.5f);
                    case 2 -> playUi(class_3417.field_14709, 1.1f, 0.7f);
                    default -> playUi(class_3417.field_26980, 0.9f, 0.4f);
                }
            }
        } else if (now >= wanderDespawnMs) {
            // Uncaught goblins vanish here, and the next spawn time is rolled from this moment.
            wanderActive = false;
            // A missed goblin starts the gap to the next one from its despawn.
            IdleManager.get().setNextWanderMs(rollNextWanderMs());
        }
    }

    /**
     * Each tier adds 40px of width and 6px of height: tier 2 is 230 x 38.
     */
    private int wanderW() { return WANDER_W + wanderTier * 40; }
    private int wanderH() { return WANDER_H + wanderTier * 6; }

    /**
     * Adds no hit; clicks on the goblin are tested directly in method_25402 before the hit list.
     */
    private void renderWander(class_332 g, int mx, int my) {
        int w = wanderW(), h = wanderH();
        boolean hov = in(wanderX, wanderY, wanderX + w, wanderY + h, mx, my);
        int bg, bgHov, bord, txt;
        String label;
        switch (wanderTier) {
            case 1 -> { bg = -12964072; bgHov = -11911646; bord = -1462195; txt = -11143;
                        label = "\u00a76\u00a7lLarge Sneaky Goblin! Big haul!"; }
            case 2 -> { bg = -14017992; bgHov = -12966576; bord = -4158209; txt = -2045697;
                        label = "\u00a75\u00a7lSNEAKY GOBLIN HORDE!! Jackpot!"; }
            default -> { bg = -14666465; bgHov = -13743570; bord = -9449617; txt = -4788064;
                        label = "\u00a7a\u00a7lSneaky goblin! Catch!"; }
        }
        g.method_25294(wanderX, wanderY, wanderX + w, wanderY + h, hov ? bgHov : bg);
        drawBorder(g, wanderX, wanderY, wanderX + w, wanderY + h, bord);
        drawCenteredPlain(g, label, wanderX + w / 2, wanderY + h / 2 - 4, txt);
    }

    // ================= Leaderboard (community Goblin Abyss board) =================

    private void fetchLeaderboard() {
        // With no community token set, the board is emptied and no request is made.
        ModConfig c = ModConfig.get();
        if (c.communityToken == null || c.communityToken.isBlank()) {
            leaderboard = List.of();
            lbLoading = false;
            return;
        }
        // Loading is set before the request; the callback replaces the list and clears the flag.
        lbLoading = true;
        CommunityClient.fetchGoblinLeaderboard(
                c.communityEndpointUrl, c.communityToken, list -> {
                    leaderboard = list;
                    lbLoading = false;
                });
    }

    /** Formats a scientific-notation plunder string (e.g. "1.2e87") for display. */
    private static String fmtScorePlunder(String sci) {
        // Text without 'e' is parsed as a plain double; otherwise mantissa and exponent are split,
        // so "3.5e12" becomes BigDouble.of(3.5, 12). Any parse failure returns the raw text.
        try {
            int e = sci.indexOf('e');
            if (e < 0) return BigDouble.fmt(Double.parseDouble(sci));
            double m = Double.parseDouble(sci.substring(0, e));
            long ex = Long.parseLong(sci.substring(e + 1));
            return BigDouble.of(m, ex).format();
        } catch (Exception ignored) {
            return sci;
        }
    }

    /**
     * Dims the whole window, then draws a centered 320x216 panel.
     */
    private void renderLeaderboard(class_332 g, int mx, int my) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, -1728053248);
        int pw = 320, ph = 216;
        int px0 = (this.field_22789 - pw) / 2, py0 = (this.field_22790 - ph) / 2;
        int px1 = px0 + pw, py1 = py0 + ph;
        g.method_25294(px0, py0, px1, py1, -267120615);
        drawBorder(g, px0, py0, px1, py1, -10592720);
        drawCenteredPlain(g, "\u00a76\u00a7lAbyss Leaderboard", (px0 + px1) / 2, py0 + 8, -11699);
        drawCenteredPlain(g, "\u00a78deepest layer  \u00b7  tiebreak lifetime Plunder", (px0 + px1) / 2, py0 + 20, -7697768);
        int ry = py0 + 36;
        List<CommunityClient.GoblinScore> list = this.leaderboard; // snapshot
        if (lbLoading) {
            drawCenteredPlain(g, "\u00a77Loading\u2026", (px0 + px1) / 2, ry + 24, -5592406);
        } else if (list.isEmpty()) {
            drawCenteredPlain(g, "\u00a78No scores yet - descend and be the first!", (px0 + px1) / 2, ry + 24, -7697768);
        } else {
            String me = ModConfig.get().communityUsername;
            int rank = 1;
            for (CommunityClient.GoblinScore s : list) {
                // At most 14 entries are drawn; the rest of the list is ignored.
                if (rank > 14) break;
                // String.equalsIgnoreCase returns false for a null username, so no row is marked
                // as the player's then.
                boolean isMe = s.username().equalsIgnoreCase(me);
                // Alternating stripes, with the player's own row highlighted instead.
                g.method_25294(px0 + 6, ry - 1, px1 - 6, ry + 11, isMe ? -13882344 : (rank % 2 == 0 ? -15330791 : -15067872));
                String medal = rank == 1 ? "\u00a76" : rank == 2 ? "\u00a77" : rank == 3 ? "\u00a7c" : "\u00a78";
                g.method_51433(this.field_22793, medal + "#" + rank, px0 + 11, ry + 1, -1, false);
                g.method_51433(this.field_22793, (isMe ? "\u00a7e" : "\u00a7f") + s.username(), px0 + 42, ry + 1, -1, false);
                // Layer label and formatted plunder are right-aligned 11px from the panel edge.
                String right = "\u00a7d" + IdleManager.layerLabel(s.layer()) + " \u00a78\u00b7 \u00a77" + fmtScorePlunder(s.plunder());
                g.method_51433(this.field_22793, right, px1 - 11 - this.field_22793.method_1727(stripCodes(right)), ry + 1, -1, false);
                ry += 12;
                rank++;
            }
        }
        drawCenteredPlain(g, "\u00a78click anywhere to close", (px0 + px1) / 2, py1 - 12, -9803144);
    }

    /**
     * Click routing in priority order: superclass, leaderboard overlay, settings panel, wandering
     * goblin, then the recorded hits.
     */
    @Override
    public boolean method_25402(double mxd, double myd, int button) {
        // If the superclass consumes the click, nothing else runs.
        if (super.method_25402(mxd, myd, button)) return true;
        // Only button 0 is handled; other buttons fall through as unhandled.
        if (button != 0) return false;
        int mx = (int) mxd, my = (int) myd;
        // The leaderboard overlay swallows ALL input: click anywhere closes it.
        if (showLeaderboard) {
            // Any click, inside or outside the panel, closes the overlay.
            showLeaderboard = false;
            playUi(class_3417.field_15015.comp_349(), 0.9f, 0.3f);
            return true;
        }
        // The settings panel still works when open (and any click elsewhere closes it).
        if (showSettings) {
            // While settings are open only settings actions match; a click anywhere else, tabs
            // included, just closes the panel.
            for (Hit h : hits) {
                if (isSettingsAction(h.action) && mx >= h.x0 && mx < h.x1 && my >= h.y0 && my < h.y1) {
                    handle(h.action, h.arg, mx);
                    return true;
                }
            }
            showSettings = false;
            playUi(class_3417.field_15015.comp_349(), 0.9f, 0.3f);
            return true;
        }
        // The goblin floats over the tab content and has no hit of its own, so it is tested first.
        if (wanderActive && in(wanderX, wanderY, wanderX + wanderW(), wanderY + wanderH(), mx, my)) {
            handle("wander", null, mx);
            return true;
        }
        // First match wins, and hits are in draw order: tabs, then gear, then the tab body.
        for (Hit h : hits) {
            if (mx >= h.x0 && mx < h.x1 && my >= h.y0 && my < h.y1) {
                handle(h.action, h.arg, mx);
                return true;
            }
        }
        // Returns false when nothing was hit, leaving the click unhandled.
        return false;
    }

    /**
     * Runs one recorded action; purchase actions play a sound only when IdleManager reports
     * success.
     */
    private void handle(String action, String arg, int mx) {
        IdleManager idle = IdleManager.get();
        switch (action) {
            case "tab" -> {
                // Switching tab resets all three scroll offsets and closes the settings panel.
                tab = Integer.parseInt(arg);
                rosterScroll = 0; colScroll = 0; descentScroll = 0; showSettings = false;
                playUi(class_3417.field_15015.comp_349(), 1.4f, 0.3f);
            }
            case "leaderboard" -> {
                showLeaderboard = true;
                // Every opening starts a fresh fetch, and the overlay shows a loading line until
                // it returns.
                fetchLeaderboard();
                playUi(class_3417.field_15015.comp_349(), 1.3f, 0.3f);
            }
            case "devreset" -> {
                // Confirm by holding SHIFT (a plain click only tips the user off).
                if (!method_25442()) {
                    // Without shift only a hint toast appears; the same shift check drives the x10
                    // buy in buyCount.
                    toast = "\u00a7eShift-click Reset to wipe the game.";
                    toastMs = System.currentTimeMillis();
                } else {
                    idle.resetGame();
                    tab = 0;
                    toast = "\u00a7cGame reset to a fresh start.";
                    toastMs = System.currentTimeMillis();
                }
                playUi(class_3417.field_15015.comp_349(), 0.8f, 0.3f);
            }
            case "devcopy" -> {
                // The exported state code goes to the clipboard when field_22787 is available; the
                // toast reports its length.
                String code = idle.exportCode();
                if (field_22787 != null) field_22787.field_1774.method_1455(code);
                toast = "\u00a7bState code copied to clipboard (" + code.length() + " chars).";
                toastMs = System.currentTimeMillis();
                playUi(class_3417.field_15015.comp_349(), 1.2f, 0.3f);
            }
            case "devpaste" -> {
                // Reads the clipboard, or an empty string when field_22787 is null; importCode's
                // result picks the toast and sound pitch.
                String code = field_22787 != null ? field_22787.field_1774.method_1460() : "";
                boolean ok = idle.importCode(code);
                toast = ok ? "\u00a7aState loaded from clipboard code." : "\u00a7cClipboard isn't a valid state code.";
                toastMs = System.currentTimeMillis();
                playUi(class_3417.field_15015.comp_349(), ok ? 1.4f : 0.6f, 0.3f);
            }
            case "settings" -> {
                showSettings = !showSettings;
                playUi(class_3417.field_15015.comp_349(), 1.1f, 0.4f);
            }
            case "wtoggle" -> {
                // Flips one config flag by argument and saves the config; an unknown argument
                // saves it unchanged.
                ModConfig c = ModConfig.get();
                switch (arg) {
                    case "enabled" -> c.goblinWidgetEnabled = !c.goblinWidgetEnabled;
                    case "rate" -> c.goblinWidgetShowRate = !c.goblinWidgetShowRate;
                    case "alerts" -> c.goblinWidgetShowAlerts = !c.goblinWidgetShowAlerts;
                    case "compact" -> c.goblinWidgetCompact = !c.goblinWidgetCompact;
                    case "onlyalerts" -> c.goblinWidgetOnlyAlerts = !c.goblinWidgetOnlyAlerts;
                    case "frenzysound" -> c.goblinFrenzyReadySound = !c.goblinFrenzyReadySound;
                    case "chat" -> c.goblinShowChat = !c.goblinShowChat;
                    case "idlewarn" -> c.goblinIdleReminderEnabled = !c.goblinIdleReminderEnabled;
                    default -> {}
                }
                AutoConfig.getConfigHolder(ModConfig.class).save();
                playUi(class_3417.field_15015.comp_349(), 1.3f, 0.4f);
            }
            case "click" -> {
                // Each click spawns a floater within -15 to +14px of the hoard center.
                BigDouble v = idle.click();
                floaters.add(new Floater("+" + v.format(), System.currentTimeMillis(),
                        (hoardX0 + hoardX1) / 2 + rng.nextInt(30) - 15));
            }
            // buyBulk returns how many were bought; the sound plays only when at least one was.
            case "buy" -> { if (idle.buyBulk(Goblin.valueOf(arg), buyCount()) > 0) playUi(class_3417.field_26982, 1.2f, 0.55f); }
            case "buydeep" -> { if (idle.buyBulk(DeepGoblin.valueOf(arg), buyCount()) > 0) playUi(class_3417.field_26982, 0.9f, 0.6f); }
            case "buyabyss" -> { if (idle.buyBulk(AbyssalGoblin.valueOf(arg), buyCount()) > 0) playUi(class_3417.field_26982, 0.7f, 0.65f); }
            case "sack" -> { if (idle.buyBiggerSack()) playUi(class_3417.field_15197, 0.8f, 0.7f); }
            case "king" -> { if (idle.buyGoblinKing()) playUi(class_3417.field_17265, 0.55f, 0.9f); }
            case "frenzylvl" -> { if (idle.buyFrenzyLevel()) playUi(class_3417.field_14970, 0.7f, 0.8f); }
            case "frenzygo" -> { if (idle.activateFrenzy()) playUi(class_3417.field_14733, 1.3f, 0.8f); }
            case "send" -> { if (idle.sendExpedition(Expedition.valueOf(arg))) playUi(class_3417.field_15197, 1.1f, 0.6f); }
            case "claimexp" -> {
                // A null result means nothing was claimed, so no toast or sound.
                IdleManager.GachaResult res = idle.claimExpedition();
                if (res != null) showGacha(res, class_3417.field_26980);
            }
            case "wander" -> {
                // The tier is captured before the catch so the toast and sound match the goblin
                // that was clicked.
                int wt = wanderTier;
                wanderActive = false;
                // Catching restarts the gap to the next goblin.
                idle.setNextWanderMs(rollNextWanderMs());
                IdleManager.GachaResult res = idle.catchWanderingGoblin(wt);
                // A catch with no collectible and no extras gets a plunder toast prefixed by tier;
                // anything found goes to showGacha.
                if (res.found() == null && (res.extras() == null || res.extras().isEmpty())) {
                    String pre = wt == 2 ? "\u00a75\u00a7lHORDE JACKPOT!  "
                            : wt == 1 ? "\u00a76\u00a7lBig haul!  " : "\u00a77";
                    toast = pre + "+" + res.plunder().format() + " Plunder";
                    toastMs = System.currentTimeMillis();
                    playUi(wt >= 1 ? class_3417.field_14709 : class_3417.field_26980,
                            wt == 2 ? 0.8f : 1.2f, wt == 2 ? 0.9f : 0.5f);
                } else {
                    showGacha(res, class_3417.field_26980);
                }
            }
            case "descend" -> {
                long now = System.currentTimeMillis();
                // A second click within the window performs the descent; otherwise this click only
                // arms it.
                if (now - descendArmedMs < ASCEND_ARM_MS) {
                    // The target layer is computed before descend, which changes the current
                    // layer.
                    long newLayer = idle.currentLayer() + 1;
                    boolean enteringAbyss = newLayer == IdleManager.campaignLayers() + 1;
                    if (idle.descend()) {
                        // Disarms and resets the collection scroll, whose content changes with the
                        // layer.
                        descendArmedMs = 0; colScroll = 0;
                        long lg = idle.lastLayerGemAward();
                        // Gem suffix only when the descent awarded any, pluralised above one.
                        String gemBit = lg > 0 ? "  \u00a7b+" + lg + " Gem" + (lg > 1 ? "s" : "") + " \u2756" : "";
                        toast = enteringAbyss
                                ? "\u00a75\u00a7l\u2b07 YOU'VE REACHED THE ABYSS!  \u00a7r\u00a77Endless depth - the leaderboard begins." + gemBit
                                : "\u00a7d\u2b07 Descended to " + IdleManager.layerLabel(newLayer)
                                  + "  -  collection reset, bigger codex." + gemBit;
                        toastMs = now;
                        playUi(enteringAbyss ? class_3417.field_14733 : class_3417.field_26982,
                                enteringAbyss ? 0.5f : 0.6f, enteringAbyss ? 1.0f : 0.8f);
                    }
                } else {
                    // First click: arm and play a cue; the Descent tab switches the button to its
                    // confirm text.
                    descendArmedMs = now;
                    playUi(class_3417.field_15015.comp_349(), 0.8f, 0.4f);
                }
            }
            case "ascend" -> {
                long now = System.currentTimeMillis();
                if (now - ascendArmedMs < ASCEND_ARM_MS) {
                    // Pending gems are read before ascend banks them, so the toast shows the
                    // amount banked.
                    long pend = idle.pendingGems();
                    if (idle.ascend()) {
                        ascendArmedMs = 0;
                        toast = "\u00a7b\u2756 Ascended!  +" + pend + " Gems banked.";
                        toastMs = now;
                        playUi(class_3417.field_14709, 0.7f, 0.9f);
                    }
                } else {
                    ascendArmedMs = now;
                    playUi(class_3417.field_15015.comp_349(), 1.0f, 0.4f);
                }
            }
            case "gemweb" -> {
                playUi(class_3417.field_15015.comp_349(), 1.2f, 0.5f);
                // Opens the gem browser with this screen as its parent.
                field_22787.method_1507(new GemWebScreen(this));
            }
            default -> { }
        }
    }

    /**
     * Picks a toast from a gacha result: a found collectible first, else bonus goblins only, else
     * plain plunder with the caller's fallback sound.
     */
    private void showGacha(IdleManager.GachaResult res, class_3414 fallback) {
        if (res == null) return;
        // A null extras list counts as zero bonus goblins.
        int bonus = res.extras() != null ? res.extras().size() : 0;
        String bonusTag = bonus > 0 ? "  \u00a7d+" + bonus + " bonus goblin" + (bonus > 1 ? "s" : "") : "";
        if (res.found() != null) {
            CollectibleGoblin cg = res.found();
            toast = colorTag(cg.rarity.color) + "Found " + cg.displayName + "! \u00a77("
                    + cg.rarity.displayName + ")" + bonusTag;
            toastMs = System.currentTimeMillis();
            playUi(class_3417.field_14709, 1.4f, 0.6f);
        } else if (bonus > 0) {
            // only bonus goblins were found
            CollectibleGoblin cg = res.extras().get(0);
            // Names only the first bonus goblin, prefixed with "incl." when there are several.
            toast = "\u00a7d+" + bonus + " bonus goblin" + (bonus > 1 ? "s! \u00a77(incl. " : "! \u00a77(") + cg.displayName + ")";
            toastMs = System.currentTimeMillis();
            playUi(class_3417.field_14709, 1.3f, 0.55f);
        } else {
            toast = "\u00a77+" + res.plunder().format() + " Plunder";
            toastMs = System.currentTimeMillis();
            playUi(fallback, 1.2f, 0.5f);
        }
    }

    /**
     * Each wheel step moves ROW pixels: dy = 1 scrolls 36px up. The offset is clamped between 0
     * and content height minus view height for the current tab.
     */
    @Override
    public boolean method_25401(double mxd, double myd, double dx, double dy) {
        if (tab == 2) {
            // The view height matches the collection grid, whose top is contentTop + 14.
            int max = Math.max(0, colContentH - (listBottom - (contentTop + 14)));
            colScroll = Math.max(0, Math.min(max, colScroll - (int) (dy * (ROW))));
        } else if (tab == 0) {
            int max = Math.max(0, rosterContentH - (listBottom - contentTop));
            rosterScroll = Math.max(0, Math.min(max, rosterScroll - (int) (dy * (ROW))));
        } else if (tab == 3) {
            // Uses the height and top recorded on the Descent tab's last render.
            int max = Math.max(0, descentWebContentH - (listBottom - descentWebTop));
            descentScroll = Math.max(0, Math.min(max, descentScroll - (int) (dy * (ROW))));
        }
        // Always reports the scroll as handled, even on tabs with nothing to scroll.
        return true;
    }

    /**
     * Flushes IdleManager before leaving, then returns to the parent screen when one was given.
     */
    @Override
    public void method_25419() {
        IdleManager.get().flush();
        if (parent != null) class_310.method_1551().method_1507(parent);
        else super.method_25419();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /** How many units one click of "buy" buys: 1, x10 (shift), or as many as affordable (ctrl). */
    private int buyCount() {
        // Ctrl is checked first, so ctrl+shift also buys the maximum; Integer.MAX_VALUE is passed
        // to buyBulk as the count.
        if (method_25441()) return Integer.MAX_VALUE; // ctrl = max
        if (method_25442()) return 10;                // shift = x10
        return 1;
    }

    // ===================== Settings + dev tools =====================

    private static boolean isSettingsAction(String a) {
        // Actions that stay clickable while the settings panel is open.
        return a.equals("settings") || a.equals("wtoggle")
                || a.equals("devreset") || a.equals("devcopy") || a.equals("devpaste");
    }

    /** Dropdown panel under the gear: HUD-widget preferences plus, on dev builds
     *  only, the save-state Reset / Copy / Paste tools. Drawn on top of the tab. */
    private void renderSettings(class_332 g, int mx, int my) {
        // Each row holds a label, the wtoggle argument and the current value as text.
        ModConfig c = ModConfig.get();
        String[][] rows = {
                {"Show widget on HUD", "enabled", String.valueOf(c.goblinWidgetEnabled)},
                {"Show rate /s", "rate", String.valueOf(c.goblinWidgetShowRate)},
                {"Show alert chips", "alerts", String.valueOf(c.goblinWidgetShowAlerts)},
                {"Compact mode", "compact", String.valueOf(c.goblinWidgetCompact)},
                {"Only when alerts active", "onlyalerts", String.valueOf(c.goblinWidgetOnlyAlerts)},
                {"Frenzy / Expedition sound", "frenzysound", String.valueOf(c.goblinFrenzyReadySound)},
                {"Show chat overlay", "chat", String.valueOf(c.goblinShowChat)},
                {"Idle-kick reminder", "idlewarn", String.valueOf(c.goblinIdleReminderEnabled)}
        };

        // The dev section and its Reset, Copy and Paste hits exist only when DevKit allows them.
        boolean dev = DevKit.goblinDevAllowed();
        boolean cheated = IdleManager.get().isCheated();

        int pw = 214, rowH = 16;
        // 22px header, 16px per row and a 14px footer: eight rows give 164px; dev adds 40 and a
        // cheated save 12 more, 216 in all.
        int ph = 22 + rows.length * rowH + 14;
        if (dev) ph += 40 + (cheated ? 12 : 0);
        // Right-aligned under the gear, 3px below the tab row.
        int px1 = right, px0 = px1 - pw;
        int py0 = tabY1 + 3, py1 = py0 + ph;
        g.method_25294(px0, py0, px1, py1, -233170398);
        drawBorder(g, px0, py0, px1, py1, -12961208);
        g.method_25294(px0, py0, px0 + 2, py1, -11699);
        g.method_51433(this.field_22793, "\u00a76Goblin settings", px0 + 10, py0 + 7, -11699, false);

        int ry = py0 + 22;
        for (String[] r : rows) {
            // The value is read back from the text stored in the row.
            boolean on = Boolean.parseBoolean(r[2]);
            boolean hov = in(px0 + 6, ry - 1, px1 - 6, ry + rowH - 3, mx, my);
            if (hov) g.method_25294(px0 + 6, ry - 1, px1 - 6, ry + rowH - 3, -14408658);
            g.method_51433(this.field_22793, "\u00a77" + r[0], px0 + 10, ry + 2, -3552812, false);
            String pill = on ? "ON" : "OFF";
            int pwid = this.field_22793.method_1727(pill) + 12;
            int qx1 = px1 - 10, qx0 = qx1 - pwid, qy0 = ry, qy1 = ry + rowH - 4;
            g.method_25294(qx0, qy0, qx1, qy1, on ? -14404321 : -14016994);
            drawBorder(g, qx0, qy0, qx1, qy1, on ? -12685762 : -10867154);
            drawCenteredPlain(g, (on ? "\u00a7a" : "\u00a7c") + pill, (qx0 + qx1) / 2, qy0 + 2, -1);
            // The whole row is the toggle target, not just the pill.
            hits.add(new Hit(px0 + 6, ry - 1, px1 - 6, ry + rowH - 3, "wtoggle", r[1]));
            ry += rowH;
        }
        g.method_51433(this.field_22793, "\u00a78Move / resize the widget in HUD Layout", px0 + 10, ry + 2, -9803144, false);
        ry += 14;

        if (dev) {
            g.method_25294(px0 + 8, ry + 2, px1 - 8, ry + 3, -14013902);
            ry += 8;
            g.method_51433(this.field_22793, "\u00a78Save data (dev)", px0 + 10, ry, -9803144, false);
            ry += 12;
            // Three small buttons: Reset / Copy / Paste.
            int bx = px0 + 10, by0 = ry, by1 = ry + 15;
            // Labels and actions are parallel arrays; buttons are laid out left to right with 5px
            // gaps.
            String[] labels = {"Reset", "Copy", "Paste"};
            String[] actions = {"devreset", "devcopy", "devpaste"};
            for (int i = 0; i < labels.length; i++) {
                int w = this.field_22793.method_1727(labels[i]) + 14;
                boolean hov = in(bx, by0, bx + w, by1, mx, my);
                // Reset gets its own colors, set apart from Copy and Paste.
                boolean danger = actions[i].equals("devreset");
                g.method_25294(bx, by0, bx + w, by1,
                        danger ? (hov ? -12968418 : -14412266) : (hov ? -14800333 : -15327190));
                drawBorder(g, bx, by0, bx + w, by1, -12961210);
                drawCenteredPlain(g, (danger ? "\u00a7c" : "\u00a7b") + labels[i], bx + w / 2, by0 + 4, -1);
                hits.add(new Hit(bx, by0, bx + w, by1, actions[i], null));
                bx += w + 5;
            }
            if (cheated) {
                ry = by1 + 3;
                g.method_51433(this.field_22793, "\u00a76\u26a0 cheated save", px0 + 10, ry, -2053829, false);
            }
        }
    }

    /** Breakdown tooltip for the "x boost" readout: base + each production multiplier. */
    private void renderMultBreakdown(class_332 g, int mx, int my, IdleManager idle) {
        // The title is added first, then one line per multiplier from IdleManager.
        List<String> rows = new ArrayList<>();
        rows.add("\u00a7e\u00a7lProduction boost");
        for (IdleManager.MultLine l : idle.multiplierBreakdown()) {
            rows.add("\u00a77" + l.label() + "  \u00a7f x" + BigDouble.fmt(l.mult()));
        }
        long deepFlat = idle.deepFlatPerSec();
        if (deepFlat > 0) rows.add("\u00a77Deep goblins  \u00a7f+" + deepFlat + "/s");
        // A size of 1 means only the title was added, so a placeholder line fills the box.
        if (rows.size() == 1) rows.add("\u00a78(no boosts yet - buy upgrades)");
        rows.add("\u00a78" + "\u2500".repeat(10));
        rows.add("\u00a77Total  \u00a7dx" + BigDouble.fmt(idle.productionMultiplier()));

        int w = 0;
        for (String s : rows) w = Math.max(w, this.field_22793.method_1727(stripCodes(s)));
        // 11px per line plus 7px padding; the width is the widest visible line plus 14px.
        int bw = w + 14, bh = rows.size() * 11 + 7;
        // Offset down-right from the cursor, but pulled back so the box stays 4px inside the
        // window.
        int bx = Math.min(mx + 12, this.field_22789 - bw - 4);
        int by = Math.min(my + 8, this.field_22790 - bh - 4);
        g.method_25294(bx, by, bx + bw, by + bh, -266724828);
        drawBorder(g, bx, by, bx + bw, by + bh, -10855826);
        int ty = by + 5;
        for (String s : rows) {
            g.method_51433(this.field_22793, s, bx + 7, ty, -1513234, false);
            ty += 11;
        }
    }

    // ===================== helpers =====================

    private void playUi(class_3414 ev, float pitch, float volume) {
        // Plays a one-shot sound built by class_1109.method_4757 from the event, pitch and volume.
        class_310.method_1551().method_1483()
                .method_4873(class_1109.method_4757(ev, pitch, volume));
    }

    /**
     * Half-open test: x1 and y1 are exclusive, matching the hit check in method_25402.
     */
    private boolean in(int x0, int y0, int x1, int y1, int mx, int my) {
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    private void drawBorder(class_332 g, int x0, int y0, int x1, int y1, int col) {
        // Empty or inverted rectangles draw nothing.
        if (x1 <= x0 || y1 <= y0) return;
        g.method_25294(x0, y0, x1, y0 + 1, col);
        g.method_25294(x0, y1 - 1, x1, y1, col);
        g.method_25294(x0, y0, x0 + 1, y1, col);
        g.method_25294(x1 - 1, y0, x1, y1, col);
    }

    /**
     * The thumb is sized by view/total, at least 16px, and placed by scroll position: track 300,
     * view 300, total 600, s 150 gives thumb 150 at y0 + 75.
     */
    private void scrollbar(class_332 g, int x, int y0, int y1, int s, int total, int view) {
        if (total <= view) return;
        int trackH = y1 - y0;
        int thumbH = Math.max(16, (int) (trackH * ((double) view / total)));
        int maxS = total - view;
        int thumbY = y0 + (int) ((trackH - thumbH) * ((double) s / Math.max(1, maxS)));
        g.method_25294(x, thumbY, x + 2, thumbY + thumbH, -9408400);
    }

    /**
     * The text is drawn at the origin of a translated, scaled matrix, so x and y stay unscaled
     * screen coordinates.
     */
    private void drawScaled(class_332 g, String text, int x, int y, float scale, int col) {
        g.method_51448().method_22903();
        g.method_51448().method_46416(x, y, 0.0f);
        g.method_51448().method_22905(scale, scale, 1f);
        g.method_51433(this.field_22793, text, 0, 0, col, true);
        g.method_51448().method_22909();
    }

    /**
     * The width is multiplied by the scale so the scaled text is centered on cx.
     */
    private void drawCentered(class_332 g, String text, int cx, int y, int col, float scale) {
        int w = (int) (this.field_22793.method_1727(stripCodes(text)) * scale);
        g.method_51448().method_22903();
        g.method_51448().method_22904(cx - w / 2.0, y, 0.0);
        g.method_51448().method_22905(scale, scale, 1f);
        g.method_51433(this.field_22793, text, 0, 0, col, true);
        g.method_51448().method_22909();
    }

    /**
     * Centers on the visible width with formatting codes removed.
     */
    private void drawCenteredPlain(class_332 g, String text, int cx, int y, int col) {
        g.method_51433(this.field_22793, text, cx - this.field_22793.method_1727(stripCodes(text)) / 2, y, col, false);
    }

    /**
     * Drops one character at a time until the text plus an ellipsis fits; at least one character
     * is kept even if it still overflows.
     */
    private String trim(String s, int maxPx) {
        if (this.field_22793.method_1727(s) <= maxPx) return s;
        while (s.length() > 1 && this.field_22793.method_1727(s + "\u2026") > maxPx) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "\u2026";
    }

    private static String stripCodes(String s) {
        // Removes each section sign together with the character after it.
        return s.replaceAll("\u00a7.", "");
    }

    private static String secs(long ms) {
        // Rounds up to whole seconds: 61,001ms becomes 62s, shown as "1:02"; 0 gives "0:00".
        long s = (ms + 999) / 1000;
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    private static String trimMult(double m) {
        // Whole numbers print without ".0"; others use the default double text.
        return m == Math.floor(m) ? String.valueOf((int) m) : String.valueOf(m);
    }

    /** Map an ARGB rarity color to a chat color code for inline text. */
    private static String colorTag(int argb) {
        // Checks run in order and the first match wins: r 255, g 208, b 64 meets the first rule. A
        // color matching none gets the last code.
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        if (r > 180 && g > 180 && b < 120) return "\u00a7e";
        if (b > 170 && r < 140) return "\u00a79";
        if (r > 150 && b > 150 && g < 140) return "\u00a7d";
        if (g > 160 && r < 150) return "\u00a7a";
        return "\u00a77";
    }
}
