/*
 * Starts a respawn countdown whenever a boss bar appears whose cleaned name contains any of the
 * configured comma-separated names, and draws it as a HUD widget. Each client tick compares the
 * current bar ids with the seen set, so only a newly appearing bar starts or restarts the timer.
 * The same tick plays the optional chime once at zero and clears the timer 30 seconds later.
 * Static fields hold the timer state shared by tick, the HUD callback, renderWidget and
 * getWidgetBounds, and the last two size the widget through the same measure call.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.mixin.BossHealthOverlayAccessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_345;

/**
 * Per-boss respawn timer.
 *
 * <p>Matches any boss bar whose name CONTAINS one of the configured names
 * (case-insensitive). When matched, a countdown starts. After it hits zero, a
 * chime fires (once per spawn). After +30s overflow we close the timer and wait
 * for the next bar.
 *
 * <p>The widget draws full-opacity text over a solid dark scrim, and the whole
 * widget scales (font + bar grow together).
 */
@Environment(EnvType.CLIENT)
public final class BossTimerFeature {

    /**
     * Alpha is 0x70, so the scrim is partly see-through, unlike the opaque bar track.
     */
    private static final int BG_ARGB      = 0x70000000;
    private static final int NAME_ARGB    = 0xFFFFD24A; // warm gold title
    private static final int BAR_BG_ARGB  = 0xFF333333; // opaque track behind bar
    private static final int WHITE        = 0xFFFFFFFF;
    private static final int ORANGE       = 0xFFFF7A45;
    private static final int GREEN        = 0xFF5AE27A;

    /**
     * Applies after zero, while WARN_MS applies before it; both are 30 seconds.
     */
    private static final long RESPAWNED_SHOW_MS = 30_000L; // stays visible 30s past zero
    private static final long WARN_MS = 30_000L;           // orange under this

    /**
     * Zero means no timer is running, and the tick, HUD callback and bounds code all test it that
     * way.
     */
    private static volatile long   respawnAtMs = 0L;
    /**
     * Full countdown length, used as the progress bar's denominator.
     */
    private static volatile long   totalMs = 0L;
    private static volatile String bossLabel = "";
    /**
     * Set once the countdown reaches zero, so the chime plays once per started timer; a new
     * matching bar resets it.
     */
    private static boolean alerted = false;
    /**
     * Bar ids already handled; add returns true only for an id not present on earlier ticks.
     */
    private static final Set<UUID> seen = new HashSet<>();

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
        // Register the timer in the shared HUD pipeline.
        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || !ServerGuard.isAllowed()) return;
            // Stay out of the layout editor — that renders its own preview.
            if (mc.field_1755 instanceof HudLayoutScreen) return;
            ModConfig cfg = ModConfig.get();
            // With no timer running, nothing is drawn outside the layout editor.
            if (!cfg.bossTimerEnabled || respawnAtMs <= 0) return;
            renderWidget(g, mc, cfg, false);
        });
    }

    private void tick(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        if (!ServerGuard.isAllowed()) return;
        ModConfig cfg = ModConfig.get();
        // Clearing seen here means bars still on screen count as new once the feature is
        // re-enabled, and can start a timer again.
        if (!cfg.bossTimerEnabled) {
            seen.clear();
            respawnAtMs = 0L;
            return;
        }
        if (mc.field_1705 == null) return;

        Map<UUID, class_345> events =
                ((BossHealthOverlayAccessor) mc.field_1705.method_1740()).bgplus_getEvents();

        for (Map.Entry<UUID, class_345> entry : events.entrySet()) {
            // A bar that stays on screen starts one timer, not one per tick.
            if (!seen.add(entry.getKey())) continue;
            String raw = entry.getValue().method_5414().getString();
            if (!matches(raw, cfg.bossTimerNames)) continue;
            long now = System.currentTimeMillis();
            // For example, 300 seconds gives 300000 ms; zero or negative settings fall back to one
            // second.
            totalMs = Math.max(1000L, cfg.bossTimerSeconds * 1000L);
            // Another matching new bar overwrites the running timer, and the last one iterated
            // wins.
            respawnAtMs = now + totalMs;
            bossLabel = clean(raw);
            alerted = false;
        }
        // Dropping ids that vanished lets a bar that reappears with the same id start a fresh
        // timer.
        seen.retainAll(events.keySet());

        if (respawnAtMs > 0) {
            long now = System.currentTimeMillis();
            // alerted is set even when the sound is off, so this check passes only once per timer.
            if (!alerted && now >= respawnAtMs) {
                alerted = true;
                if (cfg.bossTimerAlert) {
                    // Volume is a percentage clamped at zero from below, for example 80 becomes
                    // 0.8.
                    float vol = Math.max(0, cfg.bossTimerAlertVolume) / 100f;
                    CustomSoundPlayer.playVanilla(cfg.bossTimerAlertSound, vol);
                }
            }
            // If zero came at time T, the widget shows Respawned until T plus 30000 ms, then
            // hides.
            if (now >= respawnAtMs + RESPAWNED_SHOW_MS) {
                respawnAtMs = 0L;
            }
        }
    }

    /**
     * Empty entries are skipped, so "Dragon, ,Wither" matches a bar named "§cWither King".
     */
    private static boolean matches(String barName, String namesCsv) {
        if (namesCsv == null || namesCsv.isBlank()) return false;
        String hay = clean(barName).toLowerCase(Locale.ROOT);
        for (String n : namesCsv.split(",")) {
            String needle = n.trim().toLowerCase(Locale.ROOT);
            if (!needle.isEmpty() && hay.contains(needle)) return true;
        }
        return false;
    }

    private static String clean(String s) {
        if (s == null) return "";
        // Strip vanilla § color codes and whitespace.
        return s.replaceAll("(?i)§[0-9A-FK-OR]", "").trim();
    }

    /**
     * Names of every boss bar currently on screen, with color codes stripped.
     */
    public static List<String> activeBossBarNames() {
        List<String> out = new ArrayList<>();
        class_310 mc = class_310.method_1551();
        if (mc.field_1705 == null) return out;
        Map<UUID, class_345> events =
                ((BossHealthOverlayAccessor) mc.field_1705.method_1740()).bgplus_getEvents();
        for (class_345 ev : events.values()) {
            out.add(clean(ev.method_5414().getString()));
        }
        return out;
    }

    // =========================================================================

    public static void renderWidget(class_332 g, class_310 mc, ModConfig config,
                                    boolean editorPreview) {
        // In the editor, show a sample timer even when no boss is active.
        boolean sample = editorPreview && respawnAtMs <= 0;
        long now = System.currentTimeMillis();
        String label = sample ? "Boss Name" : (bossLabel.isEmpty() ? "Boss" : bossLabel);
        // Sample time 272000 ms shows as 4:32; a live timer is clamped at zero once passed.
        long remainMs = sample ? 272_000L : Math.max(0, respawnAtMs - now);
        boolean respawned = !sample && remainMs <= 0;

        // Size comes from measure, the same call getWidgetBounds uses, so the editor box fits the
        // drawn widget.
        int[] dims = measure(mc, label, respawned);
        int contentW = dims[0];
        int totalH = dims[1];

        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        // Position settings are fractions of the scaled screen size, for example 0.5 on a 480-wide
        // screen gives x 240.
        int baseX = (int) (config.bossTimerX * screenW);
        int baseY = (int) (config.bossTimerY * screenH);

        float scale = config.bossTimerScale;
        int lineH = mc.field_1772.field_2000;

        var pose = g.method_51448();
        pose.method_22903();
        // Offsets and scale are applied once to the pose, so the coordinates below are unscaled
        // widget units.
        pose.method_46416(baseX, baseY, 200f);
        pose.method_22905(scale, scale, 1f);

        // Solid dark scrim behind the widget.
        g.method_25294(-3, -3, contentW + 3, totalH + 3, BG_ARGB);

        // Boss label.
        g.method_51433(mc.field_1772, "⚔ " + label, 0, 0, NAME_ARGB, true);

        // Timer text row — "4:32" white, "til respawn" gray.
        int cy = lineH + 2;
        if (respawned) {
            g.method_51433(mc.field_1772, "▲ Respawned", 0, cy, GREEN, true);
        } else {
            String t = fmt(remainMs);
            // Timer text turns orange for the last 30 seconds.
            int col = remainMs <= WARN_MS ? ORANGE : WHITE;
            g.method_51433(mc.field_1772, t, 0, cy, col, true);
            g.method_51433(mc.field_1772, "til respawn", mc.field_1772.method_1727(t) + 5,
                    cy + 1, 0xFF9A9D9F, true);
        }

        // Progress bar with an opaque dark track — no bleed-through.
        int by = cy + lineH + 3;
        // Fraction left, for example 90000 of 300000 ms gives 0.3, so the bar shrinks as time runs
        // down.
        float frac;
        if (sample) frac = 0.7f;
        else if (respawned) frac = 1f;
        else if (totalMs <= 0) frac = 0f;
        else frac = Math.max(0f, Math.min(1f, (float) remainMs / (float) totalMs));
        int fillCol = sample ? NAME_ARGB
                : (respawned ? GREEN : (remainMs <= WARN_MS ? ORANGE : NAME_ARGB));
        g.method_25294(0, by, contentW, by + 4, BAR_BG_ARGB);
        // A zero fraction skips the fill, leaving just the dark track.
        if (frac > 0) g.method_25294(0, by, (int) (contentW * frac), by + 4, fillCol);

        // Restores the pose, so later HUD entries are not offset or scaled.
        pose.method_22909();
    }

    /** Screen-space bounding box of the widget; matches {@link #renderWidget}. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        // Without a running timer, the sample label is measured, the same one the editor preview
        // draws.
        String label = respawnAtMs > 0 && !bossLabel.isEmpty() ? bossLabel : "Boss Name";
        boolean respawned = respawnAtMs > 0 && System.currentTimeMillis() >= respawnAtMs;
        int[] dims = measure(mc, label, respawned);
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        int bx = (int) (config.bossTimerX * screenW);
        int by = (int) (config.bossTimerY * screenH);
        float scale = config.bossTimerScale;
        // Adds 6 for the 3-unit scrim margin on each side; for example, width 100 at scale 1.5
        // gives 156.
        return new int[]{ bx, by, (int) (dims[0] * scale) + 6, (int) (dims[1] * scale) + 6 };
    }

    private static int[] measure(class_310 mc, String label, boolean respawned) {
        int lineH = mc.field_1772.field_2000;
        int nameW = mc.field_1772.method_1727("⚔ " + label);
        // "0:00" is the width reference for the time text, whatever the actual remaining time.
        int midW = respawned
                ? mc.field_1772.method_1727("▲ Respawned")
                : mc.field_1772.method_1727("0:00") + 5 + mc.field_1772.method_1727("til respawn");
        // Width is never less than 60, so short labels still get a usable bar.
        int contentW = Math.max(60, Math.max(nameW, midW));
        // Name line, 2 gap, timer line, 3 gap, then the 4-high bar, matching the offsets
        // renderWidget draws at.
        int totalH = lineH + 2 + lineH + 3 + 4;
        return new int[]{ contentW, totalH };
    }

    private static String fmt(long ms) {
        // Rounds up to whole seconds: 1 ms shows 0:01, 59001 ms shows 1:00, and 272000 ms shows
        // 4:32.
        long s = (ms + 999) / 1000;
        return s / 60 + ":" + String.format("%02d", s % 60);
    }
}
