/*
 * Draws a Goblin Hoard HUD panel from IdleManager data: register adds a per-frame HUD callback
 * that checks the player, ServerGuard, the open screen and shouldShow before calling renderWidget.
 * renderWidget draws either a one-line compact strip or a multi-line panel sized by measure, with
 * action chips built by chips. getWidgetBounds reproduces the same sizing from fixed placeholder
 * values, so layout code can get the widget's rectangle without live data. Position and scale come
 * from ModConfig fractions of the scaled window.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.idle.IdleManager;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Compact, scale-aware Goblin Hoard widget. Renders plunder + rate, plus a
 * row of action chips for any time-gated action currently available
 * (Frenzy / Expedition ready / Ascend / Descend). Supports a configurable
 * scale and a compact mode where the entire widget collapses to a single
 * line showing plunder, optional rate and the first character of each chip.
 */
@Environment(EnvType.CLIENT)
public class GoblinWidgetFeature {

    /**
     * Colours are ARGB ints; the top byte is alpha.
     */
    private static final int TITLE        = 0xFFFFD24D;
    private static final int PLUNDER      = 0xFFFFE96A;
    private static final int RATE         = 0xFF8FCF8F;
    private static final int LAYER        = 0xFF8A8A98;
    /**
     * Alpha 0xE6 makes the panel background slightly translucent.
     */
    private static final int BG           = 0xE6101014;
    private static final int ACCENT       = 0xFFFFD24D;
    private static final int BORDER       = 0xFF2A2A32;

    /** A small chip drawn under the main stats — one per available action. */
    @Environment(EnvType.CLIENT)
    private record Chip(String label, int fg, int bg, int border) {}

    public void register() {
        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) return;
            if (!ServerGuard.isAllowed()) return;
            // The live widget is not drawn while the HUD layout screen is open.
            if (mc.field_1755 instanceof HudLayoutScreen) return;
            ModConfig config = ModConfig.get();
            if (!shouldShow(config)) return;
            renderWidget(g, mc, config, false);
        });
    }

    public static boolean shouldShow(ModConfig config) {
        // Both the idle feature flag and the widget flag must be on. With only-alerts mode, the
        // widget stays hidden until hasAlert finds at least one ready action.
        if (!config.goblinIdleEnabled || !config.goblinWidgetEnabled) return false;
        if (!IdleManager.get().isLoaded()) return false;
        if (config.goblinWidgetOnlyAlerts && !hasAlert(IdleManager.get())) return false;
        return true;
    }

    private static boolean hasAlert(IdleManager idle) {
        return idle.isFrenzyReady() || idle.isExpeditionReady()
            || idle.canAscend() || idle.canDescend();
    }

    /**
     * Chips are added in a fixed order: Frenzy, Expedition, then either Ascend or Descend. Preview
     * mode forces the first three, giving three chips with "Ascend +2".
     */
    private static List<Chip> chips(IdleManager idle, boolean preview) {
        List<Chip> out = new ArrayList<>();
        if (preview || idle.isFrenzyReady()) {
            out.add(new Chip("⚡ Frenzy ready", 0xFFFFD479, 0xFF3A2E12, 0xFFFFD24D));
        }
        if (preview || idle.isExpeditionReady()) {
            out.add(new Chip("Expedition done", 0xFFB6F0A0, 0xFF1F3320, 0xFF3E6E3E));
        }
        // Ascend and Descend are exclusive and Ascend wins. Because preview makes this branch
        // true, the Descend chip never appears in preview.
        if (preview || idle.canAscend()) {
            long gems = preview ? 2L : idle.pendingGems();
            out.add(new Chip("❖ Ascend +" + gems, 0xFF8FE9E9, 0xFF15303A, 0xFF2E5A6A));
        } else if (idle.canDescend()) {
            out.add(new Chip("⬇ Descend ready", 0xFFD7B3FF, 0xFF241A36, 0xFF6A4ACF));
        }
        return out;
    }

    /**
     * Render the widget at its saved position/scale. When {@code editorPreview}
     * is true placeholder values are shown and every chip is included.
     * No visibility filter is applied here.
     */
    public static void renderWidget(class_332 g, class_310 mc, ModConfig config, boolean editorPreview) {
        IdleManager idle = IdleManager.get();
        class_327 font = mc.field_1772;
        final int lh = 9;

        String plunder = editorPreview ? "4.21M" : idle.plunder().format();
        String rate    = "+" + (editorPreview ? "12.4K" : idle.rate().format()) + "/s";
        long layer     = editorPreview ? 3 : idle.currentLayer();
        boolean showRate   = config.goblinWidgetShowRate;
        boolean showAlerts = config.goblinWidgetShowAlerts;
        List<Chip> chips   = showAlerts ? chips(idle, editorPreview) : List.of();

        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        // Stored X/Y are fractions of the scaled window. For example, 0.5 on an 854-wide screen
        // gives baseX 427.
        int baseX = (int) (config.goblinWidgetX * screenW);
        int baseY = (int) (config.goblinWidgetY * screenH);
        float scale = config.goblinWidgetScale;

        class_4587 pose = g.method_51448();
        // Pushes a pose entry that both the compact and full paths must pop, or later HUD drawing
        // inherits this translate and scale.
        pose.method_22903();
        // Z 200 lifts the widget above other HUD elements drawn at lower depth.
        pose.method_46416(baseX, baseY, 200);
        pose.method_22905(scale, scale, 1f);

        if (config.goblinWidgetCompact) {
            // Single-line variant: "❖ 4.21M" plus the first character of each chip label.
            StringBuilder icons = new StringBuilder();
            // Each chip contributes a space plus the first char of its label. For example, the
            // three preview chips give " ⚡ E ❖".
            for (Chip c : chips) icons.append(' ').append(c.label().substring(0, 1));
            String line = "❖ §e" + plunder
                    + (showRate ? "  §a" + rate : "");
            // Width counts the visible text without § codes. When icons exist, it adds their width
            // plus 2 px of padding.
            int w = font.method_1727(stripCodes("❖ " + plunder + (showRate ? "  " + rate : "")))
                    + (icons.length() > 0 ? font.method_1727(icons.toString()) + 2 : 0);
            g.method_25294(-3, -2, w + 5, lh + 3, BG);
            g.method_25294(-3, -2, -1, lh + 3, ACCENT);
            g.method_51433(font, "§6" + line, 0, 0, 0xFFFFFFFF, true);
            if (icons.length() > 0) {
                // The icons are right-aligned so they end exactly at w.
                g.method_51433(font, "§e" + icons, w - font.method_1727(icons.toString()), 0, 0xFFFFFFFF, true);
            }
            // Pops here because the method returns before the pop at the end.
            pose.method_22909();
            return;
        }

        // Full multi-line variant.
        int[] wh = measure(font, plunder, rate, layer, showRate, chips);
        int panelW = wh[0], panelH = wh[1];

        // Content starts at 0,0, and the panel extends 3 px left and up. measure's +8 therefore
        // leaves 3 px on the left and 5 px on the right.
        g.method_25294(-3, -3, panelW - 3, panelH - 3, BG);
        drawBorder(g, -3, -3, panelW - 3, panelH - 3, BORDER);
        g.method_25294(-3, -3, -1, panelH - 3, ACCENT);

        int y = 0;
        g.method_51433(font, "§6Goblin Hoard", 0, y, TITLE, true);
        String lyr = "L" + layer;
        // The layer label is right-aligned 3 px inside the panel's right edge at panelW - 3.
        g.method_51433(font, "§7" + lyr, panelW - 6 - font.method_1727(lyr), y, LAYER, false);
        y += lh + 2;
        g.method_51433(font, "§e" + plunder, 0, y, PLUNDER, true); y += lh + 1;
        if (showRate) {
            g.method_51433(font, "§a" + rate, 0, y, RATE, true); y += lh + 1;
        }

        for (Chip c : chips) {
            int cw = font.method_1727(stripCodes(c.label())) + 8;
            // The chip box spans one pixel above the text line to the line height below it. The +8
            // width gives 4 px of padding on each side of the label.
            g.method_25294(0, y - 1, cw, y + lh, c.bg());
            drawBorder(g, 0, y - 1, cw, y + lh, c.border());
            g.method_51433(font, c.label(), 4, y, c.fg(), false);
            y += lh + 2;
        }

        pose.method_22909();
    }

    /** Estimate the unscaled width/height that {@link #renderWidget} would use. */
    private static int[] measure(class_327 font, String plunder, String rate, long layer,
                                  boolean showRate, List<Chip> chips) {
        final int lh = 9;
        // The header row needs the title and layer label side by side with an 8 px gap. The width
        // is the widest of that row, plunder, rate and each chip.
        int w = font.method_1727("Goblin Hoard") + 8 + font.method_1727("L" + layer);
        w = Math.max(w, font.method_1727(plunder));
        if (showRate) w = Math.max(w, font.method_1727(rate));
        for (Chip c : chips) w = Math.max(w, font.method_1727(stripCodes(c.label())) + 8);
        // With rate shown and two chips: 9+2 + 10 + 10 + 2·11 + 2 = 55, and the returned height is
        // 59.
        int h = lh + 2 + (lh + 1) + (showRate ? (lh + 1) : 0) + chips.size() * (lh + 2) + 2;
        return new int[]{w + 8, h + 4};
    }

    /** Screen-space bounds {x, y, width, height} of the widget, sized with preview values. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        class_327 font = mc.field_1772;
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        float scale = config.goblinWidgetScale;

        int w, h;
        // Compact size is an estimate. Icons are not measured, so a fixed 24 px is added instead,
        // and the height is one text line plus 4.
        if (config.goblinWidgetCompact) {
            String line = "❖ 4.21M" + (config.goblinWidgetShowRate ? "  +12.4K/s" : "");
            w = font.method_1727(line) + 24;
            h = 9 + 4;
        } else {
            List<Chip> chips = config.goblinWidgetShowAlerts
                ? chips(IdleManager.get(), true) : List.of();
            int[] wh = measure(font, "4.21M", "+12.4K/s", 3, config.goblinWidgetShowRate, chips);
            w = wh[0]; h = wh[1];
        }
        // x and y are the unscaled anchor, while width and height are multiplied by the widget
        // scale.
        return new int[]{
            (int) (config.goblinWidgetX * screenW),
            (int) (config.goblinWidgetY * screenH),
            (int) (w * scale),
            (int) (h * scale)
        };
    }

    /**
     * Draws four 1-px strips just inside the rectangle x0..x1, y0..y1, so the border never grows
     * the box.
     */
    private static void drawBorder(class_332 g, int x0, int y0, int x1, int y1, int c) {
        g.method_25294(x0, y0, x1, y0 + 1, c);
        g.method_25294(x0, y1 - 1, x1, y1, c);
        g.method_25294(x0, y0, x0 + 1, y1, c);
        g.method_25294(x1 - 1, y0, x1, y1, c);
    }

    /** Strip Minecraft §-codes so width measurement only counts visible text. */
    private static String stripCodes(String s) {
        // Removes each § and the character after it. For example, "§eabc" becomes "abc".
        return s.replaceAll("§.", "");
    }
}
