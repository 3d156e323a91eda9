package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.hud.HudEditorRegistry;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Air widget: while the player's breath is below full (under water), shows the seconds of air
 * left with a bar that empties as the breath runs out. Placed at {@code airWidgetX/Y} (fractions
 * of the scaled screen) at {@code airWidgetScale}; the layout editor moves and resizes it.
 */
@Environment(EnvType.CLIENT)
public final class AirWidgetFeature {

    private static final int BAR_W = 60, BAR_H = 3;
    private static final int BG = 0x80000000, TEXT = 0xFFE8F4FF, BAR = 0xFF55C8FF, BAR_LOW = 0xFFFF5555, BAR_BG = 0xFF203040;

    public void register() {
        BgplusHud.register((g, delta) -> {
            // The layout editor draws its own preview.
            if (HudEditorRegistry.isEditorOpen()) return;
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || !ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();
            if (!cfg.airWidgetEnabled) return;
            // Only while the breath meter is running down.
            if (mc.field_1724.method_5669() >= mc.field_1724.method_5748()) return;
            renderWidget(g, mc, cfg, false);
        });
    }

    /** "Air 7.5s": air ticks left over 20 ticks a second. Negative air (drowning) reads 0. */
    static String text(int airTicks) {
        return String.format(Locale.ROOT, "Air %.1fs", Math.max(0, airTicks) / 20.0);
    }

    /** Draws the widget; {@code preview} shows a half-full sample for the layout editor. */
    public static void renderWidget(class_332 g, class_310 mc, ModConfig cfg, boolean preview) {
        int air, max;
        if (preview || mc.field_1724 == null) { air = 150; max = 300; }
        else { air = mc.field_1724.method_5669(); max = Math.max(1, mc.field_1724.method_5748()); }
        class_327 tr = mc.field_1772;
        String t = text(air);
        int[] b = getWidgetBounds(mc, cfg);
        float scale = scale(cfg);
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(b[0], b[1], 200f);
        pose.method_22905(scale, scale, 1f);
        int w = width(tr);
        g.method_25294(-2, -2, w + 2, tr.field_2000 + BAR_H + 4, BG);
        g.method_51433(tr, t, 0, 0, TEXT, true);
        float frac = Math.max(0f, Math.min(1f, air / (float) max));
        int by = tr.field_2000 + 1;
        g.method_25294(0, by, BAR_W, by + BAR_H, BAR_BG);
        g.method_25294(0, by, Math.round(BAR_W * frac), by + BAR_H, frac < 0.25f ? BAR_LOW : BAR);
        pose.method_22909();
    }

    /** {x, y, w, h} in scaled screen pixels, sized from the preview so the editor's box is steady. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502();
        float scale = scale(cfg);
        class_327 tr = mc.field_1772;
        return new int[]{ (int) (cfg.airWidgetX * sw), (int) (cfg.airWidgetY * sh),
                (int) (width(tr) * scale), (int) ((tr.field_2000 + BAR_H + 1) * scale) };
    }

    private static int width(class_327 tr) { return Math.max(BAR_W, tr.method_1727(text(300))); }

    /** Hand-edited scales of zero or below would hide the widget; they read as 1. */
    private static float scale(ModConfig cfg) { return cfg.airWidgetScale > 0f ? cfg.airWidgetScale : 1f; }
}
