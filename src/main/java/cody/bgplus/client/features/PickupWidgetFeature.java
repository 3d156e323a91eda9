package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.hud.HudEditorRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Pickup widget: "+N Name" for each item that arrives in the inventory, shown for
 * {@code pickupWidgetDurationMs}. Arrivals are found by comparing the inventory's counts per item
 * name from tick to tick; changes made while a screen is open (moving items out of a chest) are
 * not pickups and only move the baseline. A second pickup of a shown item adds to its row and
 * restarts its time. Newest rows go at the bottom, or at the top with {@code pickupWidgetReverse}.
 */
@Environment(EnvType.CLIENT)
public final class PickupWidgetFeature {

    private static final int BG = 0x80000000, PLUS = 0xFF55FF55;

    /** One shown pickup. */
    @Environment(EnvType.CLIENT)
    static final class Notice {
        final String name;
        int amount;
        long atMs;
        Notice(String name, int amount, long atMs) { this.name = name; this.amount = amount; this.atMs = atMs; }
    }

    /** Shown pickups, oldest first. */
    static final List<Notice> notices = new ArrayList<>();
    /** Counts per item name at the last tick; null until the first tick in a world. */
    private static Map<String, Integer> lastCounts;

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(PickupWidgetFeature::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> { lastCounts = null; notices.clear(); });
        BgplusHud.register((g, delta) -> {
            if (HudEditorRegistry.isEditorOpen()) return;
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || !ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();
            if (!cfg.pickupWidgetEnabled) return;
            renderWidget(g, mc, cfg, false);
        });
    }

    static void tick(class_310 mc) {
        if (mc.field_1724 == null) { lastCounts = null; return; }
        ModConfig cfg = ModConfig.get();
        long now = System.currentTimeMillis();
        notices.removeIf(n -> now - n.atMs >= cfg.pickupWidgetDurationMs);
        Map<String, Integer> counts = counts(mc.field_1724.method_31548());
        Map<String, Integer> before = lastCounts;
        lastCounts = counts;
        if (before == null || mc.field_1755 != null || !cfg.pickupWidgetEnabled || !ServerGuard.isAllowed()) return;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            int gained = e.getValue() - before.getOrDefault(e.getKey(), 0);
            if (gained > 0) onPickup(e.getKey(), gained, now);
        }
    }

    private static void onPickup(String name, int amount, long now) {
        for (Notice n : notices) {
            if (n.name.equals(name)) {
                n.amount += amount;
                n.atMs = now;
                notices.remove(n);
                notices.add(n);
                return;
            }
        }
        notices.add(new Notice(name, amount, now));
    }

    private static Map<String, Integer> counts(class_1661 inv) {
        Map<String, Integer> out = new HashMap<>();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 s = inv.method_5438(i);
            if (s.method_7960()) continue;
            out.merge(s.method_7964().getString(), s.method_7947(), Integer::sum);
        }
        return out;
    }

    /** Row texts in drawing order. */
    private static List<String> lines(ModConfig cfg, boolean preview) {
        Map<String, Integer> src = new LinkedHashMap<>();
        if (preview && notices.isEmpty()) { src.put("Oak Log", 12); src.put("Diamond", 1); }
        else for (Notice n : notices) src.put(n.name, n.amount);
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : src.entrySet()) out.add("+" + e.getValue() + " " + e.getKey());
        if (cfg.pickupWidgetReverse) java.util.Collections.reverse(out);
        return out;
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig cfg, boolean preview) {
        List<String> lines = lines(cfg, preview);
        if (lines.isEmpty()) return;
        class_327 tr = mc.field_1772;
        int[] b = getWidgetBounds(mc, cfg);
        float scale = scale(cfg);
        int lh = tr.field_2000 + 2;
        int w = 0;
        for (String s : lines) w = Math.max(w, tr.method_1727(s));
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(b[0], b[1], 200f);
        pose.method_22905(scale, scale, 1f);
        g.method_25294(-2, -2, w + 2, lines.size() * lh, BG);
        int y = 0;
        for (String s : lines) {
            g.method_51433(tr, s, 0, y, PLUS, true);
            y += lh;
        }
        pose.method_22909();
    }

    /** {x, y, w, h}, sized from the two preview rows. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502();
        class_327 tr = mc.field_1772;
        float scale = scale(cfg);
        return new int[]{ (int) (cfg.pickupWidgetX * sw), (int) (cfg.pickupWidgetY * sh),
                (int) (tr.method_1727("+12 Oak Log") * scale), (int) ((2 * (tr.field_2000 + 2) - 2) * scale) };
    }

    private static float scale(ModConfig cfg) { return cfg.pickupWidgetScale > 0f ? cfg.pickupWidgetScale : 1f; }
}
