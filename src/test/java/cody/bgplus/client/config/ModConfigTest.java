package cody.bgplus.client.config;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;

import java.nio.file.Files;
import java.nio.file.Path;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigHolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each test saves the current settings first and puts that file back (and reloads it) afterwards. */
class ModConfigTest {
    private static Path file;
    private ConfigHolder<ModConfig> holder;
    private String savedText;

    @BeforeAll
    static void init() {
        file = TestEnv.init().resolve("config/bgplus.json");
    }

    @BeforeEach
    void keepCurrentSettings() throws Exception {
        holder = AutoConfig.getConfigHolder(ModConfig.class);
        holder.save();
        savedText = Files.readString(file);
    }

    @AfterEach
    void restoreSettings() throws Exception {
        Files.writeString(file, savedText);
        holder.load();
    }

    @Test
    void changedSettingIsSavedToBgplusJsonAndReadBack() throws Exception {
        ModConfig before = ModConfig.get();
        before.serverFilter = "play.blockgame.info";
        before.cosmeticWeather = ModConfig.CosmeticWeather.THUNDER;
        holder.save();
        assertTrue(Files.readString(file).contains("play.blockgame.info"));

        assertTrue(holder.load());
        ModConfig reloaded = ModConfig.get();
        assertNotSame(before, reloaded);
        assertEquals("play.blockgame.info", reloaded.serverFilter);
        assertEquals(ModConfig.CosmeticWeather.THUNDER, reloaded.cosmeticWeather);
    }

    @Test
    void corruptBgplusJsonFallsBackToDefaults() throws Exception {
        ModConfig.get().serverFilter = "not the default";
        Files.writeString(file, "{ \"serverFilter\": [ broken");

        assertFalse(holder.load());
        ModConfig fallback = ModConfig.get();
        ModConfig defaults = new ModConfig();
        assertEquals(defaults.serverFilter, fallback.serverFilter);
        assertEquals(defaults.cosmeticFog, fallback.cosmeticFog);
        assertEquals(defaults.cosmeticSkyMap, fallback.cosmeticSkyMap);
    }
}
