/*
 * Runs the talents flow end to end. A screen titled Talents holds paper stacks whose lore lines
 * are modifiers. Client ticks let TalentsFeature sum them into a spec, and a HUD render with
 * TalentWidgetFeature registered draws that spec. Both features are registered once for the class,
 * and each test clears the screen and the player afterwards.
 */
package cody.bgplus.client.talents;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1277;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_465;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TalentsFeatureTest {
    private static final class_310 mc = class_310.method_1551();

    @BeforeAll
    static void register() {
        TestEnv.init();
        TalentsFeature.register();
        new TalentWidgetFeature().register();
    }

    @AfterEach
    void leave() {
        mc.method_1507(null);
        mc.field_1724 = null;
    }

    /**
     * Builds a minecraft:paper stack whose field_49632 component holds each given string as one
     * class_2561 line.
     */
    private static class_1799 talent(String... lore) {
        class_1799 st = new class_1799(class_7923.field_41178.method_17966(class_2960.method_60654("minecraft:paper")).get());
        List<class_2561> lines = new ArrayList<>();
        for (String l : lore) lines.add(class_2561.method_43470(l));
        st.method_57379(class_9334.field_49632, new class_9290(lines));
        return st;
    }

    @Test
    void theTalentsWindowIsSummedIntoTheSpecTheWidgetShows() {
        class_746 p = new class_746();
        mc.field_1724 = p;
        class_1277 inv = new class_1277(54);
        // A leading formatting code and a non-modifier line in the same stack must not stop the
        // first line from parsing.
        inv.method_5447(0, talent("§7+5% Defense (2055%)", "Costs 1 point"));
        inv.method_5447(1, talent("+2.5% Defense (10%)", "+100 Max Health (300)"));
        mc.method_1507(new class_465<>(new class_1707(9, p.method_31548(), inv, 6), p.method_31548(),
                class_2561.method_43470("Talents")));
        // The spec is read only after client ticks run with the Talents screen open.
        for (int i = 0; i < 3; i++) mc.tick();
        List<TalentModifier> spec = TalentsFeature.spec();
        // Two entries result: Defense 5% + 2.5% = 7.5%, and Max Health +100.
        assertEquals(2, spec.size());
        mc.method_1507(null);

        // The class_332 of 427 by 240 collects drawn strings in drawnText, which the assertion
        // searches.
        class_332 g = new class_332(427, 240);
        HudRenderCallback.EVENT.invoker().onHudRender(g, partial -> 0f);
        assertTrue(g.drawnText.containsAll(List.of("Talents", "Defense", "+7.5%", "Max Health", "+100")), g.drawnText.toString());
    }

    @Test
    void flatAndPercentBumpsToOneStatStayApart() {
        List<TalentModifier> s = TalentsFeature.sum(List.of("+5 Defense (5)", "+5% Defense (5%)", "not a modifier"));
        // Flat +5 and +5% Defense stay as two entries, and the third line is skipped, so the size
        // is 2.
        assertEquals(2, s.size());
    }
}
