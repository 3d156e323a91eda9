/*
 * Exercises the goblin idle game through IdleManager and its save file: buying, descending a
 * layer, sending and claiming an expedition, gem counts with an upgrade, and starting over from an
 * unreadable save. Most tests write a save with loadSave and load it so they begin from known
 * state, then read the file back with saved() to see what was persisted. The last two open
 * GoblinFactoryScreen on the shared client and click at fixed points of its 427x240 layout.
 */
package cody.bgplus.client.idle;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.gui.GemWebScreen;
import cody.bgplus.client.gui.GoblinFactoryScreen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The goblin idle game through IdleManager and its save file. */
class IdleManagerTest {
    /**
     * One IdleManager from get() is shared by every test, so state carries over unless a save is
     * loaded first.
     */
    private final IdleManager idle = IdleManager.get();
    private Path file;

    @BeforeEach
    void setUp() {
        file = TestEnv.init().resolve("bgplus/idle/state.json");
    }

    /** Writes a current-format save with these extra fields and loads it. */
    private void loadSave(String fields) throws Exception {
        Files.createDirectories(file.getParent());
        // Every save begins with resetGeneration 2; extra fields get a joining comma only when
        // given, so an empty string yields a save with just that field.
        Files.writeString(file, "{\"resetGeneration\":2" + (fields.isEmpty() ? "" : "," + fields) + "}");
        idle.load();
    }

    private JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void buyDescendAndAnExpeditionAreKeptInTheStateFile() throws Exception {
        // 3e8 plunder and all-time plunder are enough to buy a grunt and reach layer 1, but not
        // layer 2.
        loadSave("\"plunder\":\"3e8\",\"allTime\":\"3e8\",\"lifetimePlunder\":\"3e8\"");
        assertTrue(idle.buy(Goblin.GRUNT));
        // The buy must already be in the file, with no explicit save call from the test.
        assertEquals(1, saved().getAsJsonArray("goblinLevels").get(0).getAsInt());

        assertTrue(idle.descend());
        assertEquals(1, saved().get("currentLayer").getAsInt());
        assertFalse(idle.descend(), "layer 2 needs 6.25e8 all-time plunder");

        double before = idle.plunder().toDouble();
        assertTrue(idle.sendExpedition(Expedition.SCOUT));
        assertTrue(idle.plunder().toDouble() < before, "the trip is paid up front");
        assertEquals("SCOUT", saved().get("activeExpedition").getAsString());
        assertFalse(idle.sendExpedition(Expedition.RAID), "one expedition at a time");
        assertNull(idle.claimExpedition(), "not back yet");

        // The trip ends: the save says so, and a reload picks it up.
        JsonObject s = saved();
        // An end time of 1 ms is long past, so after reloading the expedition is due.
        s.addProperty("expeditionEndsMs", 1L);
        Files.writeString(file, s.toString());
        idle.load();
        // The reward is stored in the save when the trip is sent; the claim must pay that amount
        // within a 1e-9 relative margin.
        double reward = BigDouble.parse(s.get("expeditionReward").getAsString()).toDouble();
        double atClaim = idle.plunder().toDouble();
        IdleManager.GachaResult r = idle.claimExpedition();
        assertNotNull(r);
        assertEquals(reward, r.plunder().toDouble(), reward * 1e-9);
        // The new balance must be at least the balance before plus the reward, less a 0.1% margin.
        assertTrue(idle.plunder().toDouble() >= atClaim + reward * 0.999);
        // After claiming, activeExpedition must be absent or JSON null.
        assertFalse(saved().has("activeExpedition") && !saved().get("activeExpedition").isJsonNull());
    }

    @Test
    void nextGemAmountCountsProspectorsEye() throws Exception {
        String eye = "\"gemUpgrades\":{\"PROSPECTORS_EYE\":2},";
        // 5.25e7 lifetime plunder with PROSPECTORS_EYE at level 2 earns one gem;
        // lifetimeForNextGem's amount is then checked from just below (x0.999) and just above
        // (x1.0000001).
        loadSave(eye + "\"lifetimePlunder\":\"5.25e7\"");
        assertEquals(1, idle.gemsEarnable());
        double need = idle.lifetimeForNextGem().toDouble();
        loadSave(eye + "\"lifetimePlunder\":\"" + need * 0.999 + "\"");
        assertEquals(1, idle.gemsEarnable());
        loadSave(eye + "\"lifetimePlunder\":\"" + need * 1.0000001 + "\"");
        assertEquals(2, idle.gemsEarnable(), "the second gem comes at the amount shown");
    }

    @Test
    void anUnreadableSaveStartsOver() throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{not json");
        // Loading broken JSON still marks the manager loaded, at layer 0 with nothing to spend.
        idle.load();
        assertTrue(idle.isLoaded());
        assertEquals(0, idle.currentLayer());
        assertFalse(idle.buy(Goblin.GRUNT), "no plunder to spend");

        // The unreadable save is kept as state.json.<ms>.bak before the fresh state replaces it.
        assertEquals("{not json", TestEnv.takeBackup(file), "one .bak copy holds the unreadable save");
    }

    @Test
    void aRosterRowScrolledAboveTheListTakesNoClick() throws Exception {
        loadSave("\"plunder\":\"3e8\",\"allTime\":\"3e8\",\"lifetimePlunder\":\"3e8\"");
        class_310 mc = class_310.method_1551();
        mc.method_1507(new GoblinFactoryScreen(null));      // 427x240, the roster from x 187, y 84
        class_437 s = mc.field_1755;
        // Rendered before the wheel event and again before the click, so both act on the layout as
        // last drawn.
        s.method_25394(new class_332(427, 240), 0, 0, 0f);
        s.method_25401(300, 150, 0, -1);                    // one notch: the Grunt row now spans y 48-80
        s.method_25394(new class_332(427, 240), 0, 0, 0f);
        s.method_25402(220, 78, 0);                         // below the tabs, above the list: hidden
        assertEquals(0, idle.level(Goblin.GRUNT), "a hidden row buys nothing");
        // Clearing the screen leaves the shared client with no screen for later tests.
        mc.method_1507(null);
    }

    @Test
    void atTheDefaultWindowTheHoardTakesClicksAndDescentScrollsToTheGemWeb() throws Exception {
        loadSave("");
        class_310 mc = class_310.method_1551();
        mc.method_1507(new GoblinFactoryScreen(null));      // 427x240
        class_437 s = mc.field_1755;
        s.method_25394(new class_332(427, 240), 0, 0, 0f);
        s.method_25402(100, 241, 0);                        // the hoard: from y 240, below the frenzy bar
        assertTrue(idle.plunder().toDouble() > 0);

        int x = 16;
        // The Descent tab's x comes from the label widths: tabs start at 16 and each earlier tab
        // takes its text width plus 30, so x + 5 lands just inside the fourth tab.
        for (String t : new String[] {"Hoard", "Expeditions", "Collection"}) x += mc.field_1772.method_1727(t) + 30;
        s.method_25402(x + 5, 65, 0);                       // the Descent tab
        s.method_25394(new class_332(427, 240), 0, 0, 0f);
        // A wheel amount of -10 scrolls down well past the end, so the view rests at its bottom.
        s.method_25401(200, 150, 0, -10);                   // wheel down to the bottom
        s.method_25394(new class_332(427, 240), 0, 0, 0f);
        s.method_25402(200, 220, 0);                        // the "Open Gem Web" panel, now above the hint line
        assertInstanceOf(GemWebScreen.class, mc.field_1755);
        mc.method_1507(null);
    }
}
