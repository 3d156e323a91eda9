/*
 * Turns the server's cooldown chat lines into countdowns in CooldownTracker and draws the running
 * ones as a HUD widget. The chat filter calls onChat on every non-overlay line while ServerGuard
 * allows. It hides a line only when it matched and both the widget and chat suppression are on.
 * The HUD callback and the bounds calculation read the same CooldownTracker.active() map, so the
 * layout and the drawing agree.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.CooldownTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Ability cooldowns: the server's "on cooldown" chat lines start a countdown in
 * {@link CooldownTracker} (and are hidden from chat when asked); the widget lists each running
 * cooldown as "Sword  3.0s".
 */
@Environment(EnvType.CLIENT)
public class CooldownFeature {
    /** "Sword is on cooldown for 3.0s", "Fireball is on cooldown (12s)". */
    static final Pattern COOLDOWN = Pattern.compile("(?:§.)*([^§]+?)(?:§.)* is on cooldown(?: for)? \\(?(\\d+(?:\\.\\d+)?)s\\)?");

    public void register() {
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (overlay || !ServerGuard.isAllowed()) return true;
            ModConfig cfg = ModConfig.get();
            // onChat comes first in the condition, so the countdown starts even with the widget
            // off; only the hiding depends on the settings.
            return !(onChat(message.getString()) && cfg.cooldownWidgetEnabled && cfg.cooldownSuppressChat);
        });
        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || !ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();
            if (cfg.cooldownWidgetEnabled) renderWidget(g, mc, cfg);
        });
    }

    /** Starts a cooldown from a chat line; true when the line was one. */
    static boolean onChat(String line) {
        Matcher m = COOLDOWN.matcher(line);
        if (!m.find()) return false;
        // The captured seconds become milliseconds: "3.0" gives 3000 and "12" gives 12000.
        CooldownTracker.start(m.group(1).trim(), Math.round(Double.parseDouble(m.group(2)) * 1000));
        return true;
    }

    private static String row(String name, long msLeft) {
        // Locale.US keeps the decimal point a dot: 2500 ms gives "Sword  2.5s".
        return String.format(Locale.US, "%s  %.1fs", name, msLeft / 1000.0);
    }

    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        Map<String, Long> cds = CooldownTracker.active();
        int w = 0, h;
        if (cds.isEmpty()) {
            // With nothing running, a sample row sets the size so the box never collapses to zero.
            w = mc.field_1772.method_1727(row("Sword", 3000));
            h = mc.field_1772.field_2000;
        } else if (cfg.cooldownStackUp) {
            for (Map.Entry<String, Long> e : cds.entrySet()) w = Math.max(w, mc.field_1772.method_1727(row(e.getKey(), e.getValue())));
            // Each row takes line height plus 2 px, minus the last gap: 3 rows at 9 px gives 31.
            h = cds.size() * (mc.field_1772.field_2000 + 2) - 2;
        } else {
            for (Map.Entry<String, Long> e : cds.entrySet()) w += mc.field_1772.method_1727(row(e.getKey(), e.getValue())) + 10;
            // Drops the 10 px gap added after the last row.
            w -= 10;
            h = mc.field_1772.field_2000;
        }
        float sc = cfg.cooldownWidgetScale;
        // X and Y are fractions of the scaled screen size; width and height are multiplied by the
        // widget scale.
        return new int[]{(int) (cfg.cooldownWidgetX * mc.method_22683().method_4486()),
                (int) (cfg.cooldownWidgetY * mc.method_22683().method_4502()), Math.round(w * sc), Math.round(h * sc)};
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig cfg) {
        Map<String, Long> cds = CooldownTracker.active();
        if (cds.isEmpty()) return;
        int[] b = getWidgetBounds(mc, cfg);
        class_4587 pose = g.method_51448();
        pose.method_22903();
        // The pose moves to the widget's corner and then scales, so the rows are laid out in
        // unscaled units from 0,0.
        pose.method_46416(b[0], b[1], 0f);
        pose.method_22905(cfg.cooldownWidgetScale, cfg.cooldownWidgetScale, 1f);
        int x = 0, y = 0;
        for (Map.Entry<String, Long> e : cds.entrySet()) {
            String s = row(e.getKey(), e.getValue());
            g.method_51433(mc.field_1772, s, x, y, 0xFFFFD700, true);
            if (cfg.cooldownStackUp) y += mc.field_1772.field_2000 + 2;
            else x += mc.field_1772.method_1727(s) + 10;
        }
        pose.method_22909();
    }
}
