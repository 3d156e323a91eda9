package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.hud.HudEditorRegistry;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_7923;

/**
 * Item-count tracker: live counts of the watched items ({@code itemTrackerIds}, item ids) across the
 * player's inventory, one row each. The held item is added or removed with the track key or
 * {@code /bgplus track}. Rows at zero are hidden unless {@code itemTrackerShowZero}.
 */
@Environment(EnvType.CLIENT)
public final class ItemTrackerFeature {

    private static final int BG = 0x80000000, NAME = 0xFFE8EEF2, COUNT = 0xFFFFD24A, ZERO = 0xFF7D8A93;

    public void register() {
        BgplusHud.register((g, delta) -> {
            if (HudEditorRegistry.isEditorOpen()) return;
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || !ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();
            if (!cfg.itemTrackerEnabled || cfg.itemTrackerIds.isEmpty()) return;
            renderWidget(g, mc, cfg, false);
        });
    }

    /** Adds the held item to the watched list, or removes it if it is already there, and saves. */
    public static void toggleHeld(class_310 mc) {
        if (mc.field_1724 == null) return;
        class_1799 held = mc.field_1724.method_6047();
        if (held.method_7960()) {
            mc.field_1724.method_7353(class_2561.method_43470("§7[Blockgame+] Hold an item to track it."), false);
            return;
        }
        ModConfig cfg = ModConfig.get();
        String id = String.valueOf(class_7923.field_41178.method_10221(held.method_7909()));
        String name = nameOf(id);
        boolean removed = cfg.itemTrackerIds.remove(id);
        if (!removed) cfg.itemTrackerIds.add(id);
        AutoConfig.getConfigHolder(ModConfig.class).save();
        mc.field_1724.method_7353(class_2561.method_43470(removed
                ? "§e[Blockgame+] No longer tracking §f" + name + "§e."
                : "§a[Blockgame+] Tracking §f" + name + "§a."), false);
    }

    /** Empties the watched list and saves; returns how many items were tracked. */
    public static int clear() {
        ModConfig cfg = ModConfig.get();
        int n = cfg.itemTrackerIds.size();
        cfg.itemTrackerIds.clear();
        AutoConfig.getConfigHolder(ModConfig.class).save();
        return n;
    }

    /** Display names of the watched items, in the order they were added. */
    public static List<String> trackedNames() {
        List<String> out = new ArrayList<>();
        for (String id : ModConfig.get().itemTrackerIds) out.add(nameOf(id));
        return out;
    }

    /** The item's name for an id; an id that is not an item shows as written. */
    private static String nameOf(String id) {
        class_2960 key = class_2960.method_12829(id);
        if (key == null) return id;
        return class_7923.field_41178.method_17966(key)
                .map(item -> new class_1799(item).method_7964().getString()).orElse(id);
    }

    /** How many of the item with this id the player carries, over every inventory slot. */
    static int count(class_1661 inv, String id) {
        int n = 0;
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 s = inv.method_5438(i);
            if (s.method_7960()) continue;
            class_1792 item = s.method_7909();
            if (id.equals(String.valueOf(class_7923.field_41178.method_10221(item)))) n += s.method_7947();
        }
        return n;
    }

    /** Rows of {name, count}; the preview with nothing tracked shows a sample row. */
    private static List<String[]> rows(class_310 mc, ModConfig cfg, boolean preview) {
        List<String[]> rows = new ArrayList<>();
        for (String id : cfg.itemTrackerIds) {
            int n = mc.field_1724 == null ? 0 : count(mc.field_1724.method_31548(), id);
            if (n == 0 && !cfg.itemTrackerShowZero && !preview) continue;
            rows.add(new String[]{ nameOf(id), String.valueOf(n) });
        }
        if (rows.isEmpty() && preview) rows.add(new String[]{ "Diamond", "12" });
        return rows;
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig cfg, boolean preview) {
        List<String[]> rows = rows(mc, cfg, preview);
        if (rows.isEmpty()) return;
        class_327 tr = mc.field_1772;
        int[] b = getWidgetBounds(mc, cfg);
        float scale = scale(cfg);
        int lh = tr.field_2000 + 2;
        int w = width(tr, rows);
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(b[0], b[1], 200f);
        pose.method_22905(scale, scale, 1f);
        g.method_25294(-2, -2, w + 2, rows.size() * lh, BG);
        int y = 0;
        for (String[] r : rows) {
            g.method_51433(tr, r[0], 0, y, NAME, true);
            g.method_51433(tr, r[1], w - tr.method_1727(r[1]), y, "0".equals(r[1]) ? ZERO : COUNT, true);
            y += lh;
        }
        pose.method_22909();
    }

    private static int width(class_327 tr, List<String[]> rows) {
        int w = 0;
        for (String[] r : rows) w = Math.max(w, tr.method_1727(r[0] + "  " + r[1]));
        return w;
    }

    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502();
        List<String[]> rows = rows(mc, cfg, true);
        class_327 tr = mc.field_1772;
        float scale = scale(cfg);
        return new int[]{ (int) (cfg.itemTrackerX * sw), (int) (cfg.itemTrackerY * sh),
                (int) (width(tr, rows) * scale), (int) ((rows.size() * (tr.field_2000 + 2) - 2) * scale) };
    }

    private static float scale(ModConfig cfg) { return cfg.itemTrackerScale > 0f ? cfg.itemTrackerScale : 1f; }
}
