/*
 * Tests the cosmetic overrides, which read their settings directly from the shared ModConfig
 * instance: time presets and freezing through effectiveDayTime, weather through forcedRain and
 * forcedThunder, per-dimension skies through setSky and skyForDim, a forced biome resolved in the
 * loaded world, and the photo-mode toggle. Each test edits the live config, so snapshot and
 * restore wrap every test. The tests that persist a change parse the JSON file written under the
 * test game directory.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.CosmeticFeature.SkyChoice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CosmeticFeatureTest {
    /**
     * Saved config JSON under the game directory from TestEnv.init, parsed by tests to prove a
     * change was written.
     */
    private static Path configFile;
    private ModConfig c;
    private ModConfig.CosmeticTime time;
    private boolean freeze, skyEnabled, photo, hideTags;
    private ModConfig.CosmeticWeather weather;
    private List<String> skyMap;
    private String biome;

    @BeforeAll
    static void init() {
        configFile = TestEnv.init().resolve("config/bgplus.json");
    }

    @BeforeEach
    void snapshot() {
        c = ModConfig.get();
        time = c.cosmeticTime; freeze = c.cosmeticFreezeTime; weather = c.cosmeticWeather;
        // The sky map is copied because tests replace or empty the list, and restore must put back
        // the original contents.
        skyEnabled = c.cosmeticSkyEnabled; skyMap = new ArrayList<>(c.cosmeticSkyMap);
        photo = c.cosmeticPhotoMode; hideTags = c.cosmeticHideNametags; biome = c.cosmeticForceBiome;
    }

    @AfterEach
    void restore() {
        c.cosmeticTime = time; c.cosmeticFreezeTime = freeze; c.cosmeticWeather = weather;
        c.cosmeticSkyEnabled = skyEnabled; c.cosmeticSkyMap = skyMap;
        c.cosmeticPhotoMode = photo; c.cosmeticHideNametags = hideTags; c.cosmeticForceBiome = biome;
        CosmeticFeature.effectiveDayTime(0); // drops any captured frozen tick
        CosmeticFeature.invalidateBiome();
        // Saving the restored values rewrites the config file, so a test that reads the file later
        // does not see another test's leftovers.
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    @Test
    void timePresetPinsTimeOfDayButKeepsTheDay() {
        c.cosmeticTime = ModConfig.CosmeticTime.NOON;
        assertTrue(CosmeticFeature.timeActive());
        // Only the time within the day is replaced: 65000 is day 2 plus 17000, and NOON turns it
        // into day 2 plus 6000, which is 54000.
        assertEquals(2 * 24000 + 6000, CosmeticFeature.effectiveDayTime(2 * 24000 + 17000));

        c.cosmeticTime = ModConfig.CosmeticTime.OFF;
        assertFalse(CosmeticFeature.timeActive());
        assertEquals(12345, CosmeticFeature.effectiveDayTime(12345));
    }

    @Test
    void freezeHoldsTheFirstTickSeenAndRecapturesAfterBeingTurnedOff() {
        c.cosmeticTime = ModConfig.CosmeticTime.OFF;
        c.cosmeticFreezeTime = true;
        assertEquals(1000, CosmeticFeature.effectiveDayTime(1000));
        // The first tick seen, 1000, is captured and returned again while the real tick moves on
        // to 5000.
        assertEquals(1000, CosmeticFeature.effectiveDayTime(5000));

        c.cosmeticFreezeTime = false;
        assertEquals(6000, CosmeticFeature.effectiveDayTime(6000));
        c.cosmeticFreezeTime = true;
        // Turning freeze off dropped the capture, so turning it back on captures the new tick 7000
        // rather than the old 1000.
        assertEquals(7000, CosmeticFeature.effectiveDayTime(7000));

        // a preset in between also drops the stale capture
        c.cosmeticTime = ModConfig.CosmeticTime.DUSK;
        CosmeticFeature.effectiveDayTime(8000);
        c.cosmeticTime = ModConfig.CosmeticTime.OFF;
        assertEquals(9000, CosmeticFeature.effectiveDayTime(9000));
    }

    @Test
    void weatherOverrideForcesRainAndThunderGradients() {
        c.cosmeticWeather = ModConfig.CosmeticWeather.OFF;
        assertFalse(CosmeticFeature.weatherActive());
        // -1 means no override, and each active preset sets rain and thunder to 0 or 1, with
        // THUNDER raising both.
        assertEquals(-1f, CosmeticFeature.forcedRain());
        assertEquals(-1f, CosmeticFeature.forcedThunder());

        c.cosmeticWeather = ModConfig.CosmeticWeather.CLEAR;
        assertTrue(CosmeticFeature.weatherActive());
        assertEquals(0f, CosmeticFeature.forcedRain());
        assertEquals(0f, CosmeticFeature.forcedThunder());

        c.cosmeticWeather = ModConfig.CosmeticWeather.RAIN;
        assertEquals(1f, CosmeticFeature.forcedRain());
        assertEquals(0f, CosmeticFeature.forcedThunder());

        c.cosmeticWeather = ModConfig.CosmeticWeather.THUNDER;
        assertEquals(1f, CosmeticFeature.forcedRain());
        assertEquals(1f, CosmeticFeature.forcedThunder());
    }

    @Test
    void setSkyMapsOneDimensionAndIsSaved() throws Exception {
        c.cosmeticSkyEnabled = false;
        c.cosmeticSkyMap = new ArrayList<>();
        String dim = "minecraft:the_end";

        CosmeticFeature.setSky(dim, SkyChoice.NETHER);
        // Entries are stored as the dimension id, a space and the choice name, and a second setSky
        // for the same dimension replaces the first instead of adding a line. The call also turns
        // on the master switch, which was off.
        CosmeticFeature.setSky(dim, SkyChoice.OVERWORLD);

        assertTrue(c.cosmeticSkyEnabled);
        assertEquals(List.of(dim + " OVERWORLD"), c.cosmeticSkyMap, "replaced, not stacked");
        assertEquals(SkyChoice.OVERWORLD, CosmeticFeature.skyForDim(dim));
        assertNull(CosmeticFeature.skyForDim("minecraft:overworld"));
        JsonObject saved = JsonParser.parseString(Files.readString(configFile)).getAsJsonObject();
        assertEquals(dim + " OVERWORLD", saved.getAsJsonArray("cosmeticSkyMap").get(0).getAsString());

        CosmeticFeature.setSky(dim, null);
        assertNull(CosmeticFeature.skyForDim(dim));
        assertTrue(c.cosmeticSkyMap.isEmpty());
    }

    @Test
    void skyMapParsingSkipsBadEntriesAndHonoursTheMasterSwitch() {
        c.cosmeticSkyEnabled = true;
        c.cosmeticSkyMap = new ArrayList<>(List.of("NETHER", " END", "my dim FOO", "my dim end", "my dim NETHER"));
        // NETHER has no dimension part and " END" has an empty one, so neither matches "my dim".
        // FOO is not a known choice and is skipped, and "end" matches END despite its case and
        // wins over the later NETHER entry.
        assertEquals(SkyChoice.END, CosmeticFeature.skyForDim("my dim"), "unknown choice skipped, first valid wins");
        assertNull(CosmeticFeature.skyForDim(""));

        c.cosmeticSkyEnabled = false;
        // With the switch off, skyForDim returns null even though valid entries remain.
        assertNull(CosmeticFeature.skyForDim("my dim"));
    }

    @Test
    void forcedBiomeResolvesTheConfiguredIdInTheWorld() {
        class_310 mc = class_310.method_1551();
        class_638 oldWorld = mc.field_1687;
        try {
            CosmeticFeature.invalidateBiome();
            c.cosmeticForceBiome = "minecraft:desert";
            mc.field_1687 = null;
            assertTrue(CosmeticFeature.isBiomeForced());
            // isBiomeForced looks only at the configured id, while forcedBiome also needs a world
            // to resolve the id in and returns null without one.
            assertNull(CosmeticFeature.forcedBiome(), "no world loaded");

            mc.field_1687 = new class_638(new class_5321<class_1937>(class_7924.field_41236.value(),
                    class_2960.method_60654("minecraft:overworld")));
            class_6880<class_1959> desert = CosmeticFeature.forcedBiome();
            assertEquals(class_2960.method_60654("minecraft:desert"), ((class_6880.class_6883<class_1959>) desert).id());
            assertNotNull(desert.comp_349());

            c.cosmeticForceBiome = "minecraft:plains";
            // Changing the id after a lookup yields the new biome without a call to
            // invalidateBiome, so an earlier result does not outlive a config change.
            class_6880<class_1959> plains = CosmeticFeature.forcedBiome();
            assertEquals(class_2960.method_60654("minecraft:plains"), ((class_6880.class_6883<class_1959>) plains).id());

            c.cosmeticForceBiome = "Not A Biome!";
            assertNull(CosmeticFeature.forcedBiome());

            c.cosmeticForceBiome = "";
            assertFalse(CosmeticFeature.isBiomeForced());
            assertNull(CosmeticFeature.forcedBiome());
        } finally {
            mc.field_1687 = oldWorld;
        }
    }

    @Test
    void photoModeToggleSyncsHiddenHudHidesNametagsAndSaves() throws Exception {
        class_310 mc = class_310.method_1551();
        boolean oldHud = mc.field_1690.field_1842;
        try {
            c.cosmeticPhotoMode = false;
            c.cosmeticHideNametags = false;
            // field_1842 already true while photo mode is off shows that the toggle writes the new
            // mode into the field instead of flipping it, since a flip would have left it false.
            mc.field_1690.field_1842 = true; // out of step before the toggle
            assertFalse(CosmeticFeature.hideNametags());

            CosmeticFeature.togglePhotoMode();
            assertTrue(c.cosmeticPhotoMode);
            assertTrue(mc.field_1690.field_1842);
            // Nametags are hidden because of photo mode alone, since cosmeticHideNametags stays
            // false throughout.
            assertTrue(CosmeticFeature.hideNametags());
            // The toggle also saves the config, so the file already holds the new flag.
            assertTrue(JsonParser.parseString(Files.readString(configFile)).getAsJsonObject()
                    .get("cosmeticPhotoMode").getAsBoolean());

            CosmeticFeature.togglePhotoMode();
            assertFalse(c.cosmeticPhotoMode);
            assertFalse(mc.field_1690.field_1842);
            assertFalse(CosmeticFeature.hideNametags());
        } finally {
            mc.field_1690.field_1842 = oldHud;
        }
    }
}
