/*
 * Feeds console scripts to the host and checks the printed transcript for jobs that reach the mod
 * through its mixins. These cover chat commands, loot buttons on chests, slot locking, the profile
 * screen and coin counter, bgi item data, the add-container key and server-pack item models. run
 * calls TestEnv.init before every script so the run folder and config exist. Tests that change
 * settings first run a quit-only script, set fields reflectively on the ModConfig from Host.boot's
 * loader, and restore them in finally, because later scripts read the same config.
 */
package cody.bgplus.client;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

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
        // The script asks for the tab footer before one has arrived and loots a chest holding five
        // gold ingots. It then opens a Character Stats container of 53 + 1 = 54 paper stacks,
        // feeds a coin chat line and ticks once before the HUD is drawn.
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
        // Either start message passes, since the host may report attaching to a game already
        // running in this JVM.
        assertTrue(out.contains("[host] started") || out.contains("[host] attached to the running game"), out);
        assertTrue(out.contains("No tab-list footer received yet"), "a /bgplus command answers in chat:\n" + out);
        assertTrue(out.contains("[button] Loot All"), "the chest gets the loot buttons:\n" + out);
        // The gold stack is in container slot 0, and Loot All must click it with button 0 and
        // action field_7794.
        assertTrue(out.contains("[slot click] 0 button 0 field_7794"), "Loot All shift-clicks the chest's stack:\n" + out);
        // The search starts from the Character Stats command, so a screen line printed earlier
        // can't match.
        int profile = out.indexOf("> container Character Stats");
        assertTrue(out.indexOf("[screen] ProfileScreen", profile) > 0, "the profile menu is taken over:\n" + out.substring(profile));
        assertTrue(out.contains("[hud] +12 coin"), "the coin counter draws the found coins:\n" + out);
    }

    @Test
    void aBoundKeyLocksTheHoveredSlotSoDepositAllLeavesIt() throws Exception {
        // Inventory index 9 appears on the chest screen as slot 27, just after the chest's own
        // slots, at 133,121. Hovering there and pressing l locks Gem before Deposit All; the
        // second press toggles the lock again.
        String out = run(String.join("\n",
                "join mc.blockgame.info",
                "item 9 {\"id\":\"minecraft:diamond\",\"name\":\"Gem\"}",
                "item 10 {\"id\":\"minecraft:stone\",\"name\":\"Rock\"}",
                "bind slot_lock_toggle l",
                "container Chest []",
                "screen",
                "hover 133 121",
                "press l",
                "click Deposit All",
                "press l",
                "close",
                "quit", ""));
        assertTrue(out.contains("[slot] 27 @ 133,121 1 Gem"), "the screen shows where the slot is:\n" + out);
        // Rock, at inventory index 10 and screen slot 28, is deposited, while locked slot 27
        // receives no click at all.
        assertTrue(out.contains("[slot click] 28 button 0 field_7794"), "the unlocked stack is deposited:\n" + out);
        assertFalse(out.contains("[slot click] 27 "), "the locked slot is left alone:\n" + out);
    }

    @Test
    void aCommandOverAnOpenScreenAndTheServersItemBytesReachTheMod() throws Exception {
        run("quit\n");   // the game is up; its dev tools (the /bgdev commands) are turned on
        Object cfg = Class.forName("cody.bgplus.client.config.ModConfig", true, Host.boot()).getMethod("get").invoke(null);
        // The flag is set on the instance got through Host.boot's loader, which is the one the
        // scripted game reads. It is cleared again in finally.
        cfg.getClass().getField("devToolsEnabled").setBoolean(cfg, true);
        try {
            // Item 0 carries a bgi compound with four entries. /bgdev inspect held reports its
            // encoded size, and gear save stores it under the name axe.
            String out = run(String.join("\n",
                    "join mc.blockgame.info",
                    "item 0 {\"id\":\"minecraft:iron_axe\",\"name\":\"Oak Axe\",\"custom\":{\"bgi\":"
                            + "{\"ITEM_ID\":\"OAK_AXE\",\"RARITY\":\"Rare\",\"TIER\":\"2\",\"ATTACK_DAMAGE\":3}}}",
                    "say /bgdev inspect held",
                    "say /bgdev gear save axe",
                    "key open_settings",
                    "say /bgplus goblins",   // asks whether the open screen is the chat screen
                    "close",   // the settings screen's cancel reloads the config from its file
                    "quit", ""));
            // The byte count pins the exact encoding of the compound in the script, so any change
            // to those entries changes the expected number.
            assertTrue(out.contains("bgi: 66 bytes"), "the held item's bgi bytes are read:\n" + out);
            assertTrue(out.contains("[bgdev] Saved §faxe"), "the gear check reads them:\n" + out);
        } finally {
            cfg.getClass().getField("devToolsEnabled").setBoolean(cfg, false);
        }
    }

    @Test
    void discordUnlinkSaysSoWhenTheServerRejectsIt() throws Exception {
        run("quit\n");   // the game is up; the host's account "Player" is logged in with an expired token
        Object cfg = Class.forName("cody.bgplus.client.config.ModConfig", true, Host.boot()).getMethod("get").invoke(null);
        java.util.Map<String, Object> was = new java.util.HashMap<>();
        // The three community fields are saved before the test's server URL, token and username
        // are set. Restoring them in finally returns later tests to the closed local endpoint
        // TestEnv configured.
        for (String f : List.of("communityEndpointUrl", "communityToken", "communityUsername")) was.put(f, cfg.getClass().getField(f).get(cfg));
        // try-with-resources shuts the servers down after the script, even when an assertion
        // fails.
        try (standin.servers.StandInServers servers = new standin.servers.StandInServers(0, 0)) {
            cfg.getClass().getField("communityEndpointUrl").set(cfg, servers.communityUrl());
            cfg.getClass().getField("communityToken").set(cfg, "expired-token");
            cfg.getClass().getField("communityUsername").set(cfg, "Player");
            // wait 1 gives the unlink request time to get the server's refusal before leave and
            // quit end the session.
            String out = run(String.join("\n", "join localhost", "say /bgplus discord unlink", "wait 1", "leave", "quit", ""));
            assertTrue(out.contains("[Blockgame+] Invalid or expired token"), "the server's refusal is shown:\n" + out);
            assertFalse(out.contains("is unlinked"), "the player is not told it is unlinked:\n" + out);
        } finally {
            for (var e : was.entrySet()) cfg.getClass().getField(e.getKey()).set(cfg, e.getValue());
        }
    }

    @Test
    void theAddContainerKeyAddsANewChestTitleWhichThenGetsTheButtons() throws Exception {
        // The same crate command runs twice. The first key press adds its title. Once reopened,
        // the crate must show Loot All, and the second press removes the title.
        String crate = "container Strange Crate [{\"id\":\"minecraft:gold_ingot\"}]";
        String out = run(String.join("\n",
                "join mc.blockgame.info",
                "bind loot_add_container g",
                crate, "press g", "close",
                crate, "screen", "press g", "close",
                "bind loot_add_container none",
                "quit", ""));
        // Later searches start from the Added message, so button or removal lines printed before
        // it can't pass.
        int added = out.indexOf("Added \"Strange Crate\"");
        assertTrue(added > 0, "the key adds a chest title not yet supported:\n" + out);
        assertTrue(out.indexOf("[button] Loot All", added) > 0, "reopened, the chest has the loot buttons:\n" + out);
        assertTrue(out.indexOf("\"Strange Crate\" removed", added) > 0, "pressed again, it is removed:\n" + out);
    }

    @Test
    void aServerPackItemModelReachesTheServersStackWithThatBgiId() throws Exception {
        // The pack is a zip named pack in a downloads subfolder, with one item model and one armor
        // equipment entry. Both hold empty JSON objects, since only their paths are checked.
        java.nio.file.Path pack = TestEnv.init().resolve("downloads/ember/pack");
        java.nio.file.Files.createDirectories(pack.getParent());
        try (var z = new java.util.zip.ZipOutputStream(java.nio.file.Files.newOutputStream(pack))) {
            z.putNextEntry(new java.util.zip.ZipEntry("assets/blockgame/items/ember_blade_03.json"));
            z.write("{}".getBytes());
            z.putNextEntry(new java.util.zip.ZipEntry("assets/blockgame/equipment/armor/ruby.json"));
            z.write("{}".getBytes());
        }
        run("quit\n");   // the game is up; the launch step selects the newest cached server pack
        // preload runs reflectively in the game's loader after the first run, so the pack written
        // above is selected before the chest opens.
        Class.forName("cody.bgplus.client.ServerPackPreloader", true, Host.boot()).getMethod("preload").invoke(null);
        String out = run(String.join("\n",
                "join mc.blockgame.info",
                "container Chest [{\"id\":\"minecraft:iron_sword\",\"custom\":{\"bgi\":{\"ITEM_ID\":\"EMBER_BLADE_03\"}}},"
                        + "{\"id\":\"minecraft:iron_sword\",\"custom\":{\"bgi\":{\"ITEM_ID\":\"FROST_BLADE_01\"}}},"
                        + "{\"id\":\"minecraft:iron_helmet\",\"custom\":{\"bgi\":{\"ITEM_ID\":\"RUBY_HELMET\"}}}]",
                "screen", "close", "leave", "quit", ""));
        // The three slots sit 18 pixels apart from x 133. The ember blade gets the pack's model.
        // The frost blade gets none, because the pack has no entry for it. The ruby helmet gets
        // the armor/ruby equipment asset.
        assertTrue(out.contains("[slot] 0 @ 133,54 1 Iron Sword item_model blockgame:ember_blade_03\n"), "the pack's model is applied:\n" + out);
        assertTrue(out.contains("[slot] 1 @ 151,54 1 Iron Sword\n"), "a stack with no such model keeps none:\n" + out);
        assertTrue(out.contains("[slot] 2 @ 169,54 1 Iron Helmet asset blockgame:armor/ruby\n"), "the pack's equipment asset is applied:\n" + out);
    }
}
