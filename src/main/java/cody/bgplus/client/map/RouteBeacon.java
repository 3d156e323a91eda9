package cody.bgplus.client.map;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.hud.HudEditorRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * The route ({@code mapShowRoute}): the quest destination when one is set, otherwise a tour of the
 * markers not yet visited in this dimension (only {@code routeFocusCategory} when set), nearest
 * first. With {@code routeStableOrder} the order is kept until the set of stops changes. Coming
 * within {@link #ARRIVE} blocks of a stop marks it visited (and clears a reached destination). A
 * HUD line points at the next stop with its distance; the maps draw the route.
 */
@Environment(EnvType.CLIENT)
public final class RouteBeacon {
    public static final int ARRIVE = 6;
    private static final Set<String> visitedKeys = new HashSet<>();
    private static List<MapWaypoints.Marker> stableOrder = new ArrayList<>();

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(RouteBeacon::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> stableOrder = new ArrayList<>());
        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (!HudEditorRegistry.isEditorOpen() && mc.field_1724 != null && mc.field_1687 != null
                    && ModConfig.get().mapShowRoute && ServerGuard.isAllowed()) renderHud(g, mc);
        });
    }

    static boolean visited(MapWaypoints.Marker m) {
        synchronized (visitedKeys) { return visitedKeys.contains(m.key()); }
    }

    static void tick(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null || !ServerGuard.isAllowed()) return;
        ModConfig cfg = ModConfig.get();
        double px = mc.field_1724.method_23317(), pz = mc.field_1724.method_23321();
        for (MapWaypoints.Marker m : MapWaypoints.all()) {
            if (!m.dim().equals(dim(mc)) || dist(m, px, pz) > ARRIVE) continue;
            if (m.category().equals(MapWaypoints.DESTINATION)) {
                if (cfg.routeDestSet) {
                    cfg.routeDestSet = false;
                    AutoConfig.getConfigHolder(ModConfig.class).save();
                    MapWaypoints.refresh();
                    mc.field_1724.method_7353(class_2561.method_43470("§a[Blockgame+] Destination reached."), true);
                }
            } else synchronized (visitedKeys) { visitedKeys.add(m.key()); }
        }
    }

    private static String dim(class_310 mc) { return mc.field_1687.method_27983().method_29177().toString(); }

    private static double dist(MapWaypoints.Marker m, double px, double pz) {
        return Math.hypot(m.x() + 0.5 - px, m.z() + 0.5 - pz);
    }

    /** The stops still to go, in order, from the player's position. */
    public static List<MapWaypoints.Marker> route(class_310 mc, ModConfig cfg) {
        List<MapWaypoints.Marker> left = new ArrayList<>();
        if (mc.field_1724 == null || mc.field_1687 == null) return left;
        for (MapWaypoints.Marker m : MapWaypoints.visible(dim(mc), cfg)) {
            if (m.category().equals(MapWaypoints.DESTINATION)) return new ArrayList<>(List.of(m));
            if (m.category().equals(MapWaypoints.LOOTED) || visited(m)) continue;
            if (!cfg.routeFocusCategory.isBlank() && !cfg.routeFocusCategory.equalsIgnoreCase(m.category())) continue;
            left.add(m);
        }
        if (cfg.routeStableOrder && new HashSet<>(stableOrder).equals(new HashSet<>(left))) return new ArrayList<>(stableOrder);
        List<MapWaypoints.Marker> ordered = new ArrayList<>();
        double x = mc.field_1724.method_23317(), z = mc.field_1724.method_23321();
        while (!left.isEmpty()) {
            MapWaypoints.Marker best = left.get(0);
            for (MapWaypoints.Marker m : left) if (dist(m, x, z) < dist(best, x, z)) best = m;
            ordered.add(best);
            left.remove(best);
            x = best.x() + 0.5; z = best.z() + 0.5;
        }
        stableOrder = ordered;
        return new ArrayList<>(ordered);
    }

    private static void renderHud(class_332 g, class_310 mc) {
        List<MapWaypoints.Marker> r = route(mc, ModConfig.get());
        if (r.isEmpty()) return;
        MapWaypoints.Marker next = r.get(0);
        double dx = next.x() + 0.5 - mc.field_1724.method_23317(), dz = next.z() + 0.5 - mc.field_1724.method_23321();
        // Bearing of the stop relative to where the player faces (yaw 0 looks south, +z).
        double bearing = Math.toDegrees(Math.atan2(-dx, dz)) - mc.field_1724.method_36454();
        String[] arrows = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};
        String arrow = arrows[(int) Math.floorMod(Math.round(bearing / 45.0), 8)];
        String text = arrow + " " + next.name() + "  " + Math.round(Math.hypot(dx, dz)) + "m"
                + (r.size() > 1 ? "  §7(+" + (r.size() - 1) + ")" : "");
        int x = (g.method_51421() - mc.field_1772.method_1727(text)) / 2;
        g.method_51433(mc.field_1772, text, x, 4, 0xFFFFFF55, true);
    }
}
