package cody.bgplus.client.map;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.BootyStateManager;
import cody.bgplus.client.features.DeathWaypointFeature;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The markers the map, minimap, route and Xaero export share: the player's own and shared
 * waypoints, booty chests (looted ones apart), the last death point and the route destination.
 * Built on {@link #refresh()} (and at most every 2 s otherwise), then filtered per view by the
 * map settings.
 */
@Environment(EnvType.CLIENT)
public final class MapWaypoints {
    private MapWaypoints() {}

    public static final String WAYPOINTS = "Waypoints", SHARED = "Shared Waypoints", BOOTY = "Booty Chests",
            LOOTED = "Looted Chests", DEATH = "Death", DESTINATION = "Destination";

    /** One marker: its category, label, dimension id, block position and colour (0xRRGGBB). */
    public record Marker(String category, String name, String dim, int x, int y, int z, int color) {
        /** Identity for the visited set: category and position. */
        String key() { return category + "@" + dim + ":" + x + "," + y + "," + z; }
    }

    private static List<Marker> cache;
    private static long builtMs;

    /** Rebuilds the marker list at once (after waypoints or icons change). */
    public static synchronized void refresh() {
        cache = build();
        builtMs = System.currentTimeMillis();
    }

    private static List<Marker> build() {
        List<Marker> out = new ArrayList<>();
        for (CustomWaypoints.Waypoint w : CustomWaypoints.all())
            out.add(new Marker(WAYPOINTS, w.name, w.dim, w.x, w.y, w.z, 0x55FFFF));
        for (CustomWaypoints.SharedWP w : CustomWaypoints.shared())
            out.add(new Marker(SHARED, w.name + (w.by == null || w.by.isBlank() ? "" : " (" + w.by + ")"), w.dim, w.x, w.y, w.z, 0x55FF55));
        for (BootyStateManager.Chest c : BootyStateManager.get().chests())
            out.add(new Marker(c.looted ? LOOTED : BOOTY, c.looted ? "Looted chest" : "Booty chest", c.dim, c.x, c.y, c.z,
                    c.looted ? 0x808080 : 0xFFAA00));
        DeathWaypointFeature.DeathPoint d = DeathWaypointFeature.current();
        if (d != null && d.dim != null) out.add(new Marker(DEATH, "Death", d.dim, d.x, d.y, d.z, 0xFF5555));
        ModConfig cfg = ModConfig.get();
        if (cfg.routeDestSet) {
            var mc = net.minecraft.class_310.method_1551();
            String dim = mc.field_1687 == null ? "" : mc.field_1687.method_27983().method_29177().toString();
            out.add(new Marker(DESTINATION, "Destination", dim, cfg.routeDestX, 64, cfg.routeDestZ, 0xFFFF55));
        }
        return out;
    }

    /** Every marker, whatever the view settings. */
    public static synchronized List<Marker> all() {
        if (cache == null || System.currentTimeMillis() - builtMs > 2000) refresh();
        return new ArrayList<>(cache);
    }

    /**
     * The markers to draw in a dimension: none while {@code mapShowWaypoints} is off; categories in
     * {@code mapHiddenCategories} left out; visited ones left out with {@code mapHideVisited};
     * colours from {@code mapMarkerColors} where set.
     */
    public static List<Marker> visible(String dim, ModConfig cfg) {
        List<Marker> out = new ArrayList<>();
        if (!cfg.mapShowWaypoints || dim == null) return out;
        for (Marker m : all()) {
            if (!dim.equals(m.dim()) || cfg.mapHiddenCategories.contains(m.category())) continue;
            if (cfg.mapHideVisited && RouteBeacon.visited(m)) continue;
            Integer c = cfg.mapMarkerColors.get(m.category());
            out.add(c == null ? m : new Marker(m.category(), m.name(), m.dim(), m.x(), m.y(), m.z(), c));
        }
        return out;
    }

    /** The categories there are, for the map's legend. */
    public static List<String> categories() {
        return List.of(WAYPOINTS, SHARED, BOOTY, LOOTED, DEATH, DESTINATION);
    }
}
