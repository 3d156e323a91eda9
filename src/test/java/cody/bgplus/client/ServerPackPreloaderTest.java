/*
 * Checks that ServerPackPreloader.preload selects the most recently modified cached server pack
 * under the run folder's downloads directory. BgiItemModels must then map a bgi ITEM_ID to that
 * pack's item model. A second test checks that nothing is selected when the setting is off. The
 * selection is read back from mc's pack list and cleared afterwards.
 */
package cody.bgplus.client;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.itemmodel.BgiItemModels;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.junit.jupiter.api.Test;

class ServerPackPreloaderTest {
    /**
     * Writes a zip with a single empty-JSON entry. Closing the streams before returning finishes
     * the archive so preload can read it.
     */
    private static void zip(Path file, String entry) throws Exception {
        Files.createDirectories(file.getParent());
        try (OutputStream os = Files.newOutputStream(file); ZipOutputStream z = new ZipOutputStream(os)) {
            z.putNextEntry(new ZipEntry(entry));
            z.write("{}".getBytes());
            z.closeEntry();
        }
    }

    @Test
    void theNewestCachedServerPackIsSelectedAtLaunchSoItsItemModelsAreKnown() throws Exception {
        Path run = TestEnv.init();
        // Other tests may already have set BgiItemModels up, so init runs only if it is not ready.
        if (!BgiItemModels.isReady()) BgiItemModels.init();
        Path old = run.resolve("downloads/aaaa/oldhash");
        zip(old, "assets/blockgame/items/old_sword.json");
        // The old pack's time is set to 1000 ms after the epoch, so the pack written next is newer
        // by modification time.
        Files.setLastModifiedTime(old, java.nio.file.attribute.FileTime.fromMillis(1_000));
        zip(run.resolve("downloads/bbbb/newhash"), "assets/blockgame/items/ruby_sword.json");
        try {
            ServerPackPreloader.preload();
            // The selected pack is listed as server/ followed by its folder and file name under
            // downloads.
            assertTrue(class_310.method_1551().method_1520().method_29210().contains("server/bbbb/newhash"));

            class_1799 stack = new class_1799(class_7923.field_41178.method_17966(class_2960.method_60654("minecraft:paper")).get());
            // A paper stack gets a bgi compound with ITEM_ID RUBY_SWORD, which apply must turn
            // into the lower-case ruby_sword model from the new pack.
            stack.method_57379(class_9334.field_49628, class_9279.method_57456(new class_2487().put("bgi", new class_2487().put("ITEM_ID", "RUBY_SWORD"))));
            BgiItemModels.apply(stack);
            assertEquals(class_2960.method_60655("blockgame", "ruby_sword"), stack.method_57824(class_9334.field_54199));
        } finally {
            // Clearing the selection keeps the other test's emptiness check from seeing this pack.
            class_310.method_1551().method_1520().method_14447(java.util.List.of());
        }
    }

    @Test
    void nothingIsSelectedWhenTheSettingIsOff() {
        TestEnv.init();
        ModConfig.get().serverPackPreloadEnabled = false;
        try {
            ServerPackPreloader.preload();
            assertTrue(class_310.method_1551().method_1520().method_29210().isEmpty());
        } finally {
            // The setting is turned back on so later tests preload as usual.
            ModConfig.get().serverPackPreloadEnabled = true;
        }
    }
}
