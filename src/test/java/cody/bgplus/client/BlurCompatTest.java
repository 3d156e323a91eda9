/*
 * Checks BlurCompat.reapply against a blur.json in the run folder. With an existing
 * forceDisabledScreens array, it merges the mod's screens in exactly once. With no file, it
 * creates nothing. With unparsable text, it leaves the file as it was. Every test starts and ends
 * with the file deleted, so each result depends only on what that test writes.
 */
package cody.bgplus.client;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BlurCompatTest {
    private Path blur;

    @BeforeEach
    void env() throws Exception {
        blur = TestEnv.init().resolve("config/blur.json");
        Files.createDirectories(blur.getParent());
        // TestEnv.init sets up the run folder only once per JVM, so all tests share it. Deleting
        // here removes any blur.json an earlier test left behind.
        Files.deleteIfExists(blur);
    }

    @AfterEach
    void cleanup() throws Exception {
        Files.deleteIfExists(blur);
    }

    @Test
    void mergesOurScreensIntoAnExistingBlurConfigOnce() throws Exception {
        Files.writeString(blur, "{\"radius\": 8, \"forceDisabledScreens\": [\"other.ModScreen\"]}");

        assertTrue(BlurCompat.reapply().contains("updated"));

        JsonObject root = JsonParser.parseString(Files.readString(blur)).getAsJsonObject();
        // The radius key is not one reapply touches, so its value 8 must survive the rewrite.
        assertEquals(8, root.get("radius").getAsInt(), "other keys are kept");
        JsonArray arr = root.getAsJsonArray("forceDisabledScreens");
        assertEquals("other.ModScreen", arr.get(0).getAsString(), "existing entries keep their place");
        assertTrue(arr.contains(new com.google.gson.JsonPrimitive("cody.bgplus.client.gui.LootIgnoreListScreen")));

        // The raw text is kept so the second call can be shown to leave the file byte-for-byte
        // identical, not just equal as JSON.
        String written = Files.readString(blur);
        assertTrue(BlurCompat.reapply().contains("already configured"));
        assertEquals(written, Files.readString(blur));
    }

    @Test
    void withoutBlurNothingIsCreatedAndACorruptConfigIsLeftAlone() throws Exception {
        // With no blur.json present, reapply reports blur as not detected and must not create the
        // file.
        assertTrue(BlurCompat.reapply().contains("not detected"));
        assertFalse(Files.exists(blur));

        Files.writeString(blur, "{ broken");
        assertTrue(BlurCompat.reapply().contains("Couldn't update"));
        assertEquals("{ broken", Files.readString(blur));
    }
}
