package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.TrackedDimension;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1707;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_465;

/**
 * Booty tracker: in the Myrk, a chest under the crosshair is recorded as found, and opening a chest
 * whose title holds {@link ModConfig#lootChestName} records it as looted, in
 * {@link BootyStateManager}. {@code /bgplus booty export} writes the chests to
 * {@code bgplus/exports/}, and {@code import} merges such a file back in, so found and looted
 * stashes can be shared between instances.
 */
@Environment(EnvType.CLIENT)
public final class BootyTrackerFeature {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The export file's content. */
    private static final class Export {
        int version = 1;
        long exportedMs;
        List<BootyStateManager.Chest> chests = new ArrayList<>();
    }

    private class_437 lastScreen;
    private class_2338 lastFoundPos;

    public void register() {
        BootyStateManager.get();
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> { lastScreen = null; lastFoundPos = null; });
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
    }

    private void tick(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        ModConfig cfg = ModConfig.get();
        if (!cfg.bootyTrackerEnabled || !ServerGuard.isAllowed()) return;
        String dim = mc.field_1687.method_27983().method_29177().toString();
        if (TrackedDimension.from(dim) != TrackedDimension.MYRK) { lastScreen = mc.field_1755; return; }
        class_2338 target = mc.field_1765 instanceof class_3965 hit ? hit.method_17777() : null;

        // Found: a chest block under the crosshair.
        if (target != null && !target.equals(lastFoundPos)
                && mc.field_1687.method_8320(target).method_26204() instanceof class_2281) {
            lastFoundPos = target;
            BootyStateManager.get().markFound(dim, target.method_10263(), target.method_10264(), target.method_10260());
        }

        // Looted: a Booty chest screen opened on the targeted block.
        if (mc.field_1755 != lastScreen) {
            lastScreen = mc.field_1755;
            if (target != null && mc.field_1755 instanceof class_465<?> cs && cs.method_17577() instanceof class_1707
                    && cfg.lootChestName != null && !cfg.lootChestName.isBlank()
                    && cs.method_25440().getString().contains(cfg.lootChestName)) {
                BootyStateManager.get().markLooted(dim, target.method_10263(), target.method_10264(), target.method_10260());
            }
        }
    }

    static Path exportsDir() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/exports");
    }

    /** Writes every tracked chest to a new file under {@code bgplus/exports/}; returns its name. */
    public static String handleExportCommand(class_310 mc) {
        String name = "booty-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".json";
        Export ex = new Export();
        ex.exportedMs = System.currentTimeMillis();
        ex.chests = BootyStateManager.get().chests();
        Path p = exportsDir().resolve(name);
        try {
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(ex));
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not write {}: {}", p, e.toString());
        }
        return name;
    }

    /**
     * Merges an export from {@code bgplus/exports/<filename>} into the tracker. Returns how many
     * chests were new, or -1 when the file is missing or is not an export.
     */
    public static int handleImportCommand(class_310 mc, String filename) {
        Path p = exportsDir().resolve(filename.trim());
        if (!Files.isRegularFile(p)) return -1;
        try {
            Export ex = GSON.fromJson(Files.readString(p), Export.class);
            if (ex == null || ex.chests == null) return -1;
            return BootyStateManager.get().importChests(ex.chests);
        } catch (IOException | RuntimeException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not import {}: {}", p, e.toString());
            return -1;
        }
    }
}
