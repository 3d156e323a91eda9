/*
 * Tests four HUD widgets through the shared HudRenderCallback event. Each feature's register()
 * adds a renderer, and hud() fires the event into a fresh class_332 whose drawnText list collects
 * every string drawn. Each test sets the player, world and config fields that the widgets read,
 * and restore puts the config back and clears the pickup notices. Pickups also need
 * PickupWidgetFeature.tick calls so that inventory changes between calls are noticed.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7923;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The air, clock, item-tracker and pickup widgets, drawn through the HUD pipeline. */
class HudWidgetsTest {
    private static final class_310 mc = class_310.method_1551();
    private class_746 player;
    private boolean time, pickup, tracker;
    private List<String> ids;

    @BeforeAll
    static void register() {
        TestEnv.init();
        new AirWidgetFeature().register();
        new TimeWeatherWidgetFeature().register();
        new ItemTrackerFeature().register();
        new PickupWidgetFeature().register();
    }

    static class_638 world(String dim) {
        return new class_638(class_5321.method_29179(class_5321.method_29180(class_2960.method_60654("minecraft:dimension")),
                class_2960.method_60654(dim)));
    }

    /**
     * Builds a stack of n items of the kind found under id in class_7923.field_41178.
     */
    static class_1799 stack(String id, int n) {
        return new class_1799(class_7923.field_41178.method_17966(class_2960.method_60654(id)).get(), n);
    }

    static List<String> hud() {
        class_332 g = new class_332(427, 240);
        HudRenderCallback.EVENT.invoker().onHudRender(g, partial -> 0f);
        return g.drawnText;
    }

    @BeforeEach
    void inWorld() {
        ModConfig c = ModConfig.get();
        time = c.timeWidgetEnabled; pickup = c.pickupWidgetEnabled; tracker = c.itemTrackerEnabled;
        // Copied so that restore can put back the original list after tests replace it or
        // toggleHeld changes it.
        ids = new ArrayList<>(c.itemTrackerIds);
        player = new class_746();
        mc.field_1724 = player;
        mc.field_1687 = world("minecraft:overworld");
        mc.field_1755 = null;
    }

    @AfterEach
    void restore() {
        ModConfig c = ModConfig.get();
        c.timeWidgetEnabled = time; c.pickupWidgetEnabled = pickup; c.itemTrackerEnabled = tracker;
        c.itemTrackerIds = ids;
        mc.field_1724 = null;
        mc.field_1687 = null;
        // notices is static, so without clearing, pickups shown in one test would still be drawn
        // in the next.
        PickupWidgetFeature.notices.clear();
    }

    @Test
    void airWidgetShowsTheSecondsOfBreathLeftOnlyWhileRunningDown() {
        player.air = 150;
        // Air is counted in ticks at 20 per second, so 150 reads 7.5s. At 300 no Air row is drawn,
        // and -20 is clamped to 0.0s.
        assertTrue(hud().contains("Air 7.5s"));
        player.air = 300;
        assertFalse(hud().stream().anyMatch(s -> s.startsWith("Air ")));
        assertEquals("Air 0.0s", AirWidgetFeature.text(-20), "drowning reads zero");
    }

    @Test
    void clockWidgetShowsTheTimeOfDayAndWeather() {
        ModConfig c = ModConfig.get();
        c.timeWidgetEnabled = true;
        mc.field_1687.timeOfDay = 18000; // midnight
        mc.field_1687.raining = true;
        List<String> drawn = hud();
        assertTrue(drawn.contains("00:00") && drawn.contains("Rain"), drawn.toString());
    }

    @Test
    void clockConvertsTicksToHoursIn24And12HourForm() {
        assertEquals("06:00", TimeWeatherWidgetFeature.clock(0, true));
        // Ticks map to hours at 1000 per hour starting from 06:00, so 7500 is 7.5 hours later,
        // 13:30. 18000 wraps to midnight, shown as 12:00 AM in 12-hour form.
        assertEquals("13:30", TimeWeatherWidgetFeature.clock(7500, true));
        assertEquals("12:00 AM", TimeWeatherWidgetFeature.clock(18000, false));
        // 78000 is three whole days plus 6000, and only the remainder, 6000, sets noon.
        assertEquals("12:00 PM", TimeWeatherWidgetFeature.clock(6000 + 24000 * 3, false), "days roll over");
        mc.field_1687.thundering = true;
        mc.field_1687.raining = true;
        // With both rain and thunder set, Thunder is the weather named.
        assertEquals("Thunder", TimeWeatherWidgetFeature.weather(mc.field_1687));
    }

    @Test
    void trackingTheHeldItemCountsItAcrossTheInventory() {
        ModConfig c = ModConfig.get();
        c.itemTrackerEnabled = true;
        c.itemTrackerIds = new ArrayList<>();
        class_1661 inv = player.method_31548();
        inv.method_5447(0, stack("minecraft:diamond", 3));
        inv.method_5447(20, stack("minecraft:diamond", 4));
        // toggleHeld tracks the held item, which here is the diamonds in slot 0.
        ItemTrackerFeature.toggleHeld(mc);
        assertEquals(List.of("minecraft:diamond"), c.itemTrackerIds);
        assertEquals(List.of("Diamond"), ItemTrackerFeature.trackedNames());
        List<String> drawn = hud();
        // The count sums every stack of the item, so 3 in slot 0 and 4 in slot 20 give 7.
        assertTrue(drawn.contains("Diamond") && drawn.contains("7"), drawn.toString());

        ItemTrackerFeature.toggleHeld(mc);
        assertTrue(c.itemTrackerIds.isEmpty(), "a second toggle stops tracking");
        c.itemTrackerIds.add("minecraft:stick");
        c.itemTrackerIds.add("minecraft:coal");
        // clear returns how many ids it removed, 2 here.
        assertEquals(2, ItemTrackerFeature.clear());
        assertTrue(c.itemTrackerIds.isEmpty());
    }

    @Test
    void zeroCountsAreHiddenUnlessShowZero() {
        ModConfig c = ModConfig.get();
        boolean showZero = c.itemTrackerShowZero;
        c.itemTrackerEnabled = true;
        c.itemTrackerIds = new ArrayList<>(List.of("minecraft:emerald"));
        try {
            c.itemTrackerShowZero = false;
            // No emerald is in the inventory, so its count is 0 and the row appears only with
            // itemTrackerShowZero on.
            assertFalse(hud().contains("Emerald"));
            c.itemTrackerShowZero = true;
            assertTrue(hud().contains("Emerald"));
        } finally {
            c.itemTrackerShowZero = showZero;
        }
    }

    @Test
    void itemsArrivingInTheInventoryShowAsPickups() {
        ModConfig c = ModConfig.get();
        c.pickupWidgetEnabled = true;
        class_1661 inv = player.method_31548();
        // This first tick only records a baseline that later ticks compare against.
        PickupWidgetFeature.tick(mc); // baseline
        inv.method_5447(3, stack("minecraft:oak_log", 3));
        PickupWidgetFeature.tick(mc);
        inv.method_5447(3, stack("minecraft:oak_log", 5));
        PickupWidgetFeature.tick(mc);
        // Going from 3 to 5 logs adds 2 to the 3 already shown, giving +5 Oak Log.
        assertTrue(hud().contains("+5 Oak Log"), "a second pickup adds to the row");

        // Items moved while a screen is open are not pickups.
        mc.field_1755 = new net.minecraft.class_437(net.minecraft.class_2561.method_43470("Chest")) {};
        inv.method_5447(4, stack("minecraft:diamond", 1));
        PickupWidgetFeature.tick(mc);
        mc.field_1755 = null;
        // The diamond arrived while the screen was open, and the tick after the screen closes does
        // not report it either.
        PickupWidgetFeature.tick(mc);
        assertFalse(hud().contains("+1 Diamond"));
    }
}
