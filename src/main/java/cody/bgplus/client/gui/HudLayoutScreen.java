/*
 * Lets the player move and resize HUD overlays and container loot buttons with the mouse, writing
 * the results straight into the shared ModConfig instance and, for plug-in widgets, into each
 * registered EditableWidget. Three pages share one set of input handlers: every press, drag,
 * scroll and frame first branches on page, with page 0 handling built-in and registered HUD
 * widgets and pages 1 and 2 handling five loot-button slots over a mock chest. A press records the
 * grabbed target and the cursor offset, a drag turns the cursor into config coordinates, and a
 * left release clears the grab. The frame pass also records the widget under the cursor, which
 * method_25393 reads to open a guide section once the help key has been held long enough. Config
 * reaches disk only through the save in method_25419.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.BlockgamePlusClient;
import cody.bgplus.client.CoinTracker;
import cody.bgplus.client.CooldownTracker;
import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.ProfileTracker;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.ActionBarFeature;
import cody.bgplus.client.features.AirWidgetFeature;
import cody.bgplus.client.features.BootyHudFeature;
import cody.bgplus.client.features.BossTimerFeature;
import cody.bgplus.client.features.CoinHudFeature;
import cody.bgplus.client.features.CooldownFeature;
import cody.bgplus.client.features.GoblinWidgetFeature;
import cody.bgplus.client.features.ItemTrackerFeature;
import cody.bgplus.client.features.PartyFeature;
import cody.bgplus.client.features.PendingApprovalFeature;
import cody.bgplus.client.features.PickupWidgetFeature;
import cody.bgplus.client.features.ProfessionFeature;
import cody.bgplus.client.features.ProfileFeature;
import cody.bgplus.client.features.TimeWeatherWidgetFeature;
import cody.bgplus.client.features.VoiceHudFeature;
import cody.bgplus.client.help.HelpScreen;
import cody.bgplus.client.hud.EditableWidget;
import cody.bgplus.client.hud.HudEditorRegistry;
import cody.bgplus.client.loot.LootButtonLayout;
import cody.bgplus.client.map.MinimapFeature;
import cody.bgplus.client.talents.TalentWidgetFeature;

import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;

import org.lwjgl.glfw.GLFW;

/**
 * HUD layout editor. Page 0 renders the HUD widgets on a dimmed screen with colored borders;
 * drag to move, scroll to resize. Pages 1 and 2 lay out the container loot buttons for single
 * and large chests. Settings are saved on close.
 */
@Environment(EnvType.CLIENT)
public class HudLayoutScreen extends class_437 {

    /**
     * Outline colour for a widget that is neither hovered nor being dragged; every border call in
     * the file picks BORDER_ACTIVE instead when either of those holds.
     */
    private static final int BORDER_IDLE = 0xFF888800;
    private static final int BORDER_ACTIVE = 0xFFFFFF00;
    /**
     * Filled over the whole screen as the first step of each frame, so every preview and border
     * drawn afterwards sits on top of it.
     */
    private static final int DIM = 0xA0000000;

    /**
     * Screen that method_25419 switches back to after saving; it may be null, in which case that
     * switch passes null on.
     */
    private final class_437 parent;
    /** What's being dragged. EXTERNAL = a registered {@link EditableWidget}. */
    @Environment(EnvType.CLIENT)
    private enum DragTarget { NONE, COIN, BOOTY, PROFILE, COOLDOWN, XP_TRACKER, ACTION_BAR, ACTION_BAR_STAT, CHANNEL, PARTY, AIR, MINIMAP, TALENT, ITEM_TRACKER, PICKUP, PENDING, TIME, GOBLIN, VOICE, BOSS, EXTERNAL }

    /**
     * Set by a left press over a HUD widget, read by the drag handler to choose which config
     * fields to write, and reset to NONE on left release or page change. It is also compared in
     * the frame pass so the grabbed widget keeps its active border even when the cursor slips off
     * it.
     */
    private DragTarget dragging = DragTarget.NONE;
    /** The registered widget being dragged (only when dragging == EXTERNAL). */
    private EditableWidget dragTargetWidget = null;

    /**
     * Cursor distance from the grabbed item's top-left at press time. Subtracting it during the
     * drag keeps the grab point under the cursor instead of snapping the corner to it; HUD widgets
     * and container buttons both use these two fields, which is safe because only one page handles
     * input at a time.
     */
    private double dragOffsetX = 0;
    private double dragOffsetY = 0;
    /** Which SPLIT-mode stat segment is being dragged (only when dragging == ACTION_BAR_STAT). */
    private int dragStatIndex = -1;

    /** Widget under the cursor; holding the help key for CHARGE_MS opens its guide section. */
    private DragTarget hoveredTarget = DragTarget.NONE;
    /**
     * True from the first press of the help key until its release or until the guide opens. The
     * press handler only sets chargeStart when this is false, so key-repeat events do not restart
     * the timer.
     */
    private boolean charging = false;
    private long chargeStart = 0;
    /**
     * Hold time in milliseconds; both the progress bar fill and the tick check divide or compare
     * elapsed time against it.
     */
    private static final long CHARGE_MS = 1000L;
    private int page = 0;                 // 0 = HUD layout · 1 = container buttons · 2 = container buttons (large chest)
    /**
     * Modulus for cyclePage. Render and input treat every page of 1 or more as a container page
     * and choose large-chest data only for page 2, so a new page needs its own branches there as
     * well as a larger count here.
     */
    private static final int PAGES = 3;
    /** Which container button (idx) is being dragged / hovered on the container pages (-1 = none). */
    private int dragButton = -1;
    /**
     * Recomputed from the cursor at the start of each container-page frame; it drives the button
     * highlight and the scale readout line.
     */
    private int hoverButton = -1;

    /** Page 2 edits the large-chest variants; page 1 edits the default. */
    private boolean editingLarge() { return page == 2; }

    /**
     * Adding PAGES before the modulo keeps the result non-negative, since Java's % keeps the sign
     * of the left operand: from page 0 with delta -1 this gives (0 - 1 + 3) % 3 = 2, wrapping to
     * the large-chest page. The drag and hover state is cleared so a grab begun on one page cannot
     * keep writing into another page's data.
     */
    private void cyclePage(int delta) {
        page = (page + delta + PAGES) % PAGES;
        dragging = DragTarget.NONE;
        dragButton = -1;
        hoveredTarget = DragTarget.NONE;
    }

    /**
     * The parent is only stored here; widgets and buttons are created later in method_25426.
     */
    public HudLayoutScreen(class_437 parent) {
        super(class_2561.method_43470("Blockgame+ Layout Editor"));
        this.parent = parent;
    }

    /**
     * Runs when the screen is set up; it raises the registry's editor-open flag that method_25432
     * lowers again. The three bottom buttons sit 28 pixels above the bottom edge: Done spans
     * centre-50 to centre+50, and the arrows are 22 wide at centre-78 and centre+56, leaving a
     * 6-pixel gap on each side of Done.
     */
    @Override
    protected void method_25426() {
        HudEditorRegistry.setEditorOpen(true);
        // Done goes through method_25419, so clicking it saves the config and the registered
        // widgets before leaving.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), b -> method_25419())
                .method_46433(this.field_22789 / 2 - 50, this.field_22790 - 28).method_46437(100, 20).method_46431());
        // Page switchers
        this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> cyclePage(-1))
                .method_46433(this.field_22789 / 2 - 78, this.field_22790 - 28).method_46437(22, 20).method_46431());
        // The arrow buttons only change page; they do not save, so edits on every page wait until
        // the screen is closed.
        this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> cyclePage(1))
                .method_46433(this.field_22789 / 2 + 56, this.field_22790 - 28).method_46437(22, 20).method_46431());
    }

    /**
     * Draws one frame. Page 0 draws each enabled widget, then tests its padded box against the
     * cursor to set hoveredTarget and pick the border colour, and finally draws the header lines
     * and the help progress bar; the base call comes last so the bottom buttons appear above
     * everything.
     */
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Drawn before the page branch so both the HUD page and the container pages get the same
        // dark backdrop.
        g.method_25294(0, 0, this.field_22789, this.field_22790, DIM);

        // Container-buttons pages take over the whole screen (their own mock chest + overlays).
        if (page >= 1) {
            // Container pages return early, so hoveredTarget is not touched there; cyclePage
            // resets it to NONE, which keeps the help key from opening a HUD widget's section
            // while a container page is showing.
            renderContainerPage(g, mouseX, mouseY);
            // Still called on container pages so the Done and arrow buttons are drawn and stay
            // clickable.
            super.method_25394(g, mouseX, mouseY, partialTick);
            return;
        }

        ModConfig cfg = ModConfig.get();
        // Cleared every frame before the widgets are tested. Each later widget whose box contains
        // the cursor overwrites it, so where boxes overlap the last one drawn here decides which
        // guide section the help key opens.
        hoveredTarget = DragTarget.NONE;

        // Coin counter demo widget (+ the $ balance readout), laid out with the shared offset.
        int wx = getCoinWidgetX(cfg);
        // Coin position is the config fraction times the screen size, the same conversion
        // getCoinWidgetX and getCoinWidgetY use for hit-testing.
        int wy = getCoinWidgetY(cfg);
        float scale = cfg.widgetScale;
        // Uses the live balance so the preview's width matches what the real widget would measure;
        // the second line is fixed sample text.
        String balText = "Balance: " + CoinTracker.balance + "$";
        String diffText = "+47 coin";
        // Widths and heights are scaled by hand because drawHighlightedText applies the scale
        // through the pose, while these numbers feed unscaled screen-space border and hover boxes.
        int cbw = (int) (this.field_22793.method_1727(balText) * scale);
        int cbh = (int) (this.field_22793.field_2000 * scale);
        int cdiffW = (int) (this.field_22793.method_1727(diffText) * scale);
        int cdiffH = (int) (this.field_22793.field_2000 * scale);
        // The second line's place comes from CoinHudFeature.restOffset as an offset from the
        // balance line, so it can sit on any side; the box below therefore takes the min and max
        // of both rectangles rather than assuming one line is below the other.
        float[] rest = CoinHudFeature.restOffset(cfg, cbw, cbh, cdiffW, cdiffH);
        int diffX = wx + (int) rest[0];
        int diffY = wy + (int) rest[1];
        drawHighlightedText(g, diffText, diffX, diffY, scale, 0xFF55FF55);
        // The balance line is drawn last so it stays on top if the two lines overlap.
        drawHighlightedText(g, balText, wx, wy, scale, 0xFFFFFFFF);
        // Border around the combined balance/coin bounding box.
        int x1 = Math.min(wx, diffX) - 3;
        int y1 = Math.min(wy, diffY) - 3;
        int x2 = Math.max(wx + cbw, diffX + cdiffW) + 3;
        int y2 = Math.max(wy + cbh, diffY + cdiffH) + 3;
        // The hover test uses the same padded box as the border, so the highlight appears exactly
        // when the cursor is inside the drawn outline.
        boolean hovCoin = mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
        if (hovCoin) hoveredTarget = DragTarget.COIN;
        g.method_49601(x1, y1, x2 - x1, y2 - y1, dragging == DragTarget.COIN || hovCoin ? BORDER_ACTIVE : BORDER_IDLE);

        // Booty HUD
        if (cfg.bootyTrackerEnabled && cfg.bootyWidgetEnabled) {
            // Bounds are taken from the feature as {x, y, width, height}; every HUD widget below
            // follows this same four-slot layout.
            int[] bb = BootyHudFeature.getWidgetBounds(this.field_22787, cfg);
            int bx = bb[0], by = bb[1];
            float bscale = cfg.bootyWidgetScale;
            BootyHudFeature.renderWidget(g, this.field_22787, cfg);
            // Booty hover and border are padded by 3, while isOverBootyWidget, used for press and
            // scroll, pads by 4, so the outermost pixel ring reacts to clicks without
            // highlighting.
            boolean hovBooty = mouseX >= bx - 3 && mouseX <= bx + bb[2] + 3 && mouseY >= by - 3 && mouseY <= by + bb[3] + 3;
            if (hovBooty) hoveredTarget = DragTarget.BOOTY;
            g.method_49601(bx - 3, by - 3, bb[2] + 6, bb[3] + 6, dragging == DragTarget.BOOTY || hovBooty ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // Brew-buff HUD — live when data has been read; else a styled preview row.
        if (cfg.profileBuffEnabled && cfg.profileWidgetEnabled) {
            int[] pb = ProfileFeature.getWidgetBounds(this.field_22787, cfg);
            // Falls back to fixed preview text when nothing has been read yet, either no parsed
            // buffs or no positive read time, so the widget still has something to grab.
            if (ProfileTracker.parsedBuffs.isEmpty() || ProfileTracker.lastReadTime <= 0) {
                drawHighlightedText(g, "Brew Buff", pb[0], pb[1], cfg.profileWidgetScale, 0xFFFFD700);
                // The second preview row sits one scaled line height plus 2 below the first: at
                // scale 1.5 with a 9-pixel font that is (9 + 2) * 1.5 = 16.5, truncated to 16.
                drawHighlightedText(g, "  \uD83E\uDDEA Water Breathing I  59m",
                        pb[0], pb[1] + (int) ((this.field_22793.field_2000 + 2) * cfg.profileWidgetScale),
                        cfg.profileWidgetScale, 0xFFAAAAAA);
            } else {
                ProfileFeature.renderWidget(g, this.field_22787, cfg);
            }
            boolean hovProfile = mouseX >= pb[0] - 3 && mouseX <= pb[0] + pb[2] + 3 && mouseY >= pb[1] - 3 && mouseY <= pb[1] + pb[3] + 3;
            if (hovProfile) hoveredTarget = DragTarget.PROFILE;
            g.method_49601(pb[0] - 3, pb[1] - 3, pb[2] + 6, pb[3] + 6, dragging == DragTarget.PROFILE || hovProfile ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // Cooldown widget — when no cooldowns are active, show a preview row.
        if (cfg.cooldownWidgetEnabled) {
            // The bounds come from CooldownFeature whether the live or the preview row is drawn,
            // so the border may not match the preview text's own size.
            int[] cb = CooldownFeature.getWidgetBounds(this.field_22787, cfg);
            int cx = cb[0], cy = cb[1];
            // Live rows replace the preview only while CooldownTracker reports an active cooldown.
            if (CooldownTracker.hasActive()) {
                CooldownFeature.renderWidget(g, this.field_22787, cfg);
            } else {
                drawHighlightedText(g, "Sword  3.0s", cx, cy, cfg.cooldownWidgetScale, 0xFFFFD700);
            }
            boolean hovCooldown = mouseX >= cx - 3 && mouseX <= cx + cb[2] + 3 && mouseY >= cy - 3 && mouseY <= cy + cb[3] + 3;
            if (hovCooldown) hoveredTarget = DragTarget.COOLDOWN;
            g.method_49601(cx - 3, cy - 3, cb[2] + 6, cb[3] + 6, dragging == DragTarget.COOLDOWN || hovCooldown ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // XP progress tracker — live when professions are known; else a preview row.
        if (cfg.xpTrackerEnabled && cfg.xpTrackerWidgetEnabled) {
            int[] xb = ProfessionFeature.getWidgetBounds(this.field_22787, cfg);
            if (!ProfessionTracker.professions.isEmpty()) {
                ProfessionFeature.renderWidget(g, this.field_22787, cfg);
            } else {
                // A throwaway entry built just for this frame and passed to rowText so the preview
                // row uses the same text format as the live rows; nothing stores it.
                ProfessionTracker.Entry preview = new ProfessionTracker.Entry();
                preview.name = "Farming";
                preview.level = 6;
                preview.percent = 0.226f;
                // The preview is shifted 20 pixels right of the bounds' left edge while the border
                // still starts at the left edge.
                drawHighlightedText(g, ProfessionFeature.rowText(preview), xb[0] + 20, xb[1],
                        cfg.xpTrackerWidgetScale, 0xFFFFFFFF);
            }
            boolean hovXp = mouseX >= xb[0] - 3 && mouseX <= xb[0] + xb[2] + 3 && mouseY >= xb[1] - 3 && mouseY <= xb[1] + xb[3] + 3;
            if (hovXp) hoveredTarget = DragTarget.XP_TRACKER;
            g.method_49601(xb[0] - 3, xb[1] - 3, xb[2] + 6, xb[3] + 6, dragging == DragTarget.XP_TRACKER || hovXp ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // Action-bar widget. In SPLIT mode each stat segment gets its own border (its own position).
        if (cfg.actionBarEnabled) {
            ActionBarFeature.renderWidget(g, this.field_22787, cfg, true);
            // WHOLE mode gives the bar one box and one config position; every other mode is
            // handled as per-segment boxes in the else branch.
            if (cfg.actionBarMode == ModConfig.ActionBarMode.WHOLE) {
                int[] ab = ActionBarFeature.getWidgetBounds(this.field_22787, cfg);
                boolean hov = mouseX >= ab[0] - 3 && mouseX <= ab[0] + ab[2] + 3 && mouseY >= ab[1] - 3 && mouseY <= ab[1] + ab[3] + 3;
                if (hov) hoveredTarget = DragTarget.ACTION_BAR;
                g.method_49601(ab[0] - 3, ab[1] - 3, ab[2] + 6, ab[3] + 6, dragging == DragTarget.ACTION_BAR || hov ? BORDER_ACTIVE : BORDER_IDLE);
            } else {
                // Each segment has its own bounds from getStatBounds, keyed by its index in this
                // list, and the index is what dragStatIndex stores during a drag.
                List<String> segs = ActionBarFeature.segmentsOrPlaceholder(cfg);
                for (int i = 0; i < segs.size(); i++) {
                    int[] sb = ActionBarFeature.getStatBounds(this.field_22787, cfg, i, segs);
                    // Segment boxes are padded by 2 rather than 3 so neighbouring segments'
                    // outlines are less likely to overlap.
                    boolean hov = mouseX >= sb[0] - 2 && mouseX <= sb[0] + sb[2] + 2 && mouseY >= sb[1] - 2 && mouseY <= sb[1] + sb[3] + 2;
                    // Only the segment whose index matches dragStatIndex is shown as selected; all
                    // other segments in the same bar stay idle unless hovered.
                    boolean sel = dragging == DragTarget.ACTION_BAR_STAT && dragStatIndex == i;
                    if (hov) hoveredTarget = DragTarget.ACTION_BAR_STAT;
                    g.method_49601(sb[0] - 2, sb[1] - 2, sb[2] + 4, sb[3] + 4, sel || hov ? BORDER_ACTIVE : BORDER_IDLE);
                }
            }
        }

        // Chat channel widget
        if (cfg.chatChannelEnabled) {
            ActionBarFeature.renderChannel(g, this.field_22787, cfg, true);
            // Bounds for the chat channel widget come from ActionBarFeature too; press and scroll
            // reach the same bounds through isOverChannel.
            int[] cb = ActionBarFeature.getChannelBounds(this.field_22787, cfg);
            boolean hov = mouseX >= cb[0] - 3 && mouseX <= cb[0] + cb[2] + 3 && mouseY >= cb[1] - 3 && mouseY <= cb[1] + cb[3] + 3;
            if (hov) hoveredTarget = DragTarget.CHANNEL;
            g.method_49601(cb[0] - 3, cb[1] - 3, cb[2] + 6, cb[3] + 6, dragging == DragTarget.CHANNEL || hov ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // Air widget
        if (cfg.airWidgetEnabled) {
            int[] airb = AirWidgetFeature.getWidgetBounds(this.field_22787, cfg);
            AirWidgetFeature.renderWidget(g, this.field_22787, cfg, true);
            boolean hovAir = mouseX >= airb[0] - 3 && mouseX <= airb[0] + airb[2] + 3 && mouseY >= airb[1] - 3 && mouseY <= airb[1] + airb[3] + 3;
            if (hovAir) hoveredTarget = DragTarget.AIR;
            g.method_49601(airb[0] - 3, airb[1] - 3, airb[2] + 6, airb[3] + 6, dragging == DragTarget.AIR || hovAir ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // Voice-members widget
        if (cfg.voiceWidgetEnabled) {
            int[] vb = VoiceHudFeature.getWidgetBounds(this.field_22787, cfg);
            VoiceHudFeature.renderWidget(g, this.field_22787, cfg, true);
            boolean hovVoice = mouseX >= vb[0] - 3 && mouseX <= vb[0] + vb[2] + 3 && mouseY >= vb[1] - 3 && mouseY <= vb[1] + vb[3] + 3;
            if (hovVoice) hoveredTarget = DragTarget.VOICE;
            g.method_49601(vb[0] - 3, vb[1] - 3, vb[2] + 6, vb[3] + 6, dragging == DragTarget.VOICE || hovVoice ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // Clock/weather widget
        if (cfg.timeWidgetEnabled) {
            int[] twb = TimeWeatherWidgetFeature.getWidgetBounds(this.field_22787, cfg);
            TimeWeatherWidgetFeature.renderWidget(g, this.field_22787, cfg, true);
            boolean hovTw = mouseX >= twb[0] - 3 && mouseX <= twb[0] + twb[2] + 3 && mouseY >= twb[1] - 3 && mouseY <= twb[1] + twb[3] + 3;
            if (hovTw) hoveredTarget = DragTarget.TIME;
            g.method_49601(twb[0] - 3, twb[1] - 3, twb[2] + 6, twb[3] + 6, dragging == DragTarget.TIME || hovTw ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // Goblin widget
        if (cfg.goblinIdleEnabled && cfg.goblinWidgetEnabled) {
            int[] gb = GoblinWidgetFeature.getWidgetBounds(this.field_22787, cfg);
            GoblinWidgetFeature.renderWidget(g, this.field_22787, cfg, true);
            boolean hovGob = mouseX >= gb[0] - 3 && mouseX <= gb[0] + gb[2] + 3 && mouseY >= gb[1] - 3 && mouseY <= gb[1] + gb[3] + 3;
            if (hovGob) hoveredTarget = DragTarget.GOBLIN;
            g.method_49601(gb[0] - 3, gb[1] - 3, gb[2] + 6, gb[3] + 6, dragging == DragTarget.GOBLIN || hovGob ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // Item tracker widget
        if (cfg.itemTrackerEnabled) {
            int[] itb = ItemTrackerFeature.getWidgetBounds(this.field_22787, cfg);
            ItemTrackerFeature.renderWidget(g, this.field_22787, cfg, true);
            boolean hovItem = mouseX >= itb[0] - 3 && mouseX <= itb[0] + itb[2] + 3 && mouseY >= itb[1] - 3 && mouseY <= itb[1] + itb[3] + 3;
            if (hovItem) hoveredTarget = DragTarget.ITEM_TRACKER;
            g.method_49601(itb[0] - 3, itb[1] - 3, itb[2] + 6, itb[3] + 6, dragging == DragTarget.ITEM_TRACKER || hovItem ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // Pickup popup widget
        if (cfg.pickupWidgetEnabled) {
            int[] pkb = PickupWidgetFeature.getWidgetBounds(this.field_22787, cfg);
            PickupWidgetFeature.renderWidget(g, this.field_22787, cfg, true);
            boolean hovPk = mouseX >= pkb[0] - 3 && mouseX <= pkb[0] + pkb[2] + 3 && mouseY >= pkb[1] - 3 && mouseY <= pkb[1] + pkb[3] + 3;
            if (hovPk) hoveredTarget = DragTarget.PICKUP;
            g.method_49601(pkb[0] - 3, pkb[1] - 3, pkb[2] + 6, pkb[3] + 6, dragging == DragTarget.PICKUP || hovPk ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // Pending-approvals widget (admins only)
        if (cfg.pendingWidgetEnabled && "admin".equalsIgnoreCase(cfg.communityRole)) {
            int[] pab = PendingApprovalFeature.getWidgetBounds(this.field_22787, cfg);
            PendingApprovalFeature.render(g, this.field_22787, cfg, true);
            boolean hovPa = mouseX >= pab[0] - 3 && mouseX <= pab[0] + pab[2] + 3 && mouseY >= pab[1] - 3 && mouseY <= pab[1] + pab[3] + 3;
            if (hovPa) hoveredTarget = DragTarget.PENDING;
            g.method_49601(pab[0] - 3, pab[1] - 3, pab[2] + 6, pab[3] + 6, dragging == DragTarget.PENDING || hovPa ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // Party HUD
        if (cfg.partyHudEnabled) {
            int[] pyb = PartyFeature.getWidgetBounds(this.field_22787, cfg);
            PartyFeature.renderWidget(g, this.field_22787, cfg, true);
            boolean hovParty = mouseX >= pyb[0] - 3 && mouseX <= pyb[0] + pyb[2] + 3 && mouseY >= pyb[1] - 3 && mouseY <= pyb[1] + pyb[3] + 3;
            if (hovParty) hoveredTarget = DragTarget.PARTY;
            g.method_49601(pyb[0] - 3, pyb[1] - 3, pyb[2] + 6, pyb[3] + 6, dragging == DragTarget.PARTY || hovParty ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // Boss timer widget
        if (cfg.bossTimerEnabled) {
            int[] btb = BossTimerFeature.getWidgetBounds(this.field_22787, cfg);
            BossTimerFeature.renderWidget(g, this.field_22787, cfg, true);
            boolean hovBoss = mouseX >= btb[0] - 3 && mouseX <= btb[0] + btb[2] + 3 && mouseY >= btb[1] - 3 && mouseY <= btb[1] + btb[3] + 3;
            if (hovBoss) hoveredTarget = DragTarget.BOSS;
            g.method_49601(btb[0] - 3, btb[1] - 3, btb[2] + 6, btb[3] + 6, dragging == DragTarget.BOSS || hovBoss ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // Talent-profile widget
        if (cfg.talentProfilesEnabled && cfg.talentWidgetEnabled) {
            int[] tb = TalentWidgetFeature.getWidgetBounds(this.field_22787, cfg);
            TalentWidgetFeature.renderWidget(g, this.field_22787, cfg);
            boolean hov = mouseX >= tb[0] - 3 && mouseX <= tb[0] + tb[2] + 3 && mouseY >= tb[1] - 3 && mouseY <= tb[1] + tb[3] + 3;
            if (hov) hoveredTarget = DragTarget.TALENT;
            g.method_49601(tb[0] - 3, tb[1] - 3, tb[2] + 6, tb[3] + 6, dragging == DragTarget.TALENT || hov ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // Minimap widget (position is a 0..100 grid)
        if (cfg.minimapEnabled) {
            int[] mb = MinimapFeature.getWidgetBounds(this.field_22787, cfg);
            // Drawn through renderMinimap rather than a renderWidget call, but its border and
            // hover test follow the same padded-box pattern as the others.
            MinimapFeature.renderMinimap(g, this.field_22787, cfg);
            boolean hovMap = mouseX >= mb[0] - 3 && mouseX <= mb[0] + mb[2] + 3 && mouseY >= mb[1] - 3 && mouseY <= mb[1] + mb[3] + 3;
            if (hovMap) hoveredTarget = DragTarget.MINIMAP;
            g.method_49601(mb[0] - 3, mb[1] - 3, mb[2] + 6, mb[3] + 6, dragging == DragTarget.MINIMAP || hovMap ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // External registered EditableWidgets — rendered here and dragged via the generic EXTERNAL path.
        for (EditableWidget w : HudEditorRegistry.widgets()) {
            // Each widget runs in its own try, so one that throws from enabled, bounds or render
            // is skipped for this frame without stopping the rest or the frame.
            try {
                if (!w.enabled()) continue;
                int[] b = w.bounds(this.field_22787);
                // A missing or short bounds array is skipped instead of indexed, since slots 0 to
                // 3 are read below.
                if (b == null || b.length < 4) continue;
                w.render(g, this.field_22787, true);
                boolean hov = mouseX >= b[0] - 3 && mouseX <= b[0] + b[2] + 3 && mouseY >= b[1] - 3 && mouseY <= b[1] + b[3] + 3;
                if (hov) hoveredTarget = DragTarget.EXTERNAL;
                // && binds tighter than ||, so this is (dragging EXTERNAL and this is the grabbed
                // widget) or hovered; identity comparison ties the highlight to the exact
                // registered object.
                boolean active = dragging == DragTarget.EXTERNAL && dragTargetWidget == w || hov;
                int bc = active ? BORDER_ACTIVE : BORDER_IDLE;
                g.method_49601(b[0] - 3, b[1] - 3, b[2] + 6, b[3] + 6, bc);
            } catch (Throwable ignored) {}
        }

        // Header at y 8 and scale readout at y 20; the container page draws its own lines at the
        // same heights.
        g.method_27534(this.field_22793,
                class_2561.method_43470("§7Drag to move • Scroll over a widget to resize • §f[H]§7 guide"),
                this.field_22789 / 2, 8, 0xFFFFFF);
        // Coin scale is always listed; each other scale appears only under the same enable flags
        // that gate drawing that widget, and only five widgets are listed here at all.
        g.method_27534(this.field_22793,
                class_2561.method_43470("§7Coin scale: " + String.format("%.1f", cfg.widgetScale) + "x"
                        + (cfg.bootyTrackerEnabled ? "   §7Booty scale: " + String.format("%.1f", cfg.bootyWidgetScale) + "x" : "")
                        + (cfg.profileBuffEnabled && cfg.profileWidgetEnabled ? "   §7Buffs scale: " + String.format("%.1f", cfg.profileWidgetScale) + "x" : "")
                        + (cfg.cooldownWidgetEnabled ? "   §7CD scale: " + String.format("%.1f", cfg.cooldownWidgetScale) + "x" : "")
                        + (cfg.xpTrackerEnabled && cfg.xpTrackerWidgetEnabled ? "   §7XP scale: " + String.format("%.1f", cfg.xpTrackerWidgetScale) + "x" : "")),
                this.field_22789 / 2, 20, 0xFFFFFF);

        // Hold-[H] progress bar at the cursor.
        if (charging) {
            // Fraction of the hold completed, capped at 1: after 500 ms it is 0.5, so the 46-pixel
            // bar fills 23 pixels.
            float p = Math.min(1f, (System.currentTimeMillis() - chargeStart) / (float) CHARGE_MS);
            int bw = 46, bh = 5;
            // Centred on the cursor but clamped to [2, width - 48] so the bar stays fully on
            // screen near either edge.
            int bx = Math.max(2, Math.min(this.field_22789 - bw - 2, mouseX - bw / 2));
            // Placed 18 pixels above the cursor, never above y 12, leaving room for the label
            // drawn 11 pixels above the bar.
            int by = Math.max(12, mouseY - 18);
            class_4587 pose = g.method_51448();
            pose.method_22903();
            // Lifted to z 400, above the z 200 used by drawHighlightedText, so the bar is not
            // hidden by preview text.
            pose.method_46416(0f, 0f, 400f);
            g.method_25294(bx - 1, by - 1, bx + bw + 1, by + bh + 1, 0xFF000000);
            g.method_25294(bx, by, bx + bw, by + bh, 0xFF303030);
            // The fill width is truncated to whole pixels, so the bar grows in 1-pixel steps.
            g.method_25294(bx, by, bx + (int) (bw * p), by + bh, 0xFF55C8FF);
            g.method_51433(this.field_22793, "§fGuide", bx + bw / 2 - this.field_22793.method_1727("Guide") / 2, by - 11, 0xFFFFFFFF, true);
            // Pop matches the push above; skipping it would leave the lifted translation on every
            // later draw in this frame.
            pose.method_22909();
        }

        // Called after all HUD previews so the bottom buttons are drawn over them.
        super.method_25394(g, mouseX, mouseY, partialTick);
    }

    /**
     * Draws text with a translucent backdrop at the given screen position and scale. The pose is
     * translated first and scaled second, so (x, y) is the unscaled top-left and the text grows
     * right and down from it.
     */
    private void drawHighlightedText(class_332 g, String text, int x, int y, float scale, int color) {
        class_4587 pose = g.method_51448();
        pose.method_22903();
        // The z of 200 lifts the text above widgets rendered without an offset.
        pose.method_46416(x, y, 200f);
        pose.method_22905(scale, scale, 1f);
        // Width and height are measured unscaled because the pose scale already applies to
        // everything drawn inside this push/pop.
        int w = this.field_22793.method_1727(text);
        int h = this.field_22793.field_2000;
        // The backdrop is 2 pixels larger on every side in text units, so at scale 2 the visible
        // margin becomes 4 screen pixels.
        g.method_25294(-2, -2, w + 2, h + 2, 0x80000000);
        g.method_51433(this.field_22793, text, 0, 0, color, true);
        pose.method_22909();
    }

    /**
     * Handles a mouse press. Only the left button can start a drag; any other button, or a press
     * over nothing, falls through to the base handler so the bottom buttons still work.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // On the container pages only loot buttons can be grabbed; the HUD widget checks below are
        // never reached.
        if (page >= 1) {   // container-buttons page: grab the button under the cursor
            if (button == 0) {
                int idx = buttonAt(mouseX, mouseY);
                if (idx >= 0) {
                    int[] b = containerButtonBounds(idx);
                    dragButton = idx;
                    // Offsets are taken from the button's bounds, which the drag handler reverses
                    // by subtracting them and the chest anchor.
                    dragOffsetX = mouseX - b[0];
                    dragOffsetY = mouseY - b[1];
                    return true;
                }
            }
            return super.method_25402(mouseX, mouseY, button);
        }
        // The first widget whose box contains the cursor takes the drag, in this order: minimap,
        // booty, buff, cooldown, XP, action bar, channel, party, boss, air, time, voice, item
        // tracker, goblin, pickup, pending, talent, coin, then plug-in widgets. This differs from
        // the frame pass, where later-drawn widgets win hover.
        if (button == 0) {
            ModConfig cfg = ModConfig.get();
            if (cfg.minimapEnabled) {
                int[] mb = MinimapFeature.getWidgetBounds(this.field_22787, cfg);
                // The minimap press test uses its bare bounds without the 3-pixel pad used for its
                // border and scroll test.
                if (mouseX >= mb[0] && mouseX <= mb[0] + mb[2] && mouseY >= mb[1] && mouseY <= mb[1] + mb[3]) {
                    dragging = DragTarget.MINIMAP;
                    dragOffsetX = mouseX - mb[0];
                    dragOffsetY = mouseY - mb[1];
                    return true;
                }
            }
            if (cfg.bootyTrackerEnabled && cfg.bootyWidgetEnabled && isOverBootyWidget(mouseX, mouseY, cfg)) {
                dragging = DragTarget.BOOTY;
                // Offset is measured from the config fraction times the screen size, not from
                // getWidgetBounds, so the drag handler can undo it with the same
                // fraction-times-size conversion.
                dragOffsetX = mouseX - cfg.bootyWidgetX * this.field_22789;
                dragOffsetY = mouseY - cfg.bootyWidgetY * this.field_22790;
                return true;
            }
            if (cfg.profileBuffEnabled && cfg.profileWidgetEnabled && isOverProfileWidget(mouseX, mouseY, cfg)) {
                dragging = DragTarget.PROFILE;
                dragOffsetX = mouseX - cfg.profileWidgetX * this.field_22789;
                dragOffsetY = mouseY - cfg.profileWidgetY * this.field_22790;
                return true;
            }
            if (cfg.cooldownWidgetEnabled && isOverCooldownWidget(mouseX, mouseY, cfg)) {
                dragging = DragTarget.COOLDOWN;
                dragOffsetX = mouseX - cfg.cooldownWidgetX * this.field_22789;
                dragOffsetY = mouseY - cfg.cooldownWidgetY * this.field_22790;
                return true;
            }
            if (cfg.xpTrackerEnabled && cfg.xpTrackerWidgetEnabled && isOverXpTrackerWidget(mouseX, mouseY, cfg)) {
                dragging = DragTarget.XP_TRACKER;
                dragOffsetX = mouseX - cfg.xpTrackerWidgetX * this.field_22789;
                dragOffsetY = mouseY - cfg.xpTrackerWidgetY * this.field_22790;
                return true;
            }
            // Action-bar press boxes mirror the frame pass exactly: 3-pixel pad for WHOLE mode, 2
            // for each segment.
            if (cfg.actionBarEnabled) {
                if (cfg.actionBarMode == ModConfig.ActionBarMode.WHOLE) {
                    int[] ab = ActionBarFeature.getWidgetBounds(this.field_22787, cfg);
                    if (mouseX >= ab[0] - 3 && mouseX <= ab[0] + ab[2] + 3 && mouseY >= ab[1] - 3 && mouseY <= ab[1] + ab[3] + 3) {
                        dragging = DragTarget.ACTION_BAR;
                        dragOffsetX = mouseX - ab[0];
                        dragOffsetY = mouseY - ab[1];
                        return true;
                    }
                } else {
                    List<String> segs = ActionBarFeature.segmentsOrPlaceholder(cfg);
                    // Segments are tested in list order and the first match wins, so the lower
                    // index takes the drag when two segment boxes overlap.
                    for (int i = 0; i < segs.size(); i++) {
                        int[] sb = ActionBarFeature.getStatBounds(this.field_22787, cfg, i, segs);
                        if (mouseX >= sb[0] - 2 && mouseX <= sb[0] + sb[2] + 2 && mouseY >= sb[1] - 2 && mouseY <= sb[1] + sb[3] + 2) {
                            dragging = DragTarget.ACTION_BAR_STAT;
                            // Stored so the drag handler knows which segment's position setStatPos
                            // should update.
                            dragStatIndex = i;
                            dragOffsetX = mouseX - sb[0];
                            dragOffsetY = mouseY - sb[1];
                            return true;
                        }
                    }
                }
            }
            if (cfg.chatChannelEnabled && isOverChannel(mouseX, mouseY, cfg)) {
                // For this widget and the ones after it the offset comes from the feature's
                // bounds, so the drag handler's fraction describes the bounds' top-left corner.
                int[] cb = ActionBarFeature.getChannelBounds(this.field_22787, cfg);
                dragging = DragTarget.CHANNEL;
                dragOffsetX = mouseX - cb[0];
                dragOffsetY = mouseY - cb[1];
                return true;
            }
            if (cfg.partyHudEnabled && isOverPartyWidget(mouseX, mouseY, cfg)) {
                int[] pyb = PartyFeature.getWidgetBounds(this.field_22787, cfg);
                dragging = DragTarget.PARTY;
                dragOffsetX = mouseX - pyb[0];
                dragOffsetY = mouseY - pyb[1];
                return true;
            }
            if (cfg.bossTimerEnabled && isOverBossTimerWidget(mouseX, mouseY, cfg)) {
                int[] btb = BossTimerFeature.getWidgetBounds(this.field_22787, cfg);
                dragging = DragTarget.BOSS;
                dragOffsetX = mouseX - btb[0];
                dragOffsetY = mouseY - btb[1];
                return true;
            }
            if (cfg.airWidgetEnabled && isOverAirWidget(mouseX, mouseY, cfg)) {
                int[] airb = AirWidgetFeature.getWidgetBounds(this.field_22787, cfg);
                dragging = DragTarget.AIR;
                dragOffsetX = mouseX - airb[0];
                dragOffsetY = mouseY - airb[1];
                return true;
            }
            if (cfg.timeWidgetEnabled && isOverTimeWidget(mouseX, mouseY, cfg)) {
                int[] twb = TimeWeatherWidgetFeature.getWidgetBounds(this.field_22787, cfg);
                dragging = DragTarget.TIME;
                dragOffsetX = mouseX - twb[0];
                dragOffsetY = mouseY - twb[1];
                return true;
            }
            if (cfg.voiceWidgetEnabled && isOverVoiceWidget(mouseX, mouseY, cfg)) {
                int[] vb = VoiceHudFeature.getWidgetBounds(this.field_22787, cfg);
                dragging = DragTarget.VOICE;
                dragOffsetX = mouseX - vb[0];
                dragOffsetY = mouseY - vb[1];
                return true;
            }
            if (cfg.itemTrackerEnabled && isOverItemTrackerWidget(mouseX, mouseY, cfg)) {
                int[] itb = ItemTrackerFeature.getWidgetBounds(this.field_22787, cfg);
                dragging = DragTarget.ITEM_TRACKER;
                dragOffsetX = mouseX - itb[0];
                dragOffsetY = mouseY - itb[1];
                return true;
            }
            if (cfg.goblinIdleEnabled && cfg.goblinWidgetEnabled && isOverGoblinWidget(mouseX, mouseY, cfg)) {
                int[] gb = GoblinWidgetFeature.getWidgetBounds(this.field_22787, cfg);
                dragging = DragTarget.GOBLIN;
                dragOffsetX = mouseX - gb[0];
                dragOffsetY = mouseY - gb[1];
                return true;
            }
            if (cfg.pickupWidgetEnabled && isOverPickupWidget(mouseX, mouseY, cfg)) {
                int[] pkb = PickupWidgetFeature.getWidgetBounds(this.field_22787, cfg);
                dragging = DragTarget.PICKUP;
                dragOffsetX = mouseX - pkb[0];
                dragOffsetY = mouseY - pkb[1];
                return true;
            }
            if (cfg.pendingWidgetEnabled && "admin".equalsIgnoreCase(cfg.communityRole) && isOverPendingWidget(mouseX, mouseY, cfg)) {
                int[] pab = PendingApprovalFeature.getWidgetBounds(this.field_22787, cfg);
                dragging = DragTarget.PENDING;
                dragOffsetX = mouseX - pab[0];
                dragOffsetY = mouseY - pab[1];
                return true;
            }
            if (cfg.talentProfilesEnabled && cfg.talentWidgetEnabled && isOverTalentWidget(mouseX, mouseY, cfg)) {
                dragging = DragTarget.TALENT;
                // Like booty, buffs, cooldown and XP, the talent offset is measured from the
                // stored fraction times the screen size rather than from the bounds.
                dragOffsetX = mouseX - cfg.talentWidgetX * this.field_22789;
                dragOffsetY = mouseY - cfg.talentWidgetY * this.field_22790;
                return true;
            }
            if (isOverCoinWidget(mouseX, mouseY, cfg)) {
                dragging = DragTarget.COIN;
                // The coin offset uses the balance line's anchor, so grabbing the offset second
                // line still moves the pair together.
                dragOffsetX = mouseX - getCoinWidgetX(cfg);
                dragOffsetY = mouseY - getCoinWidgetY(cfg);
                return true;
            }
            // External registered EditableWidgets.
            for (EditableWidget w : HudEditorRegistry.widgets()) {
                // Same guards as the frame pass: a throwing widget or bad bounds is skipped and
                // the loop goes on to the next one.
                try {
                    if (!w.enabled()) continue;
                    int[] b = w.bounds(this.field_22787);
                    if (b == null || b.length < 4) continue;
                    // No padding here, unlike the 3-pixel pad in the frame pass and in the scroll
                    // handler.
                    if (mouseX >= b[0] && mouseX <= b[0] + b[2] && mouseY >= b[1] && mouseY <= b[1] + b[3]) {
                        dragging = DragTarget.EXTERNAL;
                        dragTargetWidget = w;
                        dragOffsetX = mouseX - b[0];
                        dragOffsetY = mouseY - b[1];
                        return true;
                    }
                } catch (Throwable ignored) {}
            }
        }
        // Reached for non-left buttons and for left presses over no widget, so the base handler
        // can route the click to the bottom buttons.
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Handles a drag. For the grabbed target it converts the cursor minus the grab offset into
     * that target's stored coordinates, and it claims the event whenever a drag is active.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dX, double dY) {
        // On container pages a drag only moves something when a button was grabbed by the press
        // handler; otherwise the base handler gets it.
        if (page >= 1) {
            if (button == 0 && dragButton >= 0) {
                ModConfig cfg = ModConfig.get();
                boolean large = editingLarge();
                // Positions are stored relative to the mock chest's top-left: with the anchor at
                // (102, 51), a cursor at (150, 80) and a grab offset of (8, 4), the button is
                // stored at (150 - 8 - 102, 80 - 4 - 51) = (40, 25).
                int[] a = chestAnchor(large);
                // Writes into the config arrays in place; the large-chest and default arrays are
                // separate, so each page edits only its own layout.
                float[] xs = large ? cfg.lootBtnXLarge : cfg.lootBtnX;
                float[] ys = large ? cfg.lootBtnYLarge : cfg.lootBtnY;
                xs[dragButton] = (float) (mouseX - dragOffsetX) - a[0];
                ys[dragButton] = (float) (mouseY - dragOffsetY) - a[1];
                return true;
            }
            return super.method_25403(mouseX, mouseY, button, dX, dY);
        }
        // Any non-NONE target is handled by the chain below; the event is claimed even when no
        // branch matches.
        if (button == 0 && dragging != DragTarget.NONE) {
            ModConfig cfg = ModConfig.get();
            if (dragging == DragTarget.COIN) {
                // Positions are stored as screen fractions: on a 400-pixel-wide screen, a cursor
                // at x 210 with a grab offset of 10 gives (210 - 10) / 400 = 0.5.
                float nx = (float) ((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float) ((mouseY - dragOffsetY) / this.field_22790);
                // X is clamped to [0, 0.98] and Y to [0, 0.95], so a widget cannot be pushed off
                // the left or top edge and its anchor stays at least 2% and 5% in from the right
                // and bottom. Every fraction-based branch below uses the same limits.
                cfg.balanceWidgetX = Math.max(0f, Math.min(0.98f, nx));
                cfg.balanceWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.BOOTY) {
                float nx = (float) ((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float) ((mouseY - dragOffsetY) / this.field_22790);
                cfg.bootyWidgetX = Math.max(0f, Math.min(0.98f, nx));
                cfg.bootyWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.PROFILE) {
                float nx = (float) ((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float) ((mouseY - dragOffsetY) / this.field_22790);
                cfg.profileWidgetX = Math.max(0f, Math.min(0.98f, nx));
                cfg.profileWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.COOLDOWN) {
                float nx = (float) ((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float) ((mouseY - dragOffsetY) / this.field_22790);
                cfg.cooldownWidgetX = Math.max(0f, Math.min(0.98f, nx));
                cfg.cooldownWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.ACTION_BAR) {
                float nx = (float) ((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float) ((mouseY - dragOffsetY) / this.field_22790);
                cfg.actionBarWidgetX = Math.max(0f, Math.min(0.98f, nx));
                cfg.actionBarWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.ACTION_BAR_STAT) {
                // Split segments use the same clamped fractions, but the write goes through
                // setStatPos keyed by dragStatIndex instead of a single config field.
                float nx = (float) ((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float) ((mouseY - dragOffsetY) / this.field_22790);
                ActionBarFeature.setStatPos(cfg, dragStatIndex,
                        Math.max(0f, Math.min(0.98f, nx)), Math.max(0f, Math.min(0.95f, ny)));
            } else if (dragging == DragTarget.CHANNEL) {
                float nx = (float) ((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float) ((mouseY - dragOffsetY) / this.field_22790);
                cfg.chatChannelX = Math.max(0f, Math.min(0.98f, nx));
                cfg.chatChannelY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.XP_TRACKER) {
                float nx = (float) ((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float) ((mouseY - dragOffsetY) / this.field_22790);
                cfg.xpTrackerWidgetX = Math.max(0f, Math.min(0.98f, nx));
                cfg.xpTrackerWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.PARTY) {
                float nx = (float) ((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float) ((mouseY - dragOffsetY) / this.field_22790);
                cfg.partyWidgetX = Math.max(0f, Math.min(0.98f, nx));
                cfg.partyWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.BOSS) {
                float nx = (float) ((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float) ((mouseY - dragOffsetY) / this.field_22790);
                cfg.bossTimerX = Math.max(0f, Math.min(0.98f, nx));
                cfg.bossTimerY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.AIR) {
                float nx = (float) ((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float) ((mouseY - dragOffsetY) / this.field_22790);
                cfg.airWidgetX = Math.max(0f, Math.min(0.98f, nx));
                cfg.airWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.TIME) {
                float nx = (float) ((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float) ((mouseY - dragOffsetY) / this.field_22790);
                cfg.timeWidgetX = Math.max(0f, Math.min(0.98f, nx));
                cfg.timeWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.VOICE) {
                float nx = (float) ((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float) ((mouseY - dragOffsetY) / this.field_22790);
                cfg.voiceWidgetX = Math.max(0f, Math.min(0.98f, nx));
                cfg.voiceWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.ITEM_TRACKER) {
                float nx = (float) ((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float) ((mouseY - dragOffsetY) / this.field_22790);
                cfg.itemTrackerX = Math.max(0f, Math.min(0.98f, nx));
                cfg.itemTrackerY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.PICKUP) {
                float nx = (float) ((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float) ((mouseY - dragOffsetY) / this.field_22790);
                cfg.pickupWidgetX = Math.max(0f, Math.min(0.98f, nx));
                cfg.pickupWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.GOBLIN) {
                float nx = (float) ((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float) ((mouseY - dragOffsetY) / this.field_22790);
                cfg.goblinWidgetX = Math.max(0f, Math.min(0.98f, nx));
                cfg.goblinWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.PENDING) {
                float nx = (float) ((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float) ((mouseY - dragOffsetY) / this.field_22790);
                cfg.pendingWidgetX = Math.max(0f, Math.min(0.98f, nx));
                cfg.pendingWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.TALENT) {
                float nx = (float) ((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float) ((mouseY - dragOffsetY) / this.field_22790);
                cfg.talentWidgetX = Math.max(0f, Math.min(0.98f, nx));
                cfg.talentWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.MINIMAP) {
                // Position is 0..100 across the span the minimap can travel (screen size minus its size).
                int size = Math.max(60, Math.min(260, cfg.minimapSize));
                // The minimap position is a 0 to 100 percentage of the distance it can travel. The
                // size is clamped to 60 to 260 first, and the max with 1 guards against division
                // by zero when the map is as large as the screen.
                int denomX = Math.max(1, this.field_22789 - size);
                int denomY = Math.max(1, this.field_22790 - size);
                // With width 480 and size 120 the travel span is 360, so a top-left at x 180 gives
                // round(180 / 360 * 100) = 50. Math.round returns a long here, so the clamped
                // value is cast back to int.
                cfg.minimapPosX = (int) Math.max(0, Math.min(100, Math.round((mouseX - dragOffsetX) / denomX * 100.0)));
                cfg.minimapPosY = (int) Math.max(0, Math.min(100, Math.round((mouseY - dragOffsetY) / denomY * 100.0)));
            } else if (dragging == DragTarget.EXTERNAL && dragTargetWidget != null) {
                // Plug-in widgets get the same clamped fractions as the built-ins; how they store
                // them is up to each widget's setPositionFraction.
                float nx = (float) Math.max(0, Math.min(0.98f, (mouseX - dragOffsetX) / this.field_22789));
                float ny = (float) Math.max(0, Math.min(0.95f, (mouseY - dragOffsetY) / this.field_22790));
                // A throwing widget is ignored for this event only; the drag stays active and is
                // retried on the next movement.
                try { dragTargetWidget.setPositionFraction(nx, ny); } catch (Throwable ignored) {}
            }
            // Returned even when dragTargetWidget is null, so an active drag never falls through
            // to the base handler.
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dX, dY);
    }

    /**
     * Handles a mouse release. A left release clears every kind of grab on both page types at
     * once, so no drag can outlive the button press.
     */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0) {
            dragging = DragTarget.NONE;
            dragStatIndex = -1;
            dragButton = -1;
            dragTargetWidget = null;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Handles the scroll wheel. Only vertical scroll resizes; a scroll over nothing, or with only
     * horizontal movement, goes to the base handler.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (page >= 1) {   // container-buttons page: wheel over a button resizes it
            // A zero vertical amount is left to the base handler so horizontal-only scrolling does
            // not count as a resize.
            if (scrollY != 0) {
                int idx = buttonAt(mouseX, mouseY);
                if (idx >= 0) {
                    ModConfig cfg = ModConfig.get();
                    // One step is 0.1 in either direction, whatever the scroll amount, so a large
                    // wheel delta still changes the scale by one notch.
                    float step = scrollY > 0 ? 0.1f : -0.1f;
                    float[] sc = editingLarge() ? cfg.lootBtnScaleLarge : cfg.lootBtnScale;
                    // Writes into the page's scale array in place; the large-chest page has its
                    // own array, so each layout is resized separately.
                    sc[idx] = clampBtnScale(sc[idx] + step);
                    return true;
                }
            }
            return super.method_25401(mouseX, mouseY, scrollX, scrollY);
        }
        if (scrollY != 0) {
            ModConfig cfg = ModConfig.get();
            // The step is computed once; the minimap ignores it and uses a 10-pixel step instead.
            float step = scrollY > 0 ? 0.1f : -0.1f;
            if (cfg.minimapEnabled) {
                int[] mb = MinimapFeature.getWidgetBounds(this.field_22787, cfg);
                if (mouseX >= mb[0] - 3 && mouseX <= mb[0] + mb[2] + 3 && mouseY >= mb[1] - 3 && mouseY <= mb[1] + mb[3] + 3) {
                    // Size changes by 10 per notch and is clamped to 60 to 260, the same range the
                    // drag handler clamps it to before computing its travel span.
                    cfg.minimapSize = Math.max(60, Math.min(260, cfg.minimapSize + (scrollY > 0 ? 10 : -10)));
                    return true;
                }
            }
            // From here on the first widget under the cursor is resized, in nearly the same
            // priority order as the press handler; this chain tests the action bar and channel
            // before party, boss and air, and pickup before goblin.
            if (cfg.bootyTrackerEnabled && cfg.bootyWidgetEnabled && isOverBootyWidget(mouseX, mouseY, cfg)) {
                cfg.bootyWidgetScale = clampScale(cfg.bootyWidgetScale + step);
                return true;
            }
            if (cfg.profileBuffEnabled && cfg.profileWidgetEnabled && isOverProfileWidget(mouseX, mouseY, cfg)) {
                cfg.profileWidgetScale = clampScale(cfg.profileWidgetScale + step);
                return true;
            }
            if (cfg.cooldownWidgetEnabled && isOverCooldownWidget(mouseX, mouseY, cfg)) {
                cfg.cooldownWidgetScale = clampScale(cfg.cooldownWidgetScale + step);
                return true;
            }
            if (cfg.xpTrackerEnabled && cfg.xpTrackerWidgetEnabled && isOverXpTrackerWidget(mouseX, mouseY, cfg)) {
                cfg.xpTrackerWidgetScale = clampScale(cfg.xpTrackerWidgetScale + step);
                return true;
            }
            if (cfg.actionBarEnabled) {
                // In split mode each segment has its own scale, read and written by index; the
                // index comes from the same 2-pixel-padded boxes the frame pass outlines.
                if (cfg.actionBarMode == ModConfig.ActionBarMode.SPLIT) {
                    int idx = actionBarStatIndexAt(mouseX, mouseY, cfg);
                    if (idx >= 0) {
                        // The current scale is read back first so the step is applied to that
                        // segment's own value, not a shared one.
                        ActionBarFeature.setStatScale(cfg, idx, clampScale(ActionBarFeature.statScale(cfg, idx) + step));
                        return true;
                    }
                } else if (isOverActionBar(mouseX, mouseY, cfg)) {
                    cfg.actionBarScale = clampScale(cfg.actionBarScale + step);
                    return true;
                }
            }
            if (cfg.chatChannelEnabled && isOverChannel(mouseX, mouseY, cfg)) {
                cfg.chatChannelScale = clampScale(cfg.chatChannelScale + step);
                return true;
            }
            if (cfg.partyHudEnabled && isOverPartyWidget(mouseX, mouseY, cfg)) {
                cfg.partyWidgetScale = clampScale(cfg.partyWidgetScale + step);
                return true;
            }
            if (cfg.bossTimerEnabled && isOverBossTimerWidget(mouseX, mouseY, cfg)) {
                cfg.bossTimerScale = clampScale(cfg.bossTimerScale + step);
                return true;
            }
            if (cfg.airWidgetEnabled && isOverAirWidget(mouseX, mouseY, cfg)) {
                cfg.airWidgetScale = clampScale(cfg.airWidgetScale + step);
                return true;
            }
            if (cfg.voiceWidgetEnabled && isOverVoiceWidget(mouseX, mouseY, cfg)) {
                cfg.voiceWidgetScale = clampScale(cfg.voiceWidgetScale + step);
                return true;
            }
            if (cfg.itemTrackerEnabled && isOverItemTrackerWidget(mouseX, mouseY, cfg)) {
                cfg.itemTrackerScale = clampScale(cfg.itemTrackerScale + step);
                return true;
            }
            if (cfg.pickupWidgetEnabled && isOverPickupWidget(mouseX, mouseY, cfg)) {
                cfg.pickupWidgetScale = clampScale(cfg.pickupWidgetScale + step);
                return true;
            }
            if (cfg.goblinIdleEnabled && cfg.goblinWidgetEnabled && isOverGoblinWidget(mouseX, mouseY, cfg)) {
                cfg.goblinWidgetScale = clampScale(cfg.goblinWidgetScale + step);
                return true;
            }
            if (cfg.pendingWidgetEnabled && "admin".equalsIgnoreCase(cfg.communityRole) && isOverPendingWidget(mouseX, mouseY, cfg)) {
                cfg.pendingWidgetScale = clampScale(cfg.pendingWidgetScale + step);
                return true;
            }
            if (cfg.talentProfilesEnabled && cfg.talentWidgetEnabled && isOverTalentWidget(mouseX, mouseY, cfg)) {
                cfg.talentWidgetScale = clampScale(cfg.talentWidgetScale + step);
                return true;
            }
            // The coin widget is resized last among the built-ins, so any overlapping built-in
            // widget above it in this chain takes the scroll.
            if (isOverCoinWidget(mouseX, mouseY, cfg)) {
                cfg.widgetScale = clampScale(cfg.widgetScale + step);
                return true;
            }
            // External registered EditableWidgets.
            for (EditableWidget w : HudEditorRegistry.widgets()) {
                // A throwing widget is skipped so the remaining ones can still be tested; unlike
                // the press handler, this test pads the box by 3.
                try {
                    if (!w.enabled()) continue;
                    int[] b = w.bounds(this.field_22787);
                    if (b == null || b.length < 4) continue;
                    if (mouseX >= b[0] - 3 && mouseX <= b[0] + b[2] + 3 && mouseY >= b[1] - 3 && mouseY <= b[1] + b[3] + 3) {
                        // The new scale goes through the same clamp as the built-in widgets before
                        // setScale receives it.
                        w.setScale(clampScale(w.scale() + step));
                        return true;
                    }
                } catch (Throwable ignored) {}
            }
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Rounds to two decimals, then clamps to 0.5 to 3.0. The rounding removes float drift from
     * repeated 0.1 steps, such as 1.2000000476 becoming 1.2, and 3.05 clamps to 3.0.
     */
    private static float clampScale(float s) {
        return Math.max(0.5f, Math.min(3.0f, Math.round(s * 100f) / 100f));
    }

    /** The coin widget's drawn position, from its fractional config position. */
    private int getCoinWidgetX(ModConfig cfg) {
        // A fraction of 0.25 on a 480-pixel-wide screen puts the widget at x 120; the int cast
        // truncates, so 0.2511 also gives 120.
        return (int) (cfg.balanceWidgetX * this.field_22789);
    }

    private int getCoinWidgetY(ModConfig cfg) {
        return (int) (cfg.balanceWidgetY * this.field_22790);
    }

    /**
     * Pads the talent bounds by 3 pixels, the same as its border in the frame pass; most other
     * isOver helpers pad by 4.
     */
    private boolean isOverTalentWidget(double mx, double my, ModConfig cfg) {
        int[] b = TalentWidgetFeature.getWidgetBounds(this.field_22787, cfg);
        return mx >= b[0] - 3 && mx <= b[0] + b[2] + 3 && my >= b[1] - 3 && my <= b[1] + b[3] + 3;
    }

    /** Hit-test the coin widget by its composite bounding box (balance + offset +coin line). */
    private boolean isOverCoinWidget(double mx, double my, ModConfig cfg) {
        // Rebuilds the same two-line measurement as the frame pass, including the live balance
        // text, so the clickable box follows the drawn one as the balance's digit count changes.
        float scale = cfg.widgetScale;
        String bal = "Balance: " + CoinTracker.balance + "$";
        String diff = "+47 coin";
        int bbw = (int) (this.field_22793.method_1727(bal) * scale);
        int bbh = (int) (this.field_22793.field_2000 * scale);
        int cdw = (int) (this.field_22793.method_1727(diff) * scale);
        int cdh = (int) (this.field_22793.field_2000 * scale);
        float[] rest = CoinHudFeature.restOffset(cfg, bbw, bbh, cdw, cdh);
        int wx = getCoinWidgetX(cfg), wy = getCoinWidgetY(cfg);
        // Unlike the frame pass this pads by 4, so the click box is one pixel wider on each side
        // than the drawn border.
        int x1 = Math.min(wx, wx + (int) rest[0]) - 4;
        int y1 = Math.min(wy, wy + (int) rest[1]) - 4;
        int x2 = Math.max(wx + bbw, wx + (int) rest[0] + cdw) + 4;
        int y2 = Math.max(wy + bbh, wy + (int) rest[1] + cdh) + 4;
        return mx >= x1 && mx <= x2 && my >= y1 && my <= y2;
    }

    /**
     * Hit box is the booty bounds plus 4 pixels on every side; it is used for both press and
     * scroll.
     */
    private boolean isOverBootyWidget(double mx, double my, ModConfig cfg) {
        int[] bb = BootyHudFeature.getWidgetBounds(this.field_22787, cfg);
        return mx >= bb[0] - 4 && mx <= bb[0] + bb[2] + 4 && my >= bb[1] - 4 && my <= bb[1] + bb[3] + 4;
    }

    private boolean isOverProfileWidget(double mx, double my, ModConfig cfg) {
        int[] pb = ProfileFeature.getWidgetBounds(this.field_22787, cfg);
        return mx >= pb[0] - 4 && mx <= pb[0] + pb[2] + 4 && my >= pb[1] - 4 && my <= pb[1] + pb[3] + 4;
    }

    private boolean isOverCooldownWidget(double mx, double my, ModConfig cfg) {
        int[] cb = CooldownFeature.getWidgetBounds(this.field_22787, cfg);
        return mx >= cb[0] - 4 && mx <= cb[0] + cb[2] + 4 && my >= cb[1] - 4 && my <= cb[1] + cb[3] + 4;
    }

    private boolean isOverXpTrackerWidget(double mx, double my, ModConfig cfg) {
        int[] xb = ProfessionFeature.getWidgetBounds(this.field_22787, cfg);
        return mx >= xb[0] - 4 && mx <= xb[0] + xb[2] + 4 && my >= xb[1] - 4 && my <= xb[1] + xb[3] + 4;
    }

    /**
     * Returns false outright when the action bar is off, so scroll never resizes a hidden bar.
     */
    private boolean isOverActionBar(double mx, double my, ModConfig cfg) {
        if (!cfg.actionBarEnabled) return false;
        if (cfg.actionBarMode == ModConfig.ActionBarMode.WHOLE) {
            int[] ab = ActionBarFeature.getWidgetBounds(this.field_22787, cfg);
            return mx >= ab[0] - 4 && mx <= ab[0] + ab[2] + 4 && my >= ab[1] - 4 && my <= ab[1] + ab[3] + 4;
        }
        // In split mode any segment counts as over the bar; the scroll handler takes the split
        // path before calling this, so there this method only answers for WHOLE mode.
        List<String> segs = ActionBarFeature.segmentsOrPlaceholder(cfg);
        for (int i = 0; i < segs.size(); i++) {
            int[] sb = ActionBarFeature.getStatBounds(this.field_22787, cfg, i, segs);
            if (mx >= sb[0] - 2 && mx <= sb[0] + sb[2] + 2 && my >= sb[1] - 2 && my <= sb[1] + sb[3] + 2) return true;
        }
        return false;
    }

    private boolean isOverPartyWidget(double mx, double my, ModConfig cfg) {
        int[] pyb = PartyFeature.getWidgetBounds(this.field_22787, cfg);
        return mx >= pyb[0] - 4 && mx <= pyb[0] + pyb[2] + 4 && my >= pyb[1] - 4 && my <= pyb[1] + pyb[3] + 4;
    }

    private boolean isOverBossTimerWidget(double mx, double my, ModConfig cfg) {
        int[] b = BossTimerFeature.getWidgetBounds(this.field_22787, cfg);
        return mx >= b[0] - 4 && mx <= b[0] + b[2] + 4 && my >= b[1] - 4 && my <= b[1] + b[3] + 4;
    }

    private boolean isOverItemTrackerWidget(double mx, double my, ModConfig cfg) {
        int[] itb = ItemTrackerFeature.getWidgetBounds(this.field_22787, cfg);
        return mx >= itb[0] - 4 && mx <= itb[0] + itb[2] + 4 && my >= itb[1] - 4 && my <= itb[1] + itb[3] + 4;
    }

    private boolean isOverPickupWidget(double mx, double my, ModConfig cfg) {
        int[] pkb = PickupWidgetFeature.getWidgetBounds(this.field_22787, cfg);
        return mx >= pkb[0] - 4 && mx <= pkb[0] + pkb[2] + 4 && my >= pkb[1] - 4 && my <= pkb[1] + pkb[3] + 4;
    }

    private boolean isOverGoblinWidget(double mx, double my, ModConfig cfg) {
        int[] gb = GoblinWidgetFeature.getWidgetBounds(this.field_22787, cfg);
        return mx >= gb[0] - 4 && mx <= gb[0] + gb[2] + 4 && my >= gb[1] - 4 && my <= gb[1] + gb[3] + 4;
    }

    private boolean isOverPendingWidget(double mx, double my, ModConfig cfg) {
        int[] pab = PendingApprovalFeature.getWidgetBounds(this.field_22787, cfg);
        return mx >= pab[0] - 4 && mx <= pab[0] + pab[2] + 4 && my >= pab[1] - 4 && my <= pab[1] + pab[3] + 4;
    }

    private boolean isOverAirWidget(double mx, double my, ModConfig cfg) {
        int[] airb = AirWidgetFeature.getWidgetBounds(this.field_22787, cfg);
        return mx >= airb[0] - 4 && mx <= airb[0] + airb[2] + 4 && my >= airb[1] - 4 && my <= airb[1] + airb[3] + 4;
    }

    private boolean isOverTimeWidget(double mx, double my, ModConfig cfg) {
        int[] twb = TimeWeatherWidgetFeature.getWidgetBounds(this.field_22787, cfg);
        return mx >= twb[0] - 4 && mx <= twb[0] + twb[2] + 4 && my >= twb[1] - 4 && my <= twb[1] + twb[3] + 4;
    }

    private boolean isOverVoiceWidget(double mx, double my, ModConfig cfg) {
        int[] vb = VoiceHudFeature.getWidgetBounds(this.field_22787, cfg);
        return mx >= vb[0] - 4 && mx <= vb[0] + vb[2] + 4 && my >= vb[1] - 4 && my <= vb[1] + vb[3] + 4;
    }

    private boolean isOverChannel(double mx, double my, ModConfig cfg) {
        int[] cb = ActionBarFeature.getChannelBounds(this.field_22787, cfg);
        return mx >= cb[0] - 4 && mx <= cb[0] + cb[2] + 4 && my >= cb[1] - 4 && my <= cb[1] + cb[3] + 4;
    }

    /** Which SPLIT-mode stat segment the cursor is over, or -1. */
    private int actionBarStatIndexAt(double mx, double my, ModConfig cfg) {
        // Returns the first segment whose 2-pixel-padded box contains the cursor, the same order
        // and padding the press handler uses, so scroll and drag choose the same segment.
        List<String> segs = ActionBarFeature.segmentsOrPlaceholder(cfg);
        for (int i = 0; i < segs.size(); i++) {
            int[] sb = ActionBarFeature.getStatBounds(this.field_22787, cfg, i, segs);
            if (mx >= sb[0] - 2 && mx <= sb[0] + sb[2] + 2 && my >= sb[1] - 2 && my <= sb[1] + sb[3] + 2) return i;
        }
        return -1;
    }

    // ──────────────────────────── Container-buttons pages (pages 1 and 2) ────────────────────────────
    // A mock chest with the loot buttons drawn on it using the shared LootButtonLayout.

    private static float clampBtnScale(float s) {
        // The button scale uses a lower ceiling than clampScale, 2.5 instead of 3.0, with the same
        // two-decimal rounding: 2.6 becomes 2.5 and 0.44 becomes 0.5.
        return Math.max(0.5f, Math.min(2.5f, Math.round(s * 100f) / 100f));
    }

    /** Top-left of the mock chest: vertically centred, shifted left of the horizontal centre. */
    private int[] chestAnchor(boolean large) {
        // A single chest is 176 by 3 * 18 + 114 = 168 pixels and a large one 176 by 222. On a 480
        // by 270 screen the single chest's top-left is (240 - 88 - 50, 135 - 84) = (102, 51).
        int w = 176, h = (large ? 6 : 3) * 18 + 114;
        return new int[]{ this.field_22789 / 2 - w / 2 - 50, this.field_22790 / 2 - h / 2 };
    }

    /**
     * Bounds for one button on the current page, computed from the same anchor the drag handler
     * subtracts, so stored positions and hit boxes stay in one frame of reference.
     */
    private int[] containerButtonBounds(int idx) {
        boolean large = editingLarge();
        int[] a = chestAnchor(large);
        return LootButtonLayout.bounds(idx, a[0], a[1], ModConfig.get(), this.field_22793, large);
    }

    private int buttonAt(double mx, double my) {
        ModConfig cfg = ModConfig.get();
        // Button indices are 0 to 4; disabled ones are skipped, and the first hit wins, so the
        // lower index is chosen where two buttons overlap.
        for (int idx = 0; idx < 5; idx++) {
            if (!LootButtonLayout.enabled(cfg, idx)) continue;
            int[] b = containerButtonBounds(idx);
            // No padding here, so a button is grabbed only inside its own drawn bounds, not on the
            // 2-pixel outline drawn around it.
            if (mx >= b[0] && mx <= b[0] + b[2] && my >= b[1] && my <= b[1] + b[3]) return idx;
        }
        return -1;
    }

    /**
     * Draws a container page: the mock chest, then each enabled loot button at its configured
     * place and scale, then the header and, while hovering, that button's scale.
     */
    private void renderContainerPage(class_332 g, int mouseX, int mouseY) {
        ModConfig cfg = ModConfig.get();
        boolean large = editingLarge();
        int[] a = chestAnchor(large);

        // The chest is drawn before the buttons so the previews appear over the slot grid.
        drawMockChest(g, a[0], a[1], large);

        // Computed before drawing so this frame's highlight and readout reflect where the cursor
        // is now.
        hoverButton = buttonAt(mouseX, mouseY);
        for (int idx = 0; idx < 5; idx++) {
            if (!LootButtonLayout.enabled(cfg, idx)) continue;
            // Draws from the same bounds buttonAt hit-tests, so the highlight and the grab area
            // always coincide.
            int[] b = LootButtonLayout.bounds(idx, a[0], a[1], cfg, this.field_22793, large);
            boolean sel = dragButton == idx || hoverButton == idx;
            drawButtonPreview(g, b, LootButtonLayout.label(idx, cfg), LootButtonLayout.scale(cfg, idx, large), sel);
        }

        // These lines sit at the same heights as the HUD page's header so switching pages does not
        // shift the text.
        g.method_27534(this.field_22793,
                class_2561.method_43470((large ? "§eLarge chest buttons" : "§eSingle chest buttons")
                        + "  §7Drag to move • Scroll over one to resize"),
                this.field_22789 / 2, 8, 0xFFFFFF);
        g.method_27534(this.field_22793,
                class_2561.method_43470("§8Single chests + barrels use one layout; large/double chests use the other"),
                this.field_22789 / 2, 20, 0xFFFFFF);
        // The scale line appears only while a button is hovered, and shows the value for the
        // layout this page edits.
        if (hoverButton >= 0) {
            g.method_27534(this.field_22793,
                    class_2561.method_43470("§7" + LootButtonLayout.label(hoverButton, cfg) + " scale: "
                            + String.format("%.1f", LootButtonLayout.scale(cfg, hoverButton, large)) + "x"),
                    this.field_22789 / 2, 32, 0xFFFFFF);
        }
    }

    /** A generic slot-grid chest backdrop (shared by both container pages). */
    private void drawMockChest(class_332 g, int cx, int cy, boolean large) {
        // Row count must match chestAnchor's formula; the two compute the height independently,
        // and a mismatch would centre the chest on the wrong height.
        int rows = large ? 6 : 3;
        int w = 176, h = rows * 18 + 114;
        // The outer frame extends 2 pixels beyond the panel on every side.
        g.method_25294(cx - 2, cy - 2, cx + w + 2, cy + h + 2, 0xFF2A2A30);   // outer frame
        g.method_25294(cx, cy, cx + w, cy + h, 0xFFC6C6C6);                   // chest panel
        g.method_51433(this.field_22793, large ? "§8Large Chest" : "§8Chest", cx + 8, cy + 6, 0xFF404040, false);
        // The chest grid starts 7 pixels in and 17 down; slots are 18 pixels apart with no gap.
        drawSlotGrid(g, cx + 7, cy + 17, 9, rows);
        // The inventory grid starts 13 pixels below the chest grid: for a single chest that is cy
        // + 17 + 54 + 13 = cy + 84.
        int invY = cy + 17 + rows * 18 + 13;
        drawSlotGrid(g, cx + 7, invY, 9, 3);
        // The single row sits 54 + 4 pixels below the inventory top, that is three 18-pixel rows
        // plus a 4-pixel gap, ending at cy + 160 inside the 168-pixel panel.
        drawSlotGrid(g, cx + 7, invY + 54 + 4, 9, 1);
    }

    /**
     * Each slot is an 18-pixel square filled once as a frame colour and then inset by 1 pixel with
     * a second fill, leaving a 1-pixel border.
     */
    private void drawSlotGrid(class_332 g, int x, int y, int cols, int rows) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int sx = x + c * 18, sy = y + r * 18;
                g.method_25294(sx, sy, sx + 18, sy + 18, 0xFF8B8B8B);
                g.method_25294(sx + 1, sy + 1, sx + 17, sy + 17, 0xFF373737);
            }
        }
    }

    /** One button preview: a dark button with a thin border, its label scaled from the centre, and
     *  an outer outline. {x,y,w,h} are the scaled bounds from {@link LootButtonLayout}. */
    private void drawButtonPreview(class_332 g, int[] b, String text, float scale, boolean sel) {
        // b is {x, y, width, height}; converting to corner coordinates once keeps the fills below
        // simple.
        int x0 = b[0], y0 = b[1], x1 = x0 + b[2], y1 = y0 + b[3];
        g.method_25294(x0, y0, x1, y1, sel ? 0xFF2A2A32 : 0xFF1E1E24);        // base
        int border = 0xFF404040;
        // Four 1-pixel strips along the inner edges form the button's border, drawn over the base
        // fill.
        g.method_25294(x0, y0, x1, y0 + 1, border);
        g.method_25294(x0, y1 - 1, x1, y1, border);
        g.method_25294(x0, y0, x0 + 1, y1, border);
        g.method_25294(x1 - 1, y0, x1, y1, border);
        // Label scaled from the button centre.
        class_4587 pose = g.method_51448();
        pose.method_22903();
        // Translating to the centre before scaling makes the label grow outward from the middle,
        // so resizing does not drift it toward a corner.
        pose.method_46416(x0 + b[2] / 2f, y0 + b[3] / 2f, 0f);
        pose.method_22905(scale, scale, 1f);
        int tw = this.field_22793.method_1727(text);
        int th = this.field_22793.field_2000;
        // Drawn at minus half the unscaled size so it is centred on the translated origin at any
        // scale.
        g.method_51433(this.field_22793, text, -tw / 2, -th / 2, 0xFFE8E8E8, false);
        pose.method_22909();
        // The outer outline sits 2 pixels outside the bounds, which buttonAt does not include in
        // its hit box.
        g.method_49601(x0 - 2, y0 - 2, b[2] + 4, b[3] + 4, sel ? BORDER_ACTIVE : BORDER_IDLE);
    }

    /**
     * Matches the literal H key or, when it is set, the help key binding; the null check lets the
     * screen work before the binding exists.
     */
    private boolean isHelpKey(int keyCode, int scanCode) {
        return keyCode == GLFW.GLFW_KEY_H
                || (BlockgamePlusClient.openHelpKey != null
                && BlockgamePlusClient.openHelpKey.method_1417(keyCode, scanCode));
    }

    /**
     * Handles a key press. The help key only starts the charge; opening the guide is left to
     * method_25393 once the hold time has passed.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (isHelpKey(keyCode, scanCode)) {
            // Key-repeat presses arrive while charging is already true and leave chargeStart
            // untouched, so holding the key does not reset the timer.
            if (!charging) { charging = true; chargeStart = System.currentTimeMillis(); }
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Handles a key release. Letting go of the help key before the hold time cancels the charge
     * and hides the progress bar.
     */
    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        if (isHelpKey(keyCode, scanCode)) { charging = false; return true; }
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    /**
     * Opens the guide once the help key has been held for CHARGE_MS. It reads hoveredTarget as set
     * by the last page-0 frame, so the section follows whatever widget was under the cursor when
     * the timer ran out.
     */
    @Override
    public void method_25393() {
        if (charging && System.currentTimeMillis() - chargeStart >= CHARGE_MS) {
            // Cleared before switching screens so the charge does not fire again if this screen is
            // shown once more.
            charging = false;
            // Only some targets map to a section id; all others, including plug-in widgets and
            // timer, time, voice and talent widgets, give null and HelpScreen receives no section
            // id.
            String id = switch (hoveredTarget) {
                case COIN -> "coin-counter";
                case BOOTY -> "booty";
                case PROFILE -> "profile-buffs";
                case COOLDOWN -> "cooldown";
                case XP_TRACKER -> "xp-tracker";
                case ACTION_BAR, ACTION_BAR_STAT -> "action-bar";
                case CHANNEL -> "chat-channel";
                case PARTY -> "party-hud";
                case AIR -> "air";
                case MINIMAP -> "minimap";
                default -> null;   // no specific section
            };
            // This screen is passed as HelpScreen's first argument, and the help key is not
            // released here, so charging was already reset above to avoid reopening the guide.
            this.field_22787.method_1507(new HelpScreen(this, id));
        }
    }

    /**
     * Closes the editor: saves the config, then each registered widget, then returns to the
     * parent.
     */
    @Override
    public void method_25419() {   // persist movement/resize to disk (drag sets in-memory fields)
        // Saves the whole ModConfig, because drags and scrolls only changed fields in memory.
        AutoConfig.getConfigHolder(ModConfig.class).save();
        for (EditableWidget w : HudEditorRegistry.widgets()) {
            // Each widget saves in its own try so one failure does not stop the others or block
            // leaving the screen.
            try { w.save(); } catch (Throwable ignored) {}
        }
        // Guarded because the screen can be asked to close before it has been given a client.
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }

    @Override
    public void method_25432() {
        // Lowers the flag raised in method_25426 before the base cleanup runs.
        HudEditorRegistry.setEditorOpen(false);
        super.method_25432();
    }

    @Override public boolean method_25421() { return false; }
}
