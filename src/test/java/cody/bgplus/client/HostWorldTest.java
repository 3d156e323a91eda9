/*
 * Builds worlds block by block through the host console and checks two chains of events. First,
 * using a smithing table in a sealed room turns the server's smithing window into ArmoryScreen.
 * Second, the chat key opens chat, the goblin widget opens GoblinFactoryScreen, and a pulled
 * fishing bobber plays the bite sound. Each test reads the whole transcript and checks the order
 * of events by their index in it.
 */
package cody.bgplus.client;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** World jobs driven through the host console's world and key verbs. */
class HostWorldTest {
    @Test
    void usingTheSmithingTableOfASealedRoomOpensTheArmory() throws Exception {
        TestEnv.init();
        // A smithing table walled in, its one air cell bounded by an anvil and a gold block.
        String room = String.join("\n", "block 0 64 0 minecraft:smithing_table", "block -1 64 0 minecraft:stone",
                "block 0 65 0 minecraft:stone", "block 0 63 0 minecraft:stone", "block 0 64 1 minecraft:stone",
                "block 0 64 -1 minecraft:stone", "block 2 64 0 minecraft:anvil", "block 1 65 0 minecraft:gold_block",
                "block 1 63 0 minecraft:stone", "block 1 64 1 minecraft:stone", "block 1 64 -1 minecraft:stone");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The player stands at 1 64 0, the one air cell, and uses the table at 0 64 0. The
        // Smithing Table container then arrives as the server's answer to that use.
        Host.run(new BufferedReader(new StringReader(String.join("\n", "join mc.blockgame.info", "tick", "close", room,
                "pos 1 64 0", "use 0 64 0", "container Smithing Table []", "tick", "screen", "close", "leave", "quit", ""))),
                new PrintStream(buf, true, StandardCharsets.UTF_8));
        String out = buf.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("[use block] BlockPos{x=0, y=64, z=0}"), "the use goes to the server:\n" + out);
        assertTrue(out.contains("[screen] ArmoryScreen"), "the server's smithing window becomes the Armory:\n" + out);
    }

    @Test
    void theChatKeyOpensChatWhoseGoblinWidgetOpensTheFactoryAndTheBobbersPullSoundsTheBiteCue() throws Exception {
        TestEnv.init();
        // A quit-only run boots the game so its ModConfig can be reached. Both features are
        // switched on for the script and off again in finally.
        Host.run(new BufferedReader(new StringReader("quit\n")), new PrintStream(java.io.OutputStream.nullOutputStream()));
        Object cfg = Class.forName("cody.bgplus.client.config.ModConfig", true, Host.boot()).getMethod("get").invoke(null);
        cfg.getClass().getField("goblinWidgetEnabled").setBoolean(cfg, true);
        cfg.getClass().getField("fishingUtilsEnabled").setBoolean(cfg, true);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            // mouse 10 100 clicks where the goblin widget sits on the open chat screen. The bobber
            // is spawned in water and ticked, then given downward motion and ticked again as the
            // pull.
            Host.run(new BufferedReader(new StringReader(String.join("\n", "join mc.blockgame.info", "tick", "close",
                    "press t", "screen", "mouse 10 100", "screen", "close",
                    "block 3 63 0 minecraft:water", "mob Bobber minecraft:fishing_bobber 3 63 0", "tick", "motion Bobber 0 -0.4 0", "tick", "quit", ""))),
                    new PrintStream(buf, true, StandardCharsets.UTF_8));
        } finally {
            cfg.getClass().getField("goblinWidgetEnabled").setBoolean(cfg, false);
            cfg.getClass().getField("fishingUtilsEnabled").setBoolean(cfg, false);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        int chat = out.indexOf("[screen] class_408");
        assertTrue(chat > out.indexOf("> press t"), "the chat key opens the chat screen:\n" + out);
        // The search starts at the chat screen's position, so the factory must open after chat
        // does.
        assertTrue(out.indexOf("[screen] GoblinFactoryScreen", chat) > 0, "its goblin widget opens the factory:\n" + out);
        // The sound must come after the motion command, so a sound printed earlier in the run does
        // not count.
        assertTrue(out.indexOf("[sound] minecraft:entity.experience_orb.pickup") > out.indexOf("> motion"), "the pull sounds the bite cue:\n" + out);
    }
}
