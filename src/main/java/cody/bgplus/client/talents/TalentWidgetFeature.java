package cody.bgplus.client.talents;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.hud.HudEditorRegistry;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Talents widget: the current spec from {@link TalentsFeature}, one "Stat +N" row per stat under a
 * "Talents" title. Until the talents window has been read it shows a hint to open it. Placed at
 * {@code talentWidgetX/Y} at {@code talentWidgetScale}.
 */
@Environment(EnvType.CLIENT)
public final class TalentWidgetFeature {

    private static final int BG = 0x80000000, TITLE = 0xFFFFD24A, NAME = 0xFFE8EEF2, VALUE = 0xFF5DCA8F, MUTED = 0xFF7D8A93;

    public void register() {
        BgplusHud.register((g, delta) -> {
            if (HudEditorRegistry.isEditorOpen()) return;
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || !ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();
            if (!cfg.talentProfilesEnabled || !cfg.talentWidgetEnabled) return;
            renderWidget(g, mc, cfg);
        });
    }

    /** Rows of {name, value}; an empty spec gives one hint row with no value. */
    static List<String[]> rows() {
        List<String[]> rows = new ArrayList<>();
        for (TalentModifier m : TalentsFeature.spec())
            rows.add(new String[]{ m.name(), TalentModifier.fmt(m.value(), m.relative()) });
        if (rows.isEmpty()) rows.add(new String[]{ "Open /talents to read", "" });
        return rows;
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig cfg) {
        List<String[]> rows = rows();
        class_327 tr = mc.field_1772;
        int[] b = getWidgetBounds(mc, cfg);
        float scale = scale(cfg);
        int lh = tr.field_2000 + 2;
        int w = width(tr, rows);
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(b[0], b[1], 200f);
        pose.method_22905(scale, scale, 1f);
        g.method_25294(-2, -2, w + 2, (rows.size() + 1) * lh, BG);
        g.method_51433(tr, "Talents", 0, 0, TITLE, true);
        int y = lh;
        for (String[] r : rows) {
            g.method_51433(tr, r[0], 0, y, r[1].isEmpty() ? MUTED : NAME, true);
            if (!r[1].isEmpty()) g.method_51433(tr, r[1], w - tr.method_1727(r[1]), y, VALUE, true);
            y += lh;
        }
        pose.method_22909();
    }

    private static int width(class_327 tr, List<String[]> rows) {
        int w = tr.method_1727("Talents");
        for (String[] r : rows) w = Math.max(w, tr.method_1727(r[0] + "  " + r[1]));
        return w;
    }

    /** {x, y, w, h}; x is {@code talentWidgetX} times the screen width. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502();
        List<String[]> rows = rows();
        class_327 tr = mc.field_1772;
        float scale = scale(cfg);
        return new int[]{ (int) (cfg.talentWidgetX * sw), (int) (cfg.talentWidgetY * sh),
                (int) (width(tr, rows) * scale), (int) (((rows.size() + 1) * (tr.field_2000 + 2) - 2) * scale) };
    }

    private static float scale(ModConfig cfg) { return cfg.talentWidgetScale > 0f ? cfg.talentWidgetScale : 1f; }
}
