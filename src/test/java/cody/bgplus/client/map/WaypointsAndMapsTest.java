/*
 * Drives custom waypoints through the client singleton: one is added in WaypointManagerScreen,
 * drawn by MinimapFeature and MapScreen, written into and cleared from a waypoint file by
 * XaeroExport, listed beside shared waypoints, removed by dimension and ordered into a route by
 * RouteBeacon. setUp saves three ModConfig fields, puts a fresh player at 100, 64, 200 in a
 * minecraft:resource world and empties the custom and shared waypoint lists. tearDown restores the
 * fields and clears the screen, player and world, so every test starts from the same state.
 */
package cody.bgplus.client.map;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Custom waypoints through the manager screen, onto the minimap and map, into Xaero's file. */
class WaypointsAndMapsTest {
    /**
     * The one client instance. Tests assign its player, world and screen fields directly.
     */
    private static final class_310 mc = class_310.method_1551();
    /**
     * Config values saved in setUp and written back in tearDown.
     */
    private boolean showRoute, hideVisited;
    private String xaeroFolder;

    @BeforeAll
    static void env() { TestEnv.init(); }

    @BeforeEach
    void setUp() {
        ModConfig c = ModConfig.get();
        showRoute = c.mapShowRoute; hideVisited = c.mapHideVisited; xaeroFolder = c.bootyXaeroFolder;
        // Export writes under this folder name, which the file path in the first test repeats.
        c.bootyXaeroFolder = "Multiplayer_test";
        mc.field_1724 = new class_746();
        mc.field_1687 = world("minecraft:resource");
        mc.field_1724.x = 100; mc.field_1724.y = 64; mc.field_1724.z = 200;
        // Waypoints are static, so those left by earlier tests are removed here.
        for (CustomWaypoints.Waypoint w : CustomWaypoints.all()) CustomWaypoints.remove(w);
        CustomWaypoints.setShared(List.of());
    }

    /**
     * Builds a client world whose key sits in the minecraft:dimension registry. For example,
     * world("minecraft:resource") gives the dimension the waypoints are added in.
     */
    static class_638 world(String dim) {
        return new class_638(class_5321.method_29179(class_5321.method_29180(class_2960.method_60654("minecraft:dimension")),
                class_2960.method_60654(dim)));
    }

    @AfterEach
    void tearDown() {
        ModConfig c = ModConfig.get();
        c.mapShowRoute = showRoute; c.mapHideVisited = hideVisited; c.bootyXaeroFolder = xaeroFolder;
        mc.method_1507(null);
        mc.field_1724 = null; mc.field_1687 = null;
    }

    @Test
    void aWaypointAddedInTheManagerIsDrawnOnBothMapsAndExportedToXaero() throws Exception {
        WaypointManagerScreen screen = new WaypointManagerScreen(null);
        mc.method_1507(screen);
        ((net.minecraft.class_342) screen.method_25396().get(0)).method_1852("Home");
        screen.addHere();
        assertEquals("Home", CustomWaypoints.all().get(0).name);
        assertEquals(100, CustomWaypoints.all().get(0).x);

        mc.field_1724.x = 110;   // 10 blocks east: inside the minimap
        class_332 hud = new class_332(480, 270);
        // The minimap labels the waypoint with its first letter and shows the coordinates the test
        // expects.
        MinimapFeature.renderMinimap(hud, mc, ModConfig.get());
        assertTrue(hud.drawnText.contains("H"), hud.drawnText.toString());
        assertTrue(hud.drawnText.contains("110, 64, 200"));

        mc.method_1507(new MapScreen());
        class_332 g = new class_332(480, 270);
        // field_1755 is the screen just set by method_1507.
        mc.field_1755.method_25394(g, 0, 0, 0f);
        assertTrue(g.drawnText.contains("Home"), g.drawnText.toString());

        // The dimension minecraft:resource appears in the folder as dim%minecraft$resource. The
        // file is seeded with a header and a waypoint of the player's own, which export must keep.
        Path f = FabricLoader.getInstance().getGameDir().resolve("xaero/minimap/Multiplayer_test/dim%minecraft$resource/cm$new_1.txt");
        Files.createDirectories(f.getParent());
        Files.write(f, List.of("#", "waypoint:Mine:M:1:2:3:0:false:0:gui.xaero_default:false:0:0:false"));
        // export returns a count, at least one here for Home.
        assertTrue(XaeroExport.export(ModConfig.get()) >= 1);
        List<String> lines = Files.readAllLines(f);
        assertTrue(lines.contains("waypoint:Home:H:100:64:200:11:false:0:Blockgame+:false:0:0:false"), lines.toString());
        assertTrue(lines.contains("waypoint:Mine:M:1:2:3:0:false:0:gui.xaero_default:false:0:0:false"), "the player's own stay");

        // clear removes only the exported line, leaving the file as it was seeded.
        assertTrue(XaeroExport.clear(ModConfig.get()));
        assertEquals(List.of("#", "waypoint:Mine:M:1:2:3:0:false:0:gui.xaero_default:false:0:0:false"), Files.readAllLines(f));
    }

    @Test
    void aCategoryPngBecomesItsMarkerTextureUntilItIsRemoved() throws Exception {
        // The PNG takes its category's name. The texture id below lowercases that name and turns
        // the space into an underscore, so "Booty Chests" becomes booty_chests.
        Path png = MarkerIcons.dir().resolve("Booty Chests.png");
        Files.createDirectories(png.getParent());
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        class_2960 id = class_2960.method_60655("bgplus", "marker-icons/booty_chests");
        try {
            assertEquals(1, MarkerIcons.reload());
            class_332 g = new class_332(480, 270);
            MinimapFeature.drawMarker(g, mc.field_1772, ModConfig.get(), new MapWaypoints.Marker("Booty Chests", "", "minecraft:resource", 0, 0, 0, 0), 10, 10);
            // The marker is drawn as that one texture.
            assertEquals(List.of(id), g.drawnTextures);
            assertEquals(16, ((net.minecraft.class_1043) mc.method_1531().textures.get(id)).image.pixels.getWidth(), "the PNG is read into the texture");
        } finally {
            // Deleted in finally so that the next reload finds no file.
            Files.delete(png);
        }
        // With the file gone, reload loads nothing and the old texture is dropped from the texture
        // manager.
        assertEquals(0, MarkerIcons.reload());
        assertNull(mc.method_1531().textures.get(id), "a reload drops the old texture");
    }

    @Test
    void sharedWaypointsAreListedAndClearingMyrkRemovesOnlyItsOwn() {
        // Two waypoints of the player's own in different dimensions, plus one shared waypoint from
        // another player in resource.
        CustomWaypoints.add("Town", "minecraft:overworld", 0, 70, 0);
        CustomWaypoints.add("Cave", "minecraft:resource", 5, 40, 5);
        CustomWaypoints.SharedWP s = new CustomWaypoints.SharedWP();
        s.name = "Ore"; s.dim = "minecraft:resource"; s.by = "Ann"; s.x = 1; s.y = 2; s.z = 3;
        CustomWaypoints.setShared(List.of(s));
        mc.method_1507(new WaypointManagerScreen(null));
        class_332 g = new class_332(480, 270);
        mc.field_1755.method_25394(g, 0, 0, 0f);
        // A shared row shows the waypoint's name and "by" with the sharer.
        assertTrue(g.drawnText.stream().anyMatch(t -> t.startsWith("Ore") && t.contains("by Ann")), g.drawnText.toString());

        // removeByDim is given the dimension path without its namespace. After the call, only the
        // overworld waypoint is left in all().
        assertEquals(2, CustomWaypoints.removeByDim("resource"));
        assertEquals(List.of("Town"), CustomWaypoints.all().stream().map(w -> w.name).toList());
    }

    @Test
    void theRouteVisitsNearestFirstAndAReachedStopCountsAsVisited() {
        ModConfig c = ModConfig.get();
        // Route drawing and hiding of visited stops are both turned on.
        c.mapShowRoute = true; c.mapHideVisited = true;
        CustomWaypoints.add("Far", "minecraft:resource", 300, 64, 200);
        CustomWaypoints.add("Near", "minecraft:resource", 120, 64, 200);
        // The player is at x=100, so Near lies 20 blocks away and Far lies 200, and the route
        // lists the nearer stop first.
        assertEquals(List.of("Near", "Far"), RouteBeacon.route(mc, c).stream().map(MapWaypoints.Marker::name).toList());

        // Moving to x=121 puts the player one block from Near, and the tick marks it as reached.
        mc.field_1724.x = 121;
        RouteBeacon.tick(mc);
        assertEquals(List.of("Far"), RouteBeacon.route(mc, c).stream().map(MapWaypoints.Marker::name).toList());
        assertFalse(MapWaypoints.visible("minecraft:resource", c).stream().anyMatch(m -> m.name().equals("Near")), "visited is hidden");
    }
}
