/*
 * Tests CustomSoundPlayer.migrateLegacyFolders, which moves sound files from per-category folders
 * directly under the game directory into bgplus/sounds/<category>. Plain files move, but files
 * whose name already exists in the new folder stay behind, and so do subfolders. A legacy folder
 * is deleted only when the move leaves it empty.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CustomSoundPlayerMigrationTest {
    /**
     * Game directory from TestEnv.init, under which soundDir resolves each category's new folder.
     */
    private static Path gameDir;

    @BeforeAll
    static void init() {
        gameDir = TestEnv.init();
    }

    @Test
    void legacyFolderIsMovedUnderBgplusSoundsAndRemovedOnceEmpty() throws Exception {
        Path old = Files.createDirectories(gameDir.resolve("party-sounds"));
        Files.writeString(old.resolve("cheer.ogg"), "cheer");
        // The upper-case .WAV name shows that files move whatever the case of their extension.
        Files.writeString(old.resolve("Horn.WAV"), "horn");

        CustomSoundPlayer.migrateLegacyFolders();

        Path home = CustomSoundPlayer.soundDir("party-sounds");
        assertEquals(gameDir.resolve("bgplus/sounds/party-sounds"), home);
        assertEquals("cheer", Files.readString(home.resolve("cheer.ogg")));
        assertEquals("horn", Files.readString(home.resolve("Horn.WAV")));
        assertFalse(Files.exists(old), "emptied legacy folder is deleted");
        // every category gets its home folder even without a legacy one
        assertTrue(Files.isDirectory(CustomSoundPlayer.soundDir("structure-sounds")));
    }

    @Test
    void nameClashesAndSubfoldersStayInTheLegacyFolder() throws Exception {
        Path old = Files.createDirectories(gameDir.resolve("loot-pings"));
        Path home = Files.createDirectories(CustomSoundPlayer.soundDir("loot-pings"));
        Files.writeString(home.resolve("ding.ogg"), "already placed");
        Files.writeString(old.resolve("ding.ogg"), "legacy copy");
        Files.writeString(old.resolve("bloop.ogg"), "bloop");
        // hunger-pings holds only a nested subfolder, so it is still non-empty after migration and
        // is kept.
        Path hunger = Files.createDirectories(gameDir.resolve("hunger-pings/nested"));

        CustomSoundPlayer.migrateLegacyFolders();

        assertEquals("already placed", Files.readString(home.resolve("ding.ogg")), "existing file not overwritten");
        // The clashing legacy copy keeps its content, and the legacy folder survives because it
        // still holds that file.
        assertEquals("legacy copy", Files.readString(old.resolve("ding.ogg")), "clashing file left in place");
        assertEquals("bloop", Files.readString(home.resolve("bloop.ogg")));
        assertFalse(Files.exists(old.resolve("bloop.ogg")));
        assertTrue(Files.isDirectory(old), "non-empty legacy folder kept");
        assertTrue(Files.isDirectory(hunger), "subfolders are not moved");
        assertFalse(Files.exists(CustomSoundPlayer.soundDir("hunger-pings").resolve("nested")));
    }
}
