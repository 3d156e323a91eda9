package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.hud.HudEditorRegistry;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Clock/weather widget: the in-game time of day as a 24-hour ({@code timeWidget24Hour}) or 12-hour
 * clock, followed by the weather when {@code timeWidgetShowWeather} is on. Placed at
 * {@code timeWidgetX/Y} at {@code timeWidgetScale}.
 */
@Environment(EnvType.CLIENT)
public final class TimeWeatherWidgetFeature {

    private static final int BG = 0x80000000, CLOCK = 0xFFFFE08A, WEATHER = 0xFFB0C8E0;

    public void register() {
        BgplusHud.register((g, delta) -> {
            if (HudEditorRegistry.isEditorOpen()) return;
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || mc.field_1687 == null || !ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();
            if (!cfg.timeWidgetEnabled) return;
            renderWidget(g, mc, cfg, false);
        });
    }

    /**
     * The clock for a time of day in ticks: tick 0 is 06:00 and each 1000 ticks is an hour, so
     * 18000 is midnight. 12-hour form reads "6:30 PM".
     */
    static String clock(long timeOfDay, boolean h24) {
        long t = Math.floorMod(timeOfDay, 24000L);
        int hour = (int) ((t / 1000 + 6) % 24);
        int minute = (int) (t % 1000 * 60 / 1000);
        if (h24) return String.format(Locale.ROOT, "%02d:%02d", hour, minute);
        int h12 = hour % 12 == 0 ? 12 : hour % 12;
        return String.format(Locale.ROOT, "%d:%02d %s", h12, minute, hour < 12 ? "AM" : "PM");
    }

    /** Thunder wins over rain; neither is clear. */
    static String weather(class_1937 world) {
        if (world.method_8546()) return "Thunder";
        if (world.method_8419()) return "Rain";
        return "Clear";
    }

    /** The widget's text; the preview (or no world) shows noon in clear weather. */
    static String text(class_310 mc, ModConfig cfg, boolean preview) {
        boolean live = !preview && mc.field_1687 != null;
        String s = clock(live ? mc.field_1687.method_8532() : 6000L, cfg.timeWidget24Hour);
        if (cfg.timeWidgetShowWeather) s += "  " + (live ? weather(mc.field_1687) : "Clear");
        return s;
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig cfg, boolean preview) {
        class_327 tr = mc.field_1772;
        String s = text(mc, cfg, preview);
        int[] b = getWidgetBounds(mc, cfg);
        float scale = scale(cfg);
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(b[0], b[1], 200f);
        pose.method_22905(scale, scale, 1f);
        g.method_25294(-2, -2, tr.method_1727(s) + 2, tr.field_2000 + 1, BG);
        int split = s.indexOf("  ");
        if (split < 0) {
            g.method_51433(tr, s, 0, 0, CLOCK, true);
        } else {
            String c = s.substring(0, split);
            g.method_51433(tr, c, 0, 0, CLOCK, true);
            g.method_51433(tr, s.substring(split + 2), tr.method_1727(c + "  "), 0, WEATHER, true);
        }
        pose.method_22909();
    }

    /** {x, y, w, h}; the width is taken from the widest text the current settings can show. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502();
        class_327 tr = mc.field_1772;
        String widest = (cfg.timeWidget24Hour ? "00:00" : "12:00 AM") + (cfg.timeWidgetShowWeather ? "  Thunder" : "");
        float scale = scale(cfg);
        return new int[]{ (int) (cfg.timeWidgetX * sw), (int) (cfg.timeWidgetY * sh),
                (int) (tr.method_1727(widest) * scale), (int) (tr.field_2000 * scale) };
    }

    /** The scale is unbounded in the settings screen; zero or below reads as 1. */
    private static float scale(ModConfig cfg) { return cfg.timeWidgetScale > 0f ? cfg.timeWidgetScale : 1f; }
}
