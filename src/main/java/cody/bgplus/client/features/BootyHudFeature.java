/*
 * Draws a box of Booty counts on the HUD, only while the player is in the Myrk. The HUD callback
 * skips drawing while the layout editor is open, when there is no player or world, on a disallowed
 * server, when either the tracker or the widget toggle is off, or outside the Myrk. Both
 * renderWidget and getWidgetBounds rebuild the rows through lines, so the drawn box and the bounds
 * reported to the editor share the same rows and width.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.hud.HudEditorRegistry;
import cody.bgplus.client.stats.TrackedDimension;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Booty widget: the found/looted counts from {@link BootyStateManager} while in the Myrk. Under a
 * "Booty" title, the chest row ({@code showChestCounter}) reads "Chests: looted/found" and the
 * structure row ({@code showStructureCounter}) the number of chest clusters. Placed at
 * {@code bootyWidgetX/Y} at {@code bootyWidgetScale}.
 */
@Environment(EnvType.CLIENT)
public final class BootyHudFeature {

    private static final int BG = 0x80000000, TITLE = 0xFFFFD24A, TEXT = 0xFFE8EEF2;

    public void register() {
        BgplusHud.register((g, delta) -> {
            if (HudEditorRegistry.isEditorOpen()) return;
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || mc.field_1687 == null || !ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();
            if (!cfg.bootyTrackerEnabled || !cfg.bootyWidgetEnabled) return;
            // The dimension id string is mapped through TrackedDimension, so the Myrk check does
            // not depend on the raw id text.
            String dim = mc.field_1687.method_27983().method_29177().toString();
            if (TrackedDimension.from(dim) != TrackedDimension.MYRK) return;
            renderWidget(g, mc, cfg);
        });
    }

    static List<String> lines(ModConfig cfg) {
        BootyStateManager bsm = BootyStateManager.get();
        List<String> out = new ArrayList<>();
        out.add("Booty");
        // The counts are read fresh from the store on every call, so a newly found or looted chest
        // shows on the next frame.
        if (cfg.showChestCounter) out.add("Chests: " + bsm.lootedCount() + "/" + bsm.chestCount());
        if (cfg.showStructureCounter) out.add("Structures: " + bsm.clusterCount());
        return out;
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig cfg) {
        List<String> lines = lines(cfg);
        class_327 tr = mc.field_1772;
        int[] b = getWidgetBounds(mc, cfg);
        // A scale of zero or below reads as 1, the same rule getWidgetBounds uses, so the editor
        // box matches the drawn box.
        float scale = cfg.bootyWidgetScale > 0f ? cfg.bootyWidgetScale : 1f;
        int lh = tr.field_2000 + 2;
        int w = width(tr, lines);
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(b[0], b[1], 200f);
        pose.method_22905(scale, scale, 1f);
        // The background runs 2 pixels beyond the text on the top, left and right.
        g.method_25294(-2, -2, w + 2, lines.size() * lh, BG);
        for (int i = 0; i < lines.size(); i++)
            g.method_51433(tr, lines.get(i), 0, i * lh, i == 0 ? TITLE : TEXT, true);
        pose.method_22909();
    }

    private static int width(class_327 tr, List<String> lines) {
        // The width of a two-digit structures row is the minimum, so the box does not narrow while
        // the counts are small.
        int w = tr.method_1727("Structures: 00");
        for (String s : lines) w = Math.max(w, tr.method_1727(s));
        return w;
    }

    /** {x, y, w, h}; x and y are {@code bootyWidgetX/Y} times the screen size. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502();
        List<String> lines = lines(cfg);
        class_327 tr = mc.field_1772;
        float scale = cfg.bootyWidgetScale > 0f ? cfg.bootyWidgetScale : 1f;
        // The height counts each row plus its 2-pixel gap and removes the gap below the last row;
        // for example, with three rows and a font height of 9, the height is 3 * 11 - 2 = 31,
        // times the scale.
        return new int[]{ (int) (cfg.bootyWidgetX * sw), (int) (cfg.bootyWidgetY * sh),
                (int) (width(tr, lines) * scale), (int) ((lines.size() * (tr.field_2000 + 2) - 2) * scale) };
    }
}
