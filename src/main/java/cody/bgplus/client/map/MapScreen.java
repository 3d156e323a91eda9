/*
 * Draws a top-down map of the current dimension by projecting each visible marker's X and Z around
 * a movable centre, at zoom pixels per block. The centre is taken from the player on the first
 * init and is then changed only by dragging; scrolling scales the zoom within fixed bounds. Init
 * builds the legend of category toggles, and each toggle writes the config, saves it and re-runs
 * init so the labels update. Render reads the config every frame, so hidden categories and the
 * route setting apply immediately.
 */
package cody.bgplus.client.map;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.FlatButton;

import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The full-screen map: the markers of the current dimension around a centre that starts on the
 * player, with their names. Drag to pan, scroll to zoom. The legend's buttons show or hide a
 * category ({@code mapHiddenCategories}); "Waypoints…" opens the waypoint manager. The route is
 * numbered when {@code mapShowRoute} is on.
 */
@Environment(EnvType.CLIENT)
public class MapScreen extends class_437 {
    /**
     * World block coordinates shown at the middle of the screen.
     */
    private double centerX, centerZ;
    private float zoom = 1f;   // pixels per block
    /**
     * Keeps later inits, after a resize or a legend toggle, from snapping the view back to the
     * player and losing the pan.
     */
    private boolean centred;

    public MapScreen() {
        super(class_2561.method_43470("Map"));
    }

    @Override
    protected void method_25426() {
        if (!centred && field_22787.field_1724 != null) {
            centerX = field_22787.field_1724.method_23317();
            centerZ = field_22787.field_1724.method_23321();
            centred = true;
        }
        ModConfig cfg = ModConfig.get();
        int y = 24;
        for (String cat : MapWaypoints.categories()) {
            boolean hidden = cfg.mapHiddenCategories.contains(cat);
            method_37063(new FlatButton(4, y, 110, 14, class_2561.method_43470((hidden ? "§8☐ " : "§a☑ ") + cat), b -> {
                // remove returns false when the category was not hidden, and it is then added, so
                // each click flips the state.
                if (!cfg.mapHiddenCategories.remove(cat)) cfg.mapHiddenCategories.add(cat);
                AutoConfig.getConfigHolder(ModConfig.class).save();
                method_41843();
            }));
            y += 16;
        }
        method_37063(new FlatButton(4, y + 6, 110, 14, class_2561.method_43470("Waypoints…"),
                b -> field_22787.method_1507(new WaypointManagerScreen(this))));
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        g.method_25294(0, 0, field_22789, field_22790, 0xFF0C1013);
        ModConfig cfg = ModConfig.get();
        int cx = field_22789 / 2, cy = field_22790 / 2;
        g.method_51433(field_22793, "§lMap", 4, 6, 0xFFFFD479, true);
        if (field_22787.field_1687 != null) {
            String dim = field_22787.field_1687.method_27983().method_29177().toString();
            g.method_51433(field_22793, "§7" + dim, 40, 6, 0xFFAAAAAA, false);
            List<MapWaypoints.Marker> route = cfg.mapShowRoute ? RouteBeacon.route(field_22787, cfg) : List.of();
            for (MapWaypoints.Marker m : MapWaypoints.visible(dim, cfg)) {
                // The +0.5 puts a marker at its block's centre: a marker at x 100, with the centre
                // at 90 and zoom 2, lands (100.5-90)*2 = 21 pixels right of the screen's middle.
                int x = cx + (int) Math.round((m.x() + 0.5 - centerX) * zoom), y = cy + (int) Math.round((m.z() + 0.5 - centerZ) * zoom);
                // Markers outside the screen are skipped along with their labels.
                if (x < 0 || y < 0 || x > field_22789 || y > field_22790) continue;
                MinimapFeature.drawMarker(g, field_22793, cfg, m, x, y);
                // Without the route setting the route list is empty, so indexOf gives -1 and no
                // number is drawn; route positions are shown 1-based.
                int stop = route.indexOf(m);
                g.method_51433(field_22793, (stop >= 0 ? "§e" + (stop + 1) + ". §f" : "") + m.name(), x + 5, y + 3, 0xFFFFFFFF, true);
            }
            if (field_22787.field_1724 != null) {
                int x = cx + (int) Math.round((field_22787.field_1724.method_23317() - centerX) * zoom);
                int y = cy + (int) Math.round((field_22787.field_1724.method_23321() - centerZ) * zoom);
                // Half-size of the player square, at least 2 pixels; a scale of 1 gives 3, which
                // makes a 6-pixel square.
                int s = Math.max(2, Math.round(3 * cfg.mapPlayerArrowScale));
                g.method_25294(x - s, y - s, x + s, y + s, cfg.mapPlayerArrowColor);
            }
        }
        String hint = "Drag to pan · scroll to zoom · Esc to close";
        g.method_51433(field_22793, "§8" + hint, field_22789 - field_22793.method_1727(hint) - 4, field_22790 - 12, 0xFF808080, false);
        super.method_25394(g, mx, my, delta);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        // Dividing by zoom turns pixels into blocks, and subtracting moves the map with the mouse:
        // dragging 10 pixels right at zoom 2 moves the centre 5 blocks toward lower X.
        centerX -= dx / zoom;
        centerZ -= dy / zoom;
        return true;
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        // A positive scroll multiplies the zoom by 1.25, any other value by 0.8, clamped to 0.125
        // through 8 pixels per block; four positive notches from 1 give about 2.44.
        zoom = Math.max(0.125f, Math.min(8f, zoom * (v > 0 ? 1.25f : 0.8f)));
        return true;
    }

    /**
     * False keeps the game running while the map is open.
     */
    @Override
    public boolean method_25421() { return false; }
}
