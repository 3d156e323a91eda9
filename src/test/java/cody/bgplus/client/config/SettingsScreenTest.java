/*
 * Drives the mod's settings screen with simulated clicks and key input, then checks that each
 * change reaches the live ModConfig and the config/bgplus.json file under the run directory from
 * TestEnv.init. Both tests share the config singleton and the client's open screen, so each one
 * puts back every field it changed in a finally block.
 */
package cody.bgplus.client.config;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_437;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettingsScreenTest {
    /**
     * Run directory returned once for the class by TestEnv.init; the saved config is read from
     * config/bgplus.json beneath it.
     */
    private static Path runDir;

    @BeforeAll
    static void setUp() {
        runDir = TestEnv.init();
    }

    /**
     * Takes the first button in list order whose label starts with labelStart, so a prefix such as
     * "fadeOutSeconds:" matches whatever value the label shows after it. It presses one pixel
     * inside that button's top-left corner. If no label matches, the test fails with every label
     * on the screen listed.
     */
    private static void click(class_437 screen, String labelStart) {
        for (class_339 w : screen.buttons()) {
            if (w.method_25369().getString().startsWith(labelStart)) {
                screen.method_25402(w.method_46426() + 1, w.method_46427() + 1, 0);   // through the screen, as the mouse does
                return;
            }
        }
        fail("no button " + labelStart + " in " + screen.buttons().stream().map(b -> b.method_25369().getString()).toList());
    }

    @Test
    void aSettingIsChangedOnItsCategoryPageAndSaved() throws Exception {
        class_310 mc = class_310.method_1551();
        ModConfig cfg = ModConfig.get();
        // The original values are kept so the finally block can restore them and save again,
        // leaving the file as it was before the test.
        boolean before = cfg.coinCounterEnabled;
        int fade = cfg.fadeOutSeconds;
        try {
            mc.method_1507(ModMenuIntegration.buildScreen(null));
            // Opens the coin_counter category page. The next click flips the boolean, and the
            // assert shows the config changes at once, before Save is pressed.
            click(mc.field_1755, "coin_counter");
            click(mc.field_1755, "coinCounterEnabled: ");
            assertEquals(!before, ModConfig.get().coinCounterEnabled);
            // The community and voice buttons must still be there after the page rebuilds for the
            // toggle.
            for (String own : new String[] {"Community: Connect", "Mic: ", "Speaker: "})
                assertTrue(mc.field_1755.buttons().stream().anyMatch(b -> b.method_25369().getString().startsWith(own)), own + " stays after a toggle");
            // A number typed into the field clicked last (backspace, then a digit) sets the int setting.
            click(mc.field_1755, "widgetScale:");
            // Clicking fadeOutSeconds last gives that field the key input that follows.
            click(mc.field_1755, "fadeOutSeconds:");
            // For the result to be 18, the text left after the backspace must be "1"; typing '8'
            // then makes "18".
            mc.field_1755.keyPress(259, 0, 0);
            mc.field_1755.method_25400('8', 0);
            assertEquals(18, cfg.fadeOutSeconds);
            click(mc.field_1755, "Save");
            // Save closes the screen. Because buildScreen was given null as its parent, no screen
            // is open afterwards.
            assertNull(mc.field_1755, "saving returns to the parent");
            // The JSON is matched as plain text, so this depends on the writer's "key": value
            // spacing.
            assertTrue(Files.readString(runDir.resolve("config/bgplus.json")).contains("\"coinCounterEnabled\": " + !before));
            assertTrue(Files.readString(runDir.resolve("config/bgplus.json")).contains("\"fadeOutSeconds\": 18"));
        } finally {
            ModConfig.get().coinCounterEnabled = before;
            cfg.fadeOutSeconds = fade;
            // Saving through AutoConfig writes the restored values back to bgplus.json.
            me.shedaniel.autoconfig.AutoConfig.getConfigHolder(ModConfig.class).save();
        }
    }

    @Test
    void connectRegistersTheAccountAndSavesItsToken() throws Exception {
        class_310 mc = class_310.method_1551();
        ModConfig cfg = ModConfig.get();
        // Snapshot of the four community fields that the connect flow overwrites; the finally
        // block restores them.
        String user = cfg.communityUsername, url = cfg.communityEndpointUrl, token = cfg.communityToken, role = cfg.communityRole;
        // The session name is what Connect registers as the community username, as the assertion
        // below checks.
        mc.session = new net.minecraft.class_320("Steve");
        try (standin.servers.StandInServers servers = new standin.servers.StandInServers(0, 0)) {
            // Sends registration to the community URL of the StandInServers instance instead of
            // the configured endpoint.
            cfg.communityEndpointUrl = servers.communityUrl();
            mc.method_1507(ModMenuIntegration.buildScreen(null));
            click(mc.field_1755, "Community: Connect");
            assertEquals("Steve", ModConfig.get().communityUsername);
            // Registration finishes asynchronously. The loop polls every 20 ms for up to five
            // seconds and runs the client's queued tasks each time, so a result handed to the
            // client thread can store the token. If the token never changes, the loop ends and the
            // asserts below fail.
            long end = System.currentTimeMillis() + 5000;
            while (cfg.communityToken.equals(token) && System.currentTimeMillis() < end) { Thread.sleep(20); mc.runTasks(); }
            assertFalse(cfg.communityToken.isBlank(), "the server's token is saved");
            assertNotNull(servers.community.account(cfg.communityToken));
            // The assert message states that the first account on this server is given the admin
            // role.
            assertEquals("admin", cfg.communityRole, "the first account is the stand-in's admin");
            assertTrue(Files.readString(runDir.resolve("config/bgplus.json")).contains(cfg.communityToken));
        } finally {
            cfg.communityUsername = user; cfg.communityEndpointUrl = url; cfg.communityToken = token; cfg.communityRole = role;
            // Closes the screen so the next test starts with none open.
            mc.method_1507(null);
        }
    }
}
