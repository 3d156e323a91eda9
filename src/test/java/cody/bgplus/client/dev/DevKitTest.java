package cody.bgplus.client.dev;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DevKitTest {
    private final class_310 mc = class_310.method_1551();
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
        assertTrue(DevKit.vaultEnabled(), "no single-player world needed");
    }

    @Test
    void ownerToolsAreClosedToSignedOutAndOtherAccounts() {
        ModConfig cfg = ModConfig.get();
        cfg.devToolsEnabled = true;
        cfg.communityToken = "  ";
        assertEquals("", DevKit.tokenHash());
        assertFalse(DevKit.isOwner());
        assertFalse(DevKit.ownerDevAllowed());

        cfg.communityToken = " abc ";
        // SHA-256("abc"), the token trimmed first.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", DevKit.tokenHash());
        assertFalse(DevKit.ownerDevAllowed());
        assertFalse(DevKit.goblinDevAllowed());
    }
}
