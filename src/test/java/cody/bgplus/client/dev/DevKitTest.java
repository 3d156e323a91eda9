/*
 * Covers DevKit's gates. The dev toolkit needs both the devToolsEnabled flag and a single-player
 * world, while the rune vault opens with either its own switch or the dev flag. Owner tools depend
 * on a hash of the trimmed community token. The last test saves a held rune to a file named after
 * its display name and gives it back by that name. The config fields and the integrated-server
 * flag are saved before each test and restored after it.
 */
package cody.bgplus.client.dev;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.class_1799;
import net.minecraft.class_2479;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DevKitTest {
    private final class_310 mc = class_310.method_1551();
    /**
     * Values captured in save and written back in restore, so the next test sees the original
     * settings.
     */
    private boolean dev, vault, single;
    private String token;

    @BeforeEach
    void save() {
        TestEnv.init();
        ModConfig cfg = ModConfig.get();
        dev = cfg.devToolsEnabled; vault = cfg.runeVaultEnabled; token = cfg.communityToken; single = mc.integratedServer;
    }

    @AfterEach
    void restore() {
        ModConfig cfg = ModConfig.get();
        cfg.devToolsEnabled = dev; cfg.runeVaultEnabled = vault; cfg.communityToken = token; mc.integratedServer = single;
    }

    @Test
    void toolkitNeedsTheFlagAndASinglePlayerWorld() {
        ModConfig cfg = ModConfig.get();
        cfg.devToolsEnabled = true;
        mc.integratedServer = false;
        // With the flag on, a false integratedServer alone keeps the toolkit closed; the last
        // assert shows that the flag alone does the same.
        assertFalse(DevKit.enabled());
        mc.integratedServer = true;
        assertTrue(DevKit.enabled());
        cfg.devToolsEnabled = false;
        assertFalse(DevKit.enabled());
    }

    @Test
    void runeVaultFollowsEitherSwitch() {
        ModConfig cfg = ModConfig.get();
        mc.integratedServer = false;
        cfg.devToolsEnabled = false; cfg.runeVaultEnabled = false;
        assertFalse(DevKit.vaultEnabled());
        cfg.runeVaultEnabled = true;
        assertTrue(DevKit.vaultEnabled());
        cfg.devToolsEnabled = true; cfg.runeVaultEnabled = false;
        // The vault opens with the dev flag even though integratedServer is still false here.
        assertTrue(DevKit.vaultEnabled(), "no single-player world needed");
    }

    @Test
    void ownerToolsAreClosedToSignedOutAndOtherAccounts() {
        ModConfig cfg = ModConfig.get();
        cfg.devToolsEnabled = true;
        // A token of only spaces counts as signed out: after trimming it is empty, so the hash is
        // the empty string and every owner check is false.
        cfg.communityToken = "  ";
        assertEquals("", DevKit.tokenHash());
        assertFalse(DevKit.isOwner());
        assertFalse(DevKit.ownerDevAllowed());

        cfg.communityToken = " abc ";
        // SHA-256("abc"), the token trimmed first.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", DevKit.tokenHash());
        // A real token that does not belong to the owner still leaves both owner-only tool sets
        // closed.
        assertFalse(DevKit.ownerDevAllowed());
        assertFalse(DevKit.goblinDevAllowed());
    }

    @Test
    void aHeldRuneIsSavedUnderItsNameWithoutColourCodes() {
        mc.field_1724 = new class_746();
        // Builds a dye stack with custom data under the key "bgi", whose bytes are UTF-8 JSON
        // giving ITEM_ID and GEM_COLOR.
        class_1799 rune = new class_1799(class_7923.field_41178.method_17966(class_2960.method_60654("minecraft:red_dye")).get(), 1);
        rune.method_57379(class_9334.field_49628, class_9279.method_57456(new class_2487().put("bgi", new class_2479(
                "{\"ITEM_ID\":\"AUGMENT_VIOLENCE_4\",\"GEM_COLOR\":\"RED\"}".getBytes(StandardCharsets.UTF_8)))));
        // The display name starts with a § colour code. The saved file drops it and lower-cases
        // the rest with underscores for spaces: "§cRune of Violence" becomes
        // rune_of_violence.json.
        rune.method_57379(class_9334.field_49631, class_2561.method_43470("§cRune of Violence"));
        mc.field_1724.method_31548().field_7547.set(0, rune);
        try {
            // Given null, runeSave names the file after the item, as the next assert shows.
            assertEquals(1, DevInspect.runeSave(null));
            assertTrue(Files.exists(DevInspect.dir("runes").resolve("rune_of_violence.json")));
            // runeGive finds the rune by its plain display name, not by the file name.
            assertEquals(1, DevInspect.runeGive("Rune of Violence"));
        } finally { mc.field_1724 = null; }
    }
}
