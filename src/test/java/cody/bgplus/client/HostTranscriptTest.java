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

/** The mod started in the stand-in host, with its mixins applied, driven through the console. */
class HostTranscriptTest {
    private static String run(String script) throws Exception {
        TestEnv.init();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Host.run(new BufferedReader(new StringReader(script)), new PrintStream(buf, true, StandardCharsets.UTF_8));
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test
    void jobsThatCrossTheMixinsShowInTheTranscript() throws Exception {
        String out = run(String.join("\n",
                "join mc.blockgame.info",
                "say /bgplus tabfooter",
                "container Chest [{\"id\":\"minecraft:gold_ingot\",\"count\":5}]",
                "screen",
                "click Loot All",
                "close",
                "container Character Stats [" + "{\"id\":\"minecraft:paper\"},".repeat(53) + "{\"id\":\"minecraft:paper\"}]",
                "screen",
                "chat You found 12 coin!",
                "tick",
                "hud",
                "quit", ""));
        assertTrue(out.contains("[host] started") || out.contains("[host] attached to the running game"), out);
        assertTrue(out.contains("No tab-list footer received yet"), "a /bgplus command answers in chat:\n" + out);
        assertTrue(out.contains("[button] Loot All"), "the chest gets the loot buttons:\n" + out);
        assertTrue(out.contains("[slot click] 0 button 0 field_7794"), "Loot All shift-clicks the chest's stack:\n" + out);
        int profile = out.indexOf("> container Character Stats");
        assertTrue(out.indexOf("[screen] ProfileScreen", profile) > 0, "the profile menu is taken over:\n" + out.substring(profile));
        assertTrue(out.contains("[hud] +12 coin"), "the coin counter draws the found coins:\n" + out);
    }

    @Test
    @SuppressWarnings("unchecked")
    void theAddContainerKeyAddsANewChestTitleWhichThenGetsTheButtons() throws Exception {
        String crate = "container Strange Crate [{\"id\":\"minecraft:gold_ingot\"}]\n";
        java.lang.reflect.Method press = Class.forName("standin.host.game.LootKeyProbe", true, Host.boot()).getMethod("pressAddContainer");
        run("join mc.blockgame.info\n" + crate + "quit\n");
        assertTrue(((java.util.List<String>) press.invoke(null)).contains("Strange Crate"), "the key adds a chest title not yet supported");
        String out = run("close\n" + crate + "screen\nquit\n");
        assertTrue(out.contains("[button] Loot All"), "reopened, the chest has the loot buttons:\n" + out);
        assertFalse(((java.util.List<String>) press.invoke(null)).contains("Strange Crate"), "pressed again, it is removed");
        run("close\nquit\n");
    }
}
