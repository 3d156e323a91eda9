package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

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

/**
 * Local map capture ({@code mapCaptureEnabled}): every {@code mapCaptureIntervalMs} the chunk the
 * player stands in is sampled, column by column, for its top block and that block's height, and
 * kept as a tile in {@code bgplus/maptiles/<dimension>/<chunkX>_<chunkZ>.json} for the map screens.
 * {@code /bgplus map reset} deletes the current dimension's tiles; the export-map key reports what
 * has been captured.
 */
@Environment(EnvType.CLIENT)
public final class MapExportFeature {

    /** One chunk's samples, x-major: index = localX * 16 + localZ. A column with no block is empty. */
    @Environment(EnvType.CLIENT)
    static final class Tile {
        int cx, cz;
        int[] heights = new int[256];
        String[] blocks = new String[256];
    }

    /** How far above and below the player a column is searched for its top block. */
    private static final int REACH_UP = 48, REACH_DOWN = 64;
    private static final Gson GSON = new Gson();
    private long lastCaptureMs;

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            ModConfig cfg = ModConfig.get();
            if (!cfg.mapCaptureEnabled || mc.field_1724 == null || mc.field_1687 == null || !ServerGuard.isAllowed()) return;
            long now = System.currentTimeMillis();
            if (now - lastCaptureMs < Math.max(100, cfg.mapCaptureIntervalMs)) return;
            lastCaptureMs = now;
            capture(mc);
        });
    }

    static Path tilesDir(class_1937 world) {
        class_2960 id = world.method_27983().method_29177();
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/maptiles")
                .resolve(id.method_12836() + "_" + id.method_12832().replace('/', '_'));
    }

    /** Samples the player's chunk and writes its tile when it changed. */
    static void capture(class_310 mc) {
        class_1937 world = mc.field_1687;
        int px = (int) Math.floor(mc.field_1724.method_23317());
        int py = (int) Math.floor(mc.field_1724.method_23318());
        int pz = (int) Math.floor(mc.field_1724.method_23321());
        Tile t = new Tile();
        t.cx = Math.floorDiv(px, 16);
        t.cz = Math.floorDiv(pz, 16);
        boolean any = false;
        for (int lx = 0; lx < 16; lx++)
            for (int lz = 0; lz < 16; lz++) {
                int i = lx * 16 + lz;
                int x = t.cx * 16 + lx, z = t.cz * 16 + lz;
                for (int y = py + REACH_UP; y >= py - REACH_DOWN; y--) {
                    var state = world.method_8320(new class_2338(x, y, z));
                    if (state.method_26215()) continue;
                    class_2960 bid = class_7923.field_41175.method_10221(state.method_26204());
                    t.heights[i] = y;
                    t.blocks[i] = bid == null ? "?" : bid.toString();
                    any = true;
                    break;
                }
            }
        if (!any) return;
        Path p = tilesDir(world).resolve(t.cx + "_" + t.cz + ".json");
        try {
            if (Files.exists(p)) {
                Tile old = GSON.fromJson(Files.readString(p), Tile.class);
                if (old != null && Arrays.equals(old.heights, t.heights) && Arrays.equals(old.blocks, t.blocks)) return;
            }
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(t));
        } catch (IOException | RuntimeException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not write map tile {}: {}", p, e.toString());
        }
    }

    private static int countTiles(Path dir) {
        if (!Files.isDirectory(dir)) return 0;
        try (Stream<Path> s = Files.list(dir)) {
            return (int) s.filter(f -> f.getFileName().toString().endsWith(".json")).count();
        } catch (IOException e) {
            return 0;
        }
    }

    /** Deletes this dimension's local tiles; returns how many, or -1 outside a world or on failure. */
    public static int resetLocalTiles() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return -1;
        Path dir = tilesDir(mc.field_1687);
        if (!Files.isDirectory(dir)) return 0;
        int n = 0;
        try (Stream<Path> s = Files.list(dir)) {
            for (Path f : (Iterable<Path>) s::iterator) {
                if (!f.getFileName().toString().endsWith(".json")) continue;
                Files.delete(f);
                n++;
            }
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Map reset failed in {}: {}", dir, e.toString());
            return -1;
        }
        return n;
    }

    /** Tells the player whether capture is on and how many tiles this dimension has. */
    public static void status(class_310 mc) {
        if (mc.field_1724 == null) return;
        ModConfig cfg = ModConfig.get();
        int n = mc.field_1687 == null ? 0 : countTiles(tilesDir(mc.field_1687));
        mc.field_1724.method_7353(class_2561.method_43470("§e[Blockgame+] Map capture "
                + (cfg.mapCaptureEnabled ? "§aon" : "§coff") + "§e: §f" + n + "§e tile(s) saved for this dimension in §fbgplus/maptiles/§e."), false);
    }
}
