/*
 * Opens the dialogue debug screen through DialogueManager, adds a keyframe to the NEUTRAL clip
 * with the + Key button, saves it, and then checks both the in-memory clip and
 * bgplus/dialogue/animations.json. The screen is checked only after openDebug and pollOpen have
 * both run.
 */
package cody.bgplus.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.dialogue.DialogueAnimations;
import cody.bgplus.client.dialogue.DialogueManager;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;

/** The animation editor: a key added to a clip and the clip saved to animations.json. */
class DialogueDebugScreenTest {
    @Test
    void aClipEditedInTheEditorIsSaved() throws Exception {
        Path run = TestEnv.init();
        class_310 mc = class_310.method_1551();
        // A player is set before opening and cleared in finally, so later tests see none.
        mc.field_1724 = new class_746();
        try {
            DialogueManager.openDebug();
            DialogueManager.pollOpen();
            assertInstanceOf(DialogueDebugScreen.class, mc.field_1755);
            int before = 3; // NEUTRAL starts from the breathing clip
            // Labels include their colour codes, so the match uses the full §a text.
            click(mc, "§a+ Key");
            click(mc, "§aSave");
            assertEquals(before + 1, DialogueAnimations.get("NEUTRAL").keyframes.size());
            assertTrue(Files.readString(run.resolve("bgplus/dialogue/animations.json")).contains("NEUTRAL"));
        } finally {
            mc.method_1507(null);
            mc.field_1724 = null;
        }
    }

    private static void click(class_310 mc, String label) {
        for (class_339 b : mc.field_1755.buttons())
            if (b.method_25369().getString().equals(label)) { ((net.minecraft.class_4264) b).method_25306(); return; }
        fail("no button " + label);
    }
}
