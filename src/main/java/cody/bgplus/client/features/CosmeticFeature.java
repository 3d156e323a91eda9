package cody.bgplus.client.features;

import cody.bgplus.client.config.ModConfig;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1959;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5294;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

/**
 * Cosmetic overrides that affect ONLY your own view (time of day,
 * weather, sky/atmosphere palettes) plus photo mode (hide other entities,
 * hide nametags, fog clearing).
 *
 * <p>Nothing here writes to server-owned values.
 */
@Environment(EnvType.CLIENT)
public final class CosmeticFeature {
    private CosmeticFeature() {}

    // ===== Time-of-day override =====

    /** Frozen game tick when {@link ModConfig#cosmeticFreezeTime} is true. */
    private static long frozenDayTime = -1L;

    /** Returns the day-time tick (0..24000 with overflow) the sky/world
     *  should render as. */
    public static long effectiveDayTime(long real) {
        ModConfig c = ModConfig.get();
        if (c.cosmeticTime != ModConfig.CosmeticTime.OFF) {
            // Dropping the captured tick means a later switch from a preset to freeze captures the
            // current time, not a stale one.
            frozenDayTime = -1L;
            // Keep the current in-world day offset; just pin time of day.
            long base = real - Math.floorMod(real, 24000L);
            return base + presetTicks(c.cosmeticTime);
        }
        if (c.cosmeticFreezeTime) {
            // The -1 sentinel means nothing is captured yet, so the first call after freeze is
            // enabled pins the tick it sees.
            if (frozenDayTime < 0) frozenDayTime = real;
            return frozenDayTime;
        }
        // Reset so that the next time freeze is enabled, it captures a fresh tick.
        frozenDayTime = -1L;
        return real;
    }

    private static long presetTicks(ModConfig.CosmeticTime t) {
        return switch (t) {
            case NOON -> 6000;
            case DUSK -> 12000;
            case MIDNIGHT -> 18000;
            case DAWN -> 23000;
            case GOLDEN_HOUR -> 1000;
            case BLUE_HOUR -> 13000;
            default -> -1;
        };
    }

    /** True when a time preset or time freeze is active. */
    public static boolean timeActive() {
        ModConfig c = ModConfig.get();
        return c.cosmeticTime != ModConfig.CosmeticTime.OFF
            || c.cosmeticFreezeTime;
    }

    // ===== Weather override =====

    /** {@code -1} when off, otherwise the rain gradient to force (0 or 1). */
    public static float forcedRain() {
        return switch (ModConfig.get().cosmeticWeather) {
            case CLEAR -> 0f;
            case RAIN, THUNDER -> 1f;
            default -> -1f;
        };
    }

    /** {@code -1} when off, otherwise the thunder gradient to force (0 or 1). */
    public static float forcedThunder() {
        return switch (ModConfig.get().cosmeticWeather) {
            case THUNDER -> 1f;
            case CLEAR, RAIN -> 0f;
            default -> -1f;
        };
    }

    public static boolean weatherActive() {
        return ModConfig.get().cosmeticWeather != ModConfig.CosmeticWeather.OFF;
    }

    // ===== Sky swap =====
    // Cached dimension-effects instances, one per SkyChoice, used to render a
    // dimension with another dimension's sky when the per-dim map asks for it.

    /** What kind of sky the player has asked this dimension to render. */
    @Environment(EnvType.CLIENT)
    public enum SkyChoice { END, NETHER, OVERWORLD }

    private static class_5294 endEffects;
    private static class_5294 netherEffects;
    private static class_5294 overworldEffects;

    /** Lazy singleton for the requested {@link SkyChoice}. */
    public static class_5294 effectsFor(SkyChoice s) {
        return switch (s) {
            case END -> {
                // Each effects instance is built on first request and reused after that.
                if (endEffects == null) endEffects = new class_5294.class_5295();
                yield endEffects;
            }
            case OVERWORLD -> {
                if (overworldEffects == null) overworldEffects = new class_5294.class_5297();
                yield overworldEffects;
            }
            case NETHER -> {
                if (netherEffects == null) netherEffects = new class_5294.class_5296();
                yield netherEffects;
            }
        };
    }

    /** True when the sky swap is enabled, the vanilla option is on and at
     *  least one dimension is mapped in the per-dim config. */
    public static boolean skySwapVanillaActive() {
        ModConfig c = ModConfig.get();
        return c.cosmeticSkyEnabled && c.cosmeticSkyVanilla
            && !c.cosmeticSkyMap.isEmpty();
    }

    /** Read the per-dim sky map; null if a dim isn't configured. */
    public static SkyChoice skyForDim(String dimId) {
        ModConfig c = ModConfig.get();
        if (!c.cosmeticSkyEnabled) return null;
        for (String e : c.cosmeticSkyMap) {
            // Entries are "<dimId> <CHOICE>". Splitting at the last space lets the dim id contain
            // spaces, and sp <= 0 skips entries with no space or a leading one. The first matching
            // entry with a recognised choice wins. A match with an unknown choice is skipped, and
            // later entries are still checked.
            int sp = e.lastIndexOf(' ');
            if (sp <= 0) continue;
            if (!e.substring(0, sp).equals(dimId)) continue;
            String t = e.substring(sp + 1).trim();
            if (t.equalsIgnoreCase("END"))     return SkyChoice.END;
            if (t.equalsIgnoreCase("NETHER"))  return SkyChoice.NETHER;
            if (t.equalsIgnoreCase("OVERWORLD")) return SkyChoice.OVERWORLD;
        }
        return null;
    }

    // ===== Biome spoof =====

    public static boolean isBiomeForced() {
        // An empty id means no spoof; forcedBiome returns null in the same case.
        return !ModConfig.get().cosmeticForceBiome.isEmpty();
    }

    /** Memoised biome lookup: caches the resolved holder together with the
     *  source string and only re-resolves when the source changes. */
    private static String cachedBiomeId;
    private static class_6880<class_1959> cachedBiome;

    /**
     * Forces the next forcedBiome call to re-resolve even when the configured id is unchanged.
     */
    public static void invalidateBiome() { cachedBiomeId = null; cachedBiome = null; }

    @SuppressWarnings("unchecked")
    public static class_6880<class_1959> forcedBiome() {
        String id = ModConfig.get().cosmeticForceBiome;
        if (id.isEmpty()) return null;
        class_310 mc = class_310.method_1551();
        // With no world loaded this returns null and leaves the cache as it was.
        if (mc.field_1687 == null) return null;
        // A null cached result is re-resolved on every call, so an id that failed earlier is
        // retried rather than remembered as missing.
        if (!id.equals(cachedBiomeId) || cachedBiome == null) {
            class_2960 rl = class_2960.method_12829(id);
            cachedBiome = rl == null ? null : (class_6880<class_1959>)
                mc.field_1687.method_30349().method_46759(class_7924.field_41236)
                    .flatMap(r -> r.method_10223(rl)).map(h -> (class_6880<class_1959>) h)
                    .orElse(null);
            cachedBiomeId = id;
        }
        return cachedBiome;
    }

    // ===== Photo mode (hide entities + hide nametags + Fog OFF) =====

    public static boolean photoMode() { return ModConfig.get().cosmeticPhotoMode; }
    public static boolean hidePlayers() { return ModConfig.get().cosmeticHidePlayers || photoMode(); }
    public static boolean hideMobs() { return ModConfig.get().cosmeticHideMobs || photoMode(); }

    /** Photo Mode always hides nametags; the standalone toggle covers the
     *  rest of the time. */
    public static boolean hideNametags() {
        ModConfig c = ModConfig.get();
        return c.cosmeticHideNametags || c.cosmeticPhotoMode;
    }

    /** Reports the requested fog mode; photo mode turns fog off. */
    public static ModConfig.CosmeticFog fogMode() {
        return photoMode() ? ModConfig.CosmeticFog.NONE : ModConfig.get().cosmeticFog;
    }

    /** Toggle photo-mode on/off, also pushing the hide-HUD flag onto the
     *  vanilla options, then save the config. */
    public static void togglePhotoMode() {
        ModConfig c = ModConfig.get();
        c.cosmeticPhotoMode = !c.cosmeticPhotoMode;
        class_310 mc = class_310.method_1551();
        // The flag is set to the new photo-mode state instead of being flipped, so the two end up
        // matching even if they differed before.
        if (mc.field_1690 != null) mc.field_1690.field_1842 = c.cosmeticPhotoMode;
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    // ===== Per-dim sky map setter =====

    public static void setSky(String dimId, SkyChoice choice) {
        ModConfig c = ModConfig.get();
        // Uses the same split as skyForDim, so every entry for this dim is removed and at most one
        // remains. A null choice only clears the mapping and leaves cosmeticSkyEnabled as it was.
        c.cosmeticSkyMap.removeIf(e -> {
            int sp = e.lastIndexOf(' ');
            return sp > 0 && e.substring(0, sp).equals(dimId);
        });
        if (choice != null) {
            // choice.name() is upper case, which skyForDim parses back case-insensitively.
            c.cosmeticSkyMap.add(dimId + " " + choice.name());
            c.cosmeticSkyEnabled = true;
        }
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }
}
