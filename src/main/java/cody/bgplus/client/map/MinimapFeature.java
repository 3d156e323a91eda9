/*
 * Each HUD frame, the callback added by register skips drawing while the minimap is off, the HUD
 * editor is open, no player or world is loaded, or ServerGuard forbids it. renderMinimap places
 * the square with getWidgetBounds and turns block offsets into pixels with pxPerBlock. It then
 * paints the background, chunk grid, route dots, markers from MapWaypoints.visible and the player
 * mark, and writes coordinates and biome beneath the square.
 */
package cody.bgplus.client.map;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.hud.HudEditorRegistry;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The overhead minimap HUD ({@code minimapEnabled}): a {@code minimapSize} square placed at
 * {@code minimapPosX/Y} percent of the free screen, centred on the player, {@code minimapScale}/2
 * pixels per block (the zoom keys change the scale). Markers from {@link MapWaypoints} show as
 * dots (or their {@link MarkerIcons} picture), own and shared waypoints with their initial; the
 * player is the arrow in the middle. Below: coordinates and biome when switched on.
 */
@Environment(EnvType.CLIENT)
public final class MinimapFeature {

    public void register() {
        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            ModConfig cfg = ModConfig.get();
            if (!cfg.minimapEnabled || HudEditorRegistry.isEditorOpen() || mc.field_1724 == null || mc.field_1687 == null
                    || !ServerGuard.isAllowed()) return;
            renderMinimap(g, mc, cfg);
        });
    }

    /** {x, y, w, h} of the map square. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        // Size is clamped to 60..260 and each position to 0..100 percent of the room beside the
        // square: a 480-px-wide screen with size 120 and posX 100 gives x = 360, posX 50 gives
        // 180.
        int size = Math.max(60, Math.min(260, cfg.minimapSize));
        int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502();
        int x = (int) ((sw - size) * Math.max(0, Math.min(100, cfg.minimapPosX)) / 100f);
        int y = (int) ((sh - size) * Math.max(0, Math.min(100, cfg.minimapPosY)) / 100f);
        return new int[]{x, y, size, size};
    }

    /**
     * minimapScale is clamped to 0.25..8, then halved, so one block spans 0.125 to 4 pixels; scale
     * 2 gives 1 px per block.
     */
    static float pxPerBlock(ModConfig cfg) { return Math.max(0.25f, Math.min(8f, cfg.minimapScale)) / 2f; }

    public static void renderMinimap(class_332 g, class_310 mc, ModConfig cfg) {
        int[] b = getWidgetBounds(mc, cfg);
        int x0 = b[0], y0 = b[1], size = b[2], cx = x0 + size / 2, cy = y0 + size / 2;
        class_327 font = mc.field_1772;
        g.method_25294(x0 - 1, y0 - 1, x0 + size + 1, y0 + size + 1, 0xFF000000);
        g.method_25294(x0, y0, x0 + size, y0 + size, 0xFF1E2A1E);
        // renderMinimap is public and does not rely on the checks in register; without a player or
        // world it shows only a labelled empty square.
        if (mc.field_1724 == null || mc.field_1687 == null) {
            g.method_25300(font, "Minimap", cx, cy - 4, 0xFFAAAAAA);
            return;
        }
        double px = mc.field_1724.method_23317(), pz = mc.field_1724.method_23321();
        float ppb = pxPerBlock(cfg);
        String dim = mc.field_1687.method_27983().method_29177().toString();
        // Limits drawing to the map square until the matching call after the player mark, so route
        // dots and markers are cut at the border.
        g.method_44379(x0, y0, x0 + size, y0 + size);
        if (cfg.mapChunkGrid) {
            int step = Math.max(2, Math.round(16 * ppb));
            // Pixel offset from the centre to the next chunk line east (oz: south): px = 5.3 gives
            // floorMod(-6, 16) = 10, so at 1 px per block the line sits 10 px right of centre,
            // near block x 16.
            int ox = (int) Math.round(Math.floorMod((long) Math.floor(-px), 16L) * ppb);
            int oz = (int) Math.round(Math.floorMod((long) Math.floor(-pz), 16L) * ppb);
            for (int gx = x0 + (cx - x0 + ox) % step; gx < x0 + size; gx += step) g.method_25294(gx, y0, gx + 1, y0 + size, 0x30FFFFFF);
            for (int gy = y0 + (cy - y0 + oz) % step; gy < y0 + size; gy += step) g.method_25294(x0, gy, x0 + size, gy + 1, 0x30FFFFFF);
        }
        if (cfg.mapShowRoute) {
            List<MapWaypoints.Marker> r = RouteBeacon.route(mc, cfg);
            if (!r.isEmpty()) {
                int mx = cx + (int) ((r.get(0).x() + 0.5 - px) * ppb), mz = cy + (int) ((r.get(0).z() + 0.5 - pz) * ppb);
                // A dot about every 3 px on the straight line to the first stop, skipping both
                // ends: a stop 30 px away gives steps = 10 and dots at i = 1..9.
                int steps = Math.max(1, (int) Math.hypot(mx - cx, mz - cy) / 3);
                for (int i = 1; i < steps; i++) {
                    int sx = cx + (mx - cx) * i / steps, sz = cy + (mz - cy) * i / steps;
                    g.method_25294(sx, sz, sx + 1, sz + 1, 0xC0FFFF55);
                }
            }
        }
        int half = size / 2;
        for (MapWaypoints.Marker m : MapWaypoints.visible(dim, cfg)) {
            int mx = (int) Math.round((m.x() + 0.5 - px) * ppb), mz = (int) Math.round((m.z() + 0.5 - pz) * ppb);
            // Markers within 2 px of the border are skipped.
            if (Math.abs(mx) > half - 2 || Math.abs(mz) > half - 2) continue;
            drawMarker(g, font, cfg, m, cx + mx, cy + mz);
        }
        // the player: a small arrow-ish triangle of rects in the arrow colour
        int ac = cfg.mapPlayerArrowColor, s = Math.max(1, Math.round(2 * cfg.mapPlayerArrowScale));
        // s = max(1, round(2 * mapPlayerArrowScale)); scale 1 gives s = 2 and a 5-px square
        // centred on the player.
        g.method_25294(cx - s, cy - s, cx + s + 1, cy + s + 1, ac);
        g.method_44380();
        // Text starts 3 px below the square and moves down by the font height plus one for each
        // line written.
        int ty = y0 + size + 3;
        if (cfg.minimapShowCoords) {
            class_2338 p = new class_2338((int) Math.floor(px), (int) Math.floor(mc.field_1724.method_23318()), (int) Math.floor(pz));
            String c = p.method_10263() + ", " + p.method_10264() + ", " + p.method_10260();
            g.method_51433(font, c, cx - font.method_1727(c) / 2, ty, 0xFFFFFFFF, true);
            ty += font.field_2000 + 1;
        }
        if (cfg.minimapShowBiome) {
            // The biome id loses its namespace before prettify, so minecraft:dark_forest shows as
            // Dark Forest.
            var biome = mc.field_1687.method_23753(new class_2338((int) Math.floor(px), (int) Math.floor(mc.field_1724.method_23318()), (int) Math.floor(pz)));
            if (biome != null) {
                String id = biome.method_55840();
                String name = prettify(id.contains(":") ? id.substring(id.indexOf(':') + 1) : id);
                g.method_51433(font, name, cx - font.method_1727(name) / 2, ty, 0xFFB0C8E0, true);
            }
        }
    }

    /** A marker: its category picture when there is one, else a dot; waypoints add their initial. */
    static void drawMarker(class_332 g, class_327 font, ModConfig cfg, MapWaypoints.Marker m, int x, int y) {
        // r = max(1, round(2 * mapMarkerScale)); an icon is drawn as a 4r square and a dot as a
        // 2r+1 square, both centred on the marker.
        int r = Math.max(1, Math.round(2 * cfg.mapMarkerScale));
        class_2960 icon = cfg.mapMarkerIcons ? MarkerIcons.icon(m.category()) : null;
        if (icon != null) {
            int s = r * 4;
            g.method_25302(net.minecraft.class_1921::method_62277, icon, x - s / 2, y - s / 2, 0, 0, s, s, s, s, s, s);
            return;
        }
        // ORing in 0xFF000000 makes the 0xRRGGBB marker colour fully opaque.
        g.method_25294(x - r, y - r, x + r + 1, y + r + 1, 0xFF000000 | m.color());
        if ((m.category().equals(MapWaypoints.WAYPOINTS) || m.category().equals(MapWaypoints.SHARED)) && !m.name().isEmpty())
            g.method_51433(font, m.name().substring(0, 1).toUpperCase(java.util.Locale.ROOT), x + r + 1, y - 4, 0xFFFFFFFF, true);
    }

    /** "dark_forest" → "Dark Forest". */
    static String prettify(String path) {
        StringBuilder sb = new StringBuilder();
        // Empty pieces are dropped, so doubled or leading separators add no extra spaces: "a__b"
        // gives "A B".
        for (String w : path.split("[_/]")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }
}
