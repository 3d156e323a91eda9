/*
 * Records a short walk with two marks through TutorialRecorder, copies the saved JSON over the
 * user script and replays it through TutorialEngine, then runs the script the engine loads when no
 * user script exists. setUp and tearDown save and restore the completion flag and the player on
 * the shared client instance. tearDown also deletes the user script and reloads, so neither test
 * sees the other's script or flag.
 */
package cody.bgplus.client.tutorial;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A session recorded with marks, then replayed as the tutorial script; and the shipped script run. */
class TutorialTest {
    /**
     * Static, so every test shares it; each field the tests set on it is put back in setUp or
     * tearDown.
     */
    private static final class_310 mc = class_310.method_1551();
    private boolean completed;

    @BeforeAll
    static void env() { TestEnv.init(); }

    @BeforeEach
    void setUp() {
        completed = ModConfig.get().tutorialCompleted;
        mc.field_1724 = new class_746();
        mc.serverEntry = null;
    }

    @AfterEach
    void tearDown() throws Exception {
        // A finished replay sets this flag, so the value saved in setUp is put back here.
        ModConfig.get().tutorialCompleted = completed;
        TutorialEngine.stop(false);
        Files.deleteIfExists(TutorialEngine.userScript());
        // Reloading after the delete leaves the engine on the script used when no user file
        // exists, ready for the next test.
        TutorialEngine.reload();
        mc.method_1507(null);
        mc.field_1724 = null;
    }

    @Test
    void aRecordedSessionReplaysAsATutorial() throws Exception {
        TutorialRecorder.start("walk");
        mc.field_1724.x = 10; mc.field_1724.z = 10;
        TutorialRecorder.tick(mc);
        TutorialRecorder.mark("Go to the well");
        mc.field_1724.x = 50; mc.field_1724.z = 10;
        // More than 20 ticks pass at (50,10) before the second mark. The check below wants at
        // least four events: the two marks plus logged positions.
        for (int i = 0; i < 21; i++) TutorialRecorder.tick(mc);
        TutorialRecorder.mark("Now the gate");
        // Read while recording, before stop(), then used to find the saved file under dir().
        String name = TutorialRecorder.fileName();
        TutorialRecorder.stop();
        assertFalse(TutorialRecorder.active());

        Path file = TutorialRecorder.dir().resolve(name);
        JsonObject rec = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(2, rec.getAsJsonArray("steps").size());
        assertTrue(rec.getAsJsonArray("events").size() >= 4, "positions and marks");

        Files.copy(file, TutorialEngine.userScript());
        TutorialEngine.reload();
        mc.field_1724.x = 0; mc.field_1724.z = 0;
        TutorialEngine.start();
        TutorialEngine.tick(mc);
        assertEquals("Go to the well", TutorialEngine.current().text);
        // One block off each axis from the first mark at (10,10) still counts as reaching it.
        mc.field_1724.x = 11; mc.field_1724.z = 9;
        TutorialEngine.tick(mc);
        assertEquals("Now the gate", TutorialEngine.current().text);
        mc.field_1724.x = 50; mc.field_1724.z = 10;
        TutorialEngine.tick(mc);
        assertFalse(TutorialEngine.active());
        assertTrue(ModConfig.get().tutorialCompleted);
    }

    @Test
    void theShippedScriptAdvancesOnTheScreensItAsksFor() {
        TutorialEngine.reload();
        TutorialEngine.start();
        mc.method_1507(new cody.bgplus.client.help.HelpScreen());
        TutorialEngine.tick(mc);
        assertEquals(1, TutorialEngine.index());
        TutorialEngine.tick(mc);
        assertEquals(1, TutorialEngine.index(), "the guide still open does not count");
        cody.bgplus.client.gui.StatsScreen.openToDungeonRuns = true;   // as /bgplus runs opens it
        mc.method_1507(new cody.bgplus.client.gui.StatsScreen());
        TutorialEngine.tick(mc);
        assertEquals(2, TutorialEngine.index());
        TutorialEngine.previewStep(99);
        assertEquals(2, TutorialEngine.index(), "an index past the end is refused");
    }
}
