package cody.bgplus.client.talents;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Reads the player's talent spec from the server's talents window (opened with {@code /talents} or
 * the talents key): every modifier line in the talent items' lore ({@link TalentModifier#fromLore})
 * is added up per stat, giving what the spec as a whole adds. The spec is kept in
 * {@code bgplus/talent-spec.json} so the talents widget shows it after a restart.
 */
@Environment(EnvType.CLIENT)
public final class TalentsFeature {

    private static final Gson GSON = new Gson();
    /** The summed spec, in category then name order. */
    private static List<TalentModifier> spec;
    private static class_437 lastScreen;
    private static int ticksOpen;

    private TalentsFeature() {}

    public static void register() {
        spec();
        ClientTickEvents.END_CLIENT_TICK.register(TalentsFeature::tick);
    }

    private static void tick(class_310 mc) {
        if (mc.field_1755 != lastScreen) { lastScreen = mc.field_1755; ticksOpen = 0; }
        if (!(mc.field_1755 instanceof class_465<?> cs) || !isTalentsTitle(cs.method_25440().getString())) return;
        if (!ModConfig.get().talentProfilesEnabled || !ServerGuard.isAllowed()) return;
        // The contents arrive just after the window; read once they have had a few ticks.
        if (++ticksOpen != 3) return;
        List<TalentModifier> read = readMenu(cs.method_17577());
        if (!read.isEmpty()) setSpec(read);
    }

    static boolean isTalentsTitle(String title) {
        return title.replaceAll("(?i)§[0-9A-FK-OR]", "").trim().toLowerCase(java.util.Locale.ROOT).contains("talents");
    }

    /** Sums the modifiers in the menu's own slots (the player's 36 inventory slots are left out). */
    static List<TalentModifier> readMenu(class_1703 menu) {
        int n = Math.max(0, menu.field_7761.size() - 36);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            class_1799 st = menu.field_7761.get(i).method_7677();
            if (st.method_7960()) continue;
            class_9290 lore = st.method_57824(class_9334.field_49632);
            if (lore == null) continue;
            for (class_2561 l : lore.comp_2400()) lines.add(l.getString());
        }
        return sum(lines);
    }

    /** Adds up the modifier lines per stat; a flat and a percent bump to one stat stay apart. */
    static List<TalentModifier> sum(List<String> loreLines) {
        Map<String, TalentModifier> by = new LinkedHashMap<>();
        for (String line : loreLines) {
            TalentModifier m = TalentModifier.fromLore(line.replaceAll("(?i)§[0-9A-FK-OR]", "").trim());
            if (m == null) continue;
            by.merge(m.name() + (m.relative() ? "%" : ""), m,
                    (a, b) -> new TalentModifier(a.name(), a.value() + b.value(), a.relative(), a.category()));
        }
        List<TalentModifier> out = new ArrayList<>(by.values());
        out.sort(Comparator.comparing((TalentModifier m) -> m.category().ordinal()).thenComparing(TalentModifier::name));
        return out;
    }

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/talent-spec.json");
    }

    /** The last spec read, empty before the talents window was first opened. */
    public static synchronized List<TalentModifier> spec() {
        if (spec == null) {
            spec = new ArrayList<>();
            Path p = file();
            if (Files.exists(p)) {
                try {
                    List<TalentModifier> read = GSON.fromJson(Files.readString(p), new TypeToken<List<TalentModifier>>() {}.getType());
                    if (read != null) for (TalentModifier m : read) if (m != null && m.name() != null && m.category() != null) spec.add(m);
                } catch (IOException | RuntimeException e) {
                    BlockgamePlus.LOGGER.warn("[Blockgame+] Could not read {}: {}", p, e.toString());
                }
            }
        }
        return new ArrayList<>(spec);
    }

    static synchronized void setSpec(List<TalentModifier> s) {
        spec = new ArrayList<>(s);
        Path p = file();
        try {
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(spec));
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not write {}: {}", p, e.toString());
        }
    }
}
