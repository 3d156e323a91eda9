/*
 * Builds its widgets in method_25426, which runs again through method_41843 after every add or
 * delete, so the row buttons match the current waypoint list. Render draws the row texts in the
 * same order and at the same 60 + ROW steps as those buttons, so both must change together.
 * Actions write to CustomWaypoints or ModConfig and report in a status line at the bottom; closing
 * returns to the parent screen.
 */
package cody.bgplus.client.map;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.FlatButton;

import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * The waypoint manager: your own waypoints (Route sets the quest destination to one, Del removes
 * it), the ones others shared, a name field with "Add here" for the spot you stand on, and
 * "Export to Xaero".
 */
@Environment(EnvType.CLIENT)
public class WaypointManagerScreen extends class_437 {
    private static final int ROW = 18;
    private final class_437 parent;
    private class_342 name;
    private String status = "";

    public WaypointManagerScreen(class_437 parent) {
        super(class_2561.method_43470("Waypoints"));
        this.parent = parent;
    }

    /**
     * Centres a 360-px-wide layout with at least an 8-px margin: width 500 gives 70, width 300
     * gives 8.
     */
    private int left() { return Math.max(8, (field_22789 - 360) / 2); }

    @Override
    protected void method_25426() {
        int x = left();
        // The typed name is carried over because every rebuild makes a new field; on the first
        // build name is still null.
        String typed = name == null ? "" : name.method_1882();
        name = method_37063(new class_342(field_22793, x, 24, 200, 16, class_2561.method_43470("Name")));
        name.method_1880(32);
        name.method_1852(typed);
        method_37063(new FlatButton(x + 206, 24, 70, 16, class_2561.method_43470("Add here"), b -> addHere()));
        method_37063(new FlatButton(x + 282, 24, 78, 16, class_2561.method_43470("Export to Xaero"), b -> {
            int n = XaeroExport.export(ModConfig.get());
            status = n >= 0 ? "Exported " + n + " waypoint(s) to Xaero." : "Export failed.";
        }));
        int y = 60;
        for (CustomWaypoints.Waypoint w : CustomWaypoints.all()) {
            // Only x and z become the destination; the marker list is rebuilt at once so maps and
            // route show it without waiting for the 2-second cache.
            method_37063(new FlatButton(x + 260, y, 48, 14, class_2561.method_43470("Route"), b -> {
                ModConfig c = ModConfig.get();
                c.routeDestSet = true; c.routeDestX = w.x; c.routeDestZ = w.z;
                AutoConfig.getConfigHolder(ModConfig.class).save();
                MapWaypoints.refresh();
                status = "Route set to " + w.name + ".";
            }));
            method_37063(new FlatButton(x + 312, y, 48, 14, class_2561.method_43470("Del"), b -> {
                CustomWaypoints.remove(w);
                // Rebuilding drops the deleted row's buttons and moves the later ones up.
                method_41843();
            }));
            y += ROW;
        }
    }

    void addHere() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) { status = "Join a world first."; return; }
        // Coordinates are floored, not cast, so a player at x = -0.3 stands in block -1.
        CustomWaypoints.Waypoint w = CustomWaypoints.add(name.method_1882(), mc.field_1687.method_27983().method_29177().toString(),
                (int) Math.floor(mc.field_1724.method_23317()), (int) Math.floor(mc.field_1724.method_23318()),
                (int) Math.floor(mc.field_1724.method_23321()));
        status = "Added " + w.name + ".";
        name.method_1852("");
        method_41843();
    }

    /** The backdrop is drawn first by render below, so the base render draws none over the content. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {}

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // Backdrop first, since the empty override keeps the base render from painting over the
        // text.
        super.method_25420(g, mx, my, delta);
        int x = left();
        g.method_51433(field_22793, "§lWaypoints", x, 8, 0xFFFFD479, true);
        g.method_51433(field_22793, "§7Yours", x, 48, 0xFFAAAAAA, false);
        int y = 60;
        List<CustomWaypoints.Waypoint> own = CustomWaypoints.all();
        if (own.isEmpty()) { g.method_51433(field_22793, "§8None yet - type a name and press Add here.", x, y + 3, 0xFF808080, false); y += ROW; }
        for (CustomWaypoints.Waypoint w : own) {
            g.method_51433(field_22793, w.name + " §7" + w.x + ", " + w.y + ", " + w.z + " §8" + shortDim(w.dim), x, y + 3, 0xFFFFFFFF, false);
            y += ROW;
        }
        List<CustomWaypoints.SharedWP> shared = CustomWaypoints.shared();
        // Shared waypoints have no buttons, so this section only needs to follow the own rows in
        // height.
        if (!shared.isEmpty()) {
            y += 6;
            g.method_51433(field_22793, "§7Shared by others", x, y, 0xFFAAAAAA, false);
            y += 12;
            for (CustomWaypoints.SharedWP w : shared) {
                g.method_51433(field_22793, w.name + " §7" + w.x + ", " + w.y + ", " + w.z + " §8by " + w.by, x, y + 3, 0xFFB0FFB0, false);
                y += ROW;
            }
        }
        if (!status.isEmpty()) g.method_51433(field_22793, "§e" + status, x, field_22790 - 14, 0xFFFFFF55, false);
        // The base render comes last and draws the widgets over the texts.
        super.method_25394(g, mx, my, delta);
    }

    private static String shortDim(String dim) {
        // Drops the namespace; with no colon indexOf gives -1 and the whole id is kept.
        return dim == null ? "" : dim.substring(dim.indexOf(':') + 1);
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }

    /**
     * Keeps the game running while the screen is open.
     */
    @Override
    public boolean method_25421() { return false; }
}
