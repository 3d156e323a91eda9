/*
 * Checks ServerGuard's isAllowed, onLiveServer and onBlockgame against the server entry set on mc
 * and the serverFilter setting. save records both values before each test and restore puts them
 * back, because mc and the config are shared by every test in the JVM.
 */
package cody.bgplus.client;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;

import net.minecraft.class_310;
import net.minecraft.class_642;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerGuardTest {
    private final class_310 mc = class_310.method_1551();
    private String filter;
    private class_642 server;

    @BeforeEach
    void save() {
        TestEnv.init();
        filter = ModConfig.get().serverFilter;
        server = mc.serverEntry;
    }

    @AfterEach
    void restore() {
        ModConfig.get().serverFilter = filter;
        mc.serverEntry = server;
    }

    private void connect(String address) {
        // A null address clears the entry, which models having no server connected; any other
        // address sets a class_642 with that address.
        mc.serverEntry = address == null ? null : new class_642("Server", address);
    }

    @Test
    void filterAllowsOnlyServersWhoseAddressContainsIt() {
        // The filter's spaces and capitals are ignored, so it matches an address holding the
        // lower-case word inside it.
        ModConfig.get().serverFilter = " BlockGame ";
        connect("play.blockgame.info");
        assertTrue(ServerGuard.isAllowed(), "case-insensitive, trimmed substring match");
        assertTrue(ServerGuard.onLiveServer());
        connect("mc.hypixel.net");
        assertFalse(ServerGuard.isAllowed());
        assertFalse(ServerGuard.onLiveServer());

        // With no server, the filter passes but onLiveServer fails, so anything gated on a live
        // server needs a real connection.
        connect(null);
        assertTrue(ServerGuard.isAllowed(), "no server connected passes the filter");
        assertFalse(ServerGuard.onLiveServer(), "but is not a live server");

        ModConfig.get().serverFilter = "   ";
        connect("mc.hypixel.net");
        assertTrue(ServerGuard.isAllowed(), "a blank filter means no filtering");
    }

    @Test
    void blockgameIsRecognisedByBuiltInHostsUnlessACustomFilterIsSet() {
        // An empty filter falls back to the built-in hosts, which match regardless of letter case.
        ModConfig.get().serverFilter = "";
        connect("Play.BlockGame.info");
        assertTrue(ServerGuard.onBlockgame());
        connect("mc.hypixel.net");
        assertFalse(ServerGuard.onBlockgame());
        connect(null);
        assertFalse(ServerGuard.onBlockgame());

        // Once a filter is set, only addresses containing it count, even for a built-in host.
        ModConfig.get().serverFilter = "myhost";
        connect("play.blockgame.info");
        assertFalse(ServerGuard.onBlockgame(), "a custom filter replaces the built-in list");
        connect("MyHost.example");
        assertTrue(ServerGuard.onBlockgame());
    }
}
