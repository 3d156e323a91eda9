package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.LootStatsTracker;
import cody.bgplus.client.stats.TrackedDimension;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Structure discovery by block prints. A print is a structure's name and the blocks it is built
 * from, each with the least count that must be near. Every two seconds in the Myrk the blocks
 * around the player are counted, and a print whose entries are met to at least
 * {@link ModConfig#structureScanThreshold} percent is a find: it is kept (in
 * {@code bgplus/structures.json}) with its place, and cued with a sound and a message over the
 * hotbar. The Ruined Portal print is built in ({@code structurePortalDetect}); more prints are read
 * from {@code bgplus/structure-prints.json} ({@code [{"name": ..., "blocks": {"minecraft:id": n}}]}).
 * The loot recorder names Myrk chests after a find near them.
 */
@Environment(EnvType.CLIENT)
public final class StructurePrintFeature {

    /** A known structure and its blocks. */
    @Environment(EnvType.CLIENT)
    static final class Print {
        String name;
        Map<String, Integer> blocks = new LinkedHashMap<>();
    }

    /** A structure found in the world. */
    @Environment(EnvType.CLIENT)
    static final class Found {
        String name;
        String dim;
        int x, y, z;
        long foundMs;
    }

    /** Scan reach around the player: horizontal radius and half height, in blocks. */
    private static final int SCAN_R = 12, SCAN_H = 8;
    /** A find within this many blocks of an earlier find of the same structure is the same one. */
    private static final int SAME_RADIUS = 48;
    private static final int SCAN_EVERY_TICKS = 40;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    static final Print PORTAL = portal();
    private static final List<Found> found = new ArrayList<>();
    private static boolean loaded;
    private int ticks;

    private static Print portal() {
        Print p = new Print();
        p.name = "Ruined Portal";
        p.blocks.put("minecraft:obsidian", 4);
        p.blocks.put("minecraft:crying_obsidian", 1);
        p.blocks.put("minecraft:netherrack", 2);
        p.blocks.put("minecraft:magma_block", 1);
        return p;
    }

    public void register() {
        ensureLoaded();
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (++ticks < SCAN_EVERY_TICKS) return;
            ticks = 0;
            scan(mc);
        });
    }

    private static Path foundFile() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/structures.json");
    }

    private static Path printsFile() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/structure-prints.json");
    }

    private static synchronized void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        Path p = foundFile();
        if (!Files.exists(p)) return;
        try {
            List<Found> read = GSON.fromJson(Files.readString(p), new TypeToken<List<Found>>() {}.getType());
            if (read != null) for (Found f : read) if (f != null && f.name != null) found.add(f);
        } catch (IOException | RuntimeException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not read {}: {}", p, e.toString());
        }
    }

    private static synchronized void save() {
        Path p = foundFile();
        try {
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(found));
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not write {}: {}", p, e.toString());
        }
    }

    /** The prints in force: the portal print (when enabled), then the user's file. */
    static List<Print> prints(ModConfig cfg) {
        List<Print> out = new ArrayList<>();
        if (cfg.structurePortalDetect) out.add(PORTAL);
        Path p = printsFile();
        if (Files.exists(p)) {
            try {
                List<Print> read = GSON.fromJson(Files.readString(p), new TypeToken<List<Print>>() {}.getType());
                if (read != null) for (Print pr : read) if (pr != null && pr.name != null && pr.blocks != null && !pr.blocks.isEmpty()) out.add(pr);
            } catch (IOException | RuntimeException e) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] Could not read {}: {}", p, e.toString());
            }
        }
        return out;
    }

    /** Percent of the print's entries whose block count is met. */
    static int score(Print print, Map<String, Integer> counts) {
        int met = 0;
        for (Map.Entry<String, Integer> e : print.blocks.entrySet())
            if (counts.getOrDefault(e.getKey(), 0) >= e.getValue()) met++;
        return met * 100 / print.blocks.size();
    }

    static void scan(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null || !ServerGuard.isAllowed()) return;
        ModConfig cfg = ModConfig.get();
        if (!cfg.structureScanEnabled) return;
        class_1937 world = mc.field_1687;
        String dim = world.method_27983().method_29177().toString();
        if (TrackedDimension.from(dim) != TrackedDimension.MYRK) return;
        List<Print> prints = prints(cfg);
        if (prints.isEmpty()) return;

        int px = (int) Math.floor(mc.field_1724.method_23317());
        int py = (int) Math.floor(mc.field_1724.method_23318());
        int pz = (int) Math.floor(mc.field_1724.method_23321());
        Map<String, Integer> counts = new HashMap<>();
        for (int x = px - SCAN_R; x <= px + SCAN_R; x++)
            for (int z = pz - SCAN_R; z <= pz + SCAN_R; z++)
                for (int y = py - SCAN_H; y <= py + SCAN_H; y++) {
                    class_2960 id = class_7923.field_41175.method_10221(world.method_8320(new class_2338(x, y, z)).method_26204());
                    if (id != null) counts.merge(id.toString(), 1, Integer::sum);
                }
        for (Print pr : prints) {
            if (score(pr, counts) < cfg.structureScanThreshold) continue;
            if (knownNear(pr.name, dim, px, pz)) continue;
            Found f = new Found();
            f.name = pr.name; f.dim = dim; f.x = px; f.y = py; f.z = pz;
            f.foundMs = System.currentTimeMillis();
            synchronized (StructurePrintFeature.class) { found.add(f); }
            save();
            cue(mc, cfg, f);
        }
    }

    private static synchronized boolean knownNear(String name, String dim, int x, int z) {
        for (Found f : found) {
            long dx = f.x - x, dz = f.z - z;
            if (f.name.equals(name) && f.dim.equals(dim) && dx * dx + dz * dz <= (long) SAME_RADIUS * SAME_RADIUS) return true;
        }
        return false;
    }

    private static void cue(class_310 mc, ModConfig cfg, Found f) {
        if (cfg.structureCueSound) {
            float vol = Math.max(0, Math.min(100, cfg.structureCueVolume)) / 100f;
            if (cfg.structureCueSoundSource == ModConfig.SoundSource.CUSTOM)
                CustomSoundPlayer.play(CustomSoundPlayer.soundDir("structure-sounds"), cfg.structureCueSoundFile, vol);
            else
                CustomSoundPlayer.playVanilla(cfg.structureCueVanillaSound, vol);
        }
        if (cfg.structureCueToast && mc.field_1724 != null)
            mc.field_1724.method_7353(class_2561.method_43470("§6[Blockgame+] Structure found: §f" + f.name
                    + " §7(" + f.x + ", " + f.z + ")"), true);
    }

    /** The nearest structure found within {@code radius} blocks of (x, z) horizontally, or null. */
    @Nullable
    public static synchronized String detectedNameNear(int x, int z, int radius) {
        ensureLoaded();
        Found best = null;
        long bestD = (long) radius * radius;
        for (Found f : found) {
            long dx = f.x - x, dz = f.z - z, d = dx * dx + dz * dz;
            if (d <= bestD) { best = f; bestD = d; }
        }
        return best == null ? null : best.name;
    }

    /** Drops finds from before the current Myrk cycle; returns how many. */
    public static synchronized int pruneOldCycle() {
        ensureLoaded();
        long start = LootStatsTracker.currentMyrkCycleStartMs();
        int before = found.size();
        found.removeIf(f -> f.foundMs < start);
        int removed = before - found.size();
        if (removed > 0) save();
        return removed;
    }

    /** Forgets every find. */
    public static synchronized void clearScans() {
        ensureLoaded();
        found.clear();
        save();
    }
}
