/*
 * Tests NPC dialogue. DialogueManager matches an entity to a registered conversation, and the
 * screen appears only after pollOpen runs, so every open is followed by pollOpen before the screen
 * is checked. The tests step through a shipped conversation by pressing buttons and check that
 * unknown names, disabled dialogue, an entity-type mismatch and a missing start node open nothing.
 * They also save from the editor and sample a looping animation clip. Each test starts with a
 * fresh player and no screen, and dialogue is switched back on afterwards.
 */
package cody.bgplus.client.dialogue;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.DialogueScreen;

import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_742;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Talking to an NPC: the shipped Mayor McCheese conversation, opened by using him. */
class DialogueManagerTest {
    private final class_310 mc = class_310.method_1551();

    @BeforeEach
    void setUp() {
        TestEnv.init();
        mc.field_1724 = new class_746();
        mc.method_1507(null);
    }

    @AfterEach
    void tearDown() {
        mc.method_1507(null);
        mc.field_1724 = null;
        ModConfig.get().npcDialogueEnabled = true;
    }

    /**
     * Makes a player-shaped entity whose profile has a random UUID and the given name, so only the
     * name is left for matching.
     */
    private static class_742 npc(String name) {
        class_742 p = new class_742();
        p.setProfile(new GameProfile(UUID.randomUUID(), name));
        return p;
    }

    /**
     * Needs an exact label match and presses the button directly instead of through mouse
     * coordinates. It returns false instead of failing so the caller can assert with its own
     * message.
     */
    private boolean click(String label) {
        for (class_339 b : mc.field_1755.buttons()) {
            if (b.method_25369().getString().equals(label)) { ((net.minecraft.class_4264) b).method_25306(); return true; }
        }
        return false;
    }

    /** Clicks "Next" until a button with {@code label} is offered. */
    private void nextUntil(String label) {
        // Allows at most 20 Next presses. It fails early if a round has neither the label nor a
        // Next button.
        for (int i = 0; i < 20; i++) {
            for (class_339 b : mc.field_1755.buttons()) if (b.method_25369().getString().equals(label)) return;
            assertTrue(click("Next ▸"), "no Next button before " + label);
        }
        fail("never offered " + label);
    }

    @Test
    void usingTheMayorOpensHisConversationAndItStepsThroughLinesAndChoices() {
        assertTrue(DialogueManager.openForEntity(npc("Mayor McCheese")));
        // The open is deferred, and the screen is only shown once pollOpen runs.
        DialogueManager.pollOpen();
        assertInstanceOf(DialogueScreen.class, mc.field_1755);

        nextUntil("Just saying hello!");
        assertTrue(click("Just saying hello!"));
        nextUntil("Goodbye, Mayor.");
        assertTrue(click("Goodbye, Mayor."));
        assertNull(mc.field_1755);
        // Reaching the end of the conversation records its id as seen.
        assertTrue(DialogueSeen.has("mayor_mccheese"));
    }

    @Test
    void strangersAndSwitchedOffDialogueOpenNothing() {
        assertFalse(DialogueManager.openForEntity(npc("Some Stranger")));
        ModConfig.get().npcDialogueEnabled = false;
        // The same name that opened a conversation in the first test opens nothing once
        // npcDialogueEnabled is false; tearDown switches it back on.
        assertFalse(DialogueManager.openForEntity(npc("Mayor McCheese")));
    }

    @Test
    void aPlayerNpcDoesNotOpenAConversationForAnEntityTypeOfTheSameName() throws Exception {
        Conversation c = new Conversation();
        // This conversation is bound to the zombie entity type as well as the trigger name, and it
        // is saved into the registry's directory.
        c.id = "grimble_zombie";
        c.trigger.name = "Grimble";
        c.entityType = "minecraft:zombie";
        assertTrue(ConversationRegistry.save(c));
        try {
            assertFalse(DialogueManager.openForEntity(npc("Grimble")), "a player-shaped Grimble is not the zombie");
        } finally {
            // Deletes the file and reloads the registry so later tests do not match this
            // conversation.
            Files.deleteIfExists(ConversationRegistry.dir().resolve("grimble_zombie.json"));
            ConversationRegistry.reload();
        }
    }

    @Test
    void aConversationWithoutItsStartNodeIsRefused() {
        Conversation c = new Conversation();
        c.id = "broken";
        // The start names a node the conversation does not contain.
        c.start = "missing";
        DialogueManager.open(c);
        DialogueManager.pollOpen();
        // A refused conversation shows no screen and is not marked as seen.
        assertNull(mc.field_1755);
        assertFalse(DialogueSeen.has("broken"));
    }

    @Test
    void theEditorWithNoNpcInViewSavesUnderItsSpeaker() {
        DialogueManager.openEditor(null);                   // /bgplus npc edit, nothing looked at
        DialogueManager.pollOpen();
        ((class_342) mc.field_1755.buttons().get(0)).method_1852("Old Tom");
        assertTrue(click("§aSave"));
        // Draws the screen onto a 427 by 240 context to capture its text, where the save status
        // line appears.
        class_332 g = new class_332(427, 240);
        mc.field_1755.method_25394(g, 0, 0, 0f);
        assertTrue(g.drawnText.contains("§aSaved 'old_tom'."), g.drawnText::toString);
        assertTrue(Files.exists(ConversationRegistry.dir().resolve("old_tom.json")));
    }

    @Test
    void aLoopingClipWrapsAndEasesBetweenKeys() {
        DialogueAnimation a = DialogueAnimation.breathing();
        // At 2 s, the body joint's first value is 0.03.
        assertEquals(0.03f, a.sample(2f).joint("body")[0], 1e-5f);
        // Samples 4 s apart are equal, so time wraps around the clip instead of running past its
        // end.
        assertEquals(a.sample(1f).joint("body")[0], a.sample(5f).joint("body")[0], 1e-5f);
        a.loop = false;
        // With looping off, a sample well past the end reads 0.
        assertEquals(0f, a.sample(9f).joint("body")[0], 1e-5f);
    }
}
