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

/** World jobs driven through the host console's world verbs. */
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
        Host.run(new BufferedReader(new StringReader(String.join("\n", "join mc.blockgame.info", "tick", "close", room,
                "pos 1 64 0", "use 0 64 0", "container Smithing Table []", "tick", "screen", "close", "leave", "quit", ""))),
                new PrintStream(buf, true, StandardCharsets.UTF_8));
        String out = buf.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("[use block] BlockPos{x=0, y=64, z=0}"), "the use goes to the server:\n" + out);
        assertTrue(out.contains("[screen] ArmoryScreen"), "the server's smithing window becomes the Armory:\n" + out);
    }
}
