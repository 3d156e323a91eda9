package cody.bgplus.client;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.config.ModConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_3283;

/**
 * At launch, selects the server resource pack the game cached on the last visit (the newest
 * "server/" pack) and reloads resources, so the server's item models and textures are ready
 * before joining instead of loading on the join screen.
 */
@Environment(EnvType.CLIENT)
public final class ServerPackPreloader {
    private ServerPackPreloader() {}

    public static void preload() {
        if (!ModConfig.get().serverPackPreloadEnabled) return;
        Path cache = FabricLoader.getInstance().getGameDir().resolve("downloads");
        Path newest;
        try (Stream<Path> files = Files.walk(cache)) {
            newest = files.filter(Files::isRegularFile).max(Comparator.comparingLong(ServerPackPreloader::modified)).orElse(null);
        } catch (IOException e) {
            return;   // no cache yet
        }
        if (newest == null) return;
        String id = "server/" + cache.relativize(newest).toString().replace('\\', '/');
        class_310 mc = class_310.method_1551();
        class_3283 packs = mc.method_1520();
        packs.method_14445();
        if (packs.method_14441().stream().noneMatch(p -> p.method_14463().equals(id))) return;
        List<String> ids = new ArrayList<>(packs.method_29210());
        if (ids.contains(id)) return;
        ids.add(id);
        packs.method_14447(ids);
        mc.method_1521();
        BlockgamePlus.LOGGER.info("[Blockgame+] Preloaded the cached server pack {}", id);
    }

    private static long modified(Path p) {
        try { return Files.getLastModifiedTime(p).toMillis(); } catch (IOException e) { return 0L; }
    }
}
