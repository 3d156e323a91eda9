/*
 * Checks the values CosmeticFeature computes from ModConfig's cosmetic settings, which the world
 * mixins return in place of the client world's own: time of day, forced rain and thunder, sky
 * effects per dimension, a forced biome, and photo mode's hiding and fog. save copies every
 * cosmetic field the tests touch, including a copy of the sky map list. restore writes them back,
 * invalidates the cached forced biome and clears the world, so settings don't leak from one test
 * to the next.
 */
package cody.bgplus.client.mixin;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.CosmeticFeature;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1959;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5294;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_6880;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The world cosmetics the mixins put in place of the client world's own answers. */
class CosmeticOverridesTest {
    private static final class_310 mc = class_310.method_1551();
    private ModConfig.CosmeticTime time;
    private ModConfig.CosmeticWeather weather;
    private boolean skyEnabled, skyVanilla, photo;
    private ModConfig.CosmeticFog fog;
    private List<String> skyMap;
    private String biome;

    @BeforeAll
    static void env() { TestEnv.init(); }

    @BeforeEach
    void save() {
        ModConfig c = ModConfig.get();
        time = c.cosmeticTime; weather = c.cosmeticWeather; skyEnabled = c.cosmeticSkyEnabled; skyVanilla = c.cosmeticSkyVanilla;
        // The sky map is copied, so restoring brings back the old contents even if the list is
        // changed in place.
        skyMap = new ArrayList<>(c.cosmeticSkyMap); biome = c.cosmeticForceBiome; photo = c.cosmeticPhotoMode; fog = c.cosmeticFog;
        mc.serverEntry = null;
    }

    @AfterEach
    void restore() {
        ModConfig c = ModConfig.get();
        c.cosmeticTime = time; c.cosmeticWeather = weather; c.cosmeticSkyEnabled = skyEnabled; c.cosmeticSkyVanilla = skyVanilla;
        c.cosmeticSkyMap = skyMap; c.cosmeticForceBiome = biome; c.cosmeticPhotoMode = photo; c.cosmeticFog = fog;
        CosmeticFeature.invalidateBiome();
        mc.field_1687 = null;
    }

    static class_638 world(String dim) {
        return new class_638(class_5321.method_29179(class_5321.method_29180(class_2960.method_60654("minecraft:dimension")),
                class_2960.method_60654(dim)));
    }

    @Test
    void theOverridesTheMixinsApplyFollowTheSettings() {
        // WorldCosmeticMixin / ClientWorldSkyMixin return these in place of the client world's own
        // answers (their handlers need the host's mixin runtime, so the decisions are read here).
        ModConfig c = ModConfig.get();
        class_638 w = world("minecraft:overworld");
        // Day 3 plus 500 ticks. MIDNIGHT keeps the day count and sets the time within the day to
        // 18000, which gives 3 * 24000 + 18000.
        w.timeOfDay = 24000 * 3 + 500;
        c.cosmeticTime = ModConfig.CosmeticTime.MIDNIGHT;
        assertTrue(CosmeticFeature.timeActive());
        assertEquals(24000L * 3 + 18000, CosmeticFeature.effectiveDayTime(w.method_8532()));

        c.cosmeticWeather = ModConfig.CosmeticWeather.THUNDER;
        assertTrue(CosmeticFeature.weatherActive());
        // THUNDER forces both the rain and thunder levels to 1.
        assertEquals(1f, CosmeticFeature.forcedRain());
        assertEquals(1f, CosmeticFeature.forcedThunder());

        // The overworld is mapped to the End sky, and with the vanilla swap on, effectsFor gives
        // End effects. The world's own method_28103 still returns overworld effects.
        CosmeticFeature.setSky("minecraft:overworld", CosmeticFeature.SkyChoice.END);
        c.cosmeticSkyVanilla = true;
        assertTrue(CosmeticFeature.skySwapVanillaActive());
        class_5294 sky = CosmeticFeature.effectsFor(CosmeticFeature.skyForDim(w.method_27983().method_29177().toString()));
        assertInstanceOf(class_5294.class_5295.class, sky, "the overworld draws the End's sky");
        assertInstanceOf(class_5294.class_5297.class, w.method_28103(), "its own effects stay the overworld's");

        mc.field_1687 = w;
        c.cosmeticForceBiome = "minecraft:swamp";
        // The forced biome is cached, so it is invalidated here to be rebuilt from the new id.
        CosmeticFeature.invalidateBiome();
        assertTrue(CosmeticFeature.isBiomeForced());
        class_6880<class_1959> b = CosmeticFeature.forcedBiome();
        assertEquals("minecraft:swamp", b.method_55840());
    }

    @Test
    void photoModeHidesEntitiesAndFog() {
        ModConfig c = ModConfig.get();
        c.cosmeticPhotoMode = true;
        // Fog is set to NORMAL, but photo mode reports NONE regardless.
        c.cosmeticFog = ModConfig.CosmeticFog.NORMAL;
        assertTrue(CosmeticFeature.hidePlayers());
        assertTrue(CosmeticFeature.hideMobs());
        assertEquals(ModConfig.CosmeticFog.NONE, CosmeticFeature.fogMode());
    }
}
