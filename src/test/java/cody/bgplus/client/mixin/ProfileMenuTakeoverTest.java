/*
 * Calls the profile, reputation and profession window hooks directly through MixinHooks and checks
 * what each one claims and records. After a typed /profile, a "Character Stats" open becomes a
 * ProfileScreen. Its content packet then feeds ProfileMenuFeature, ProfileTracker's buff list and
 * ProfessionTracker. A pending reputation read consumes one window without showing anything. Other
 * titles, and any window when the profile screen is turned off, fall through to vanilla. It also
 * supplies the item, hook and menu helpers that the other mixin tests import statically, so
 * changing their signatures affects those tests too.
 */
package cody.bgplus.client.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.TestEnv;
import cody.bgplus.client.PlayerMenuIntent;
import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.ProfileTracker;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.ProfileMenuFeature;
import cody.bgplus.client.gui.ProfileScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3917;
import net.minecraft.class_3944;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The profile-family windows through their class_634 hooks: taken over into ProfileScreen, or read silently. */
class ProfileMenuTakeoverTest {
    private static final class_310 mc = class_310.method_1551();
    /**
     * The user's buff and XP toggles, saved in setUp and written back in restore.
     */
    private boolean buffs, xp;

    @BeforeAll
    static void once() {
        TestEnv.init();
        // Registered once for the whole class, before any test types a command.
        PlayerMenuIntent.register();
    }

    @BeforeEach
    void setUp() {
        ModConfig cfg = ModConfig.get();
        // Both toggles are forced on so the buff and XP readers act whatever the saved config
        // says.
        buffs = cfg.profileBuffEnabled; xp = cfg.xpTrackerEnabled;
        cfg.profileBuffEnabled = true;
        cfg.xpTrackerEnabled = true;
        mc.field_1724 = new class_746();
        mc.serverEntry = null;
        // Cleared so that index 0 in each test is the entry that test produced.
        ProfessionTracker.professions.clear();
        PlayerMenuIntent.reset();
    }

    @AfterEach
    void restore() {
        ModConfig cfg = ModConfig.get();
        cfg.profileBuffEnabled = buffs; cfg.xpTrackerEnabled = xp;
        mc.method_1507(null);
        mc.field_1724 = null;
    }

    static class_1799 item(String id, String name, String... lore) {
        // Builds a stack of the registry item with this id, gives it a custom name, and adds one
        // lore line per string: the shape the window parsers read.
        class_1799 st = new class_1799(class_7923.field_41178.method_17966(class_2960.method_60654(id)).get());
        st.method_57379(class_9334.field_49631, class_2561.method_43470(name));
        List<class_2561> lines = new ArrayList<>();
        for (String l : lore) lines.add(class_2561.method_43470(l));
        st.method_57379(class_9334.field_49632, new class_9290(lines));
        return st;
    }

    static boolean hook(Class<?> mixin, String method, Object packet) throws Exception {
        // Thin delegate kept here so the other tests can import it together with item and menu.
        return MixinHooks.hook(mixin, method, packet);
    }

    static List<class_1799> menu() {
        // Ninety empty stacks, so any slot up to 89 can be filled with set, for example 45 to 49
        // along the bottom row.
        List<class_1799> items = new ArrayList<>();
        for (int i = 0; i < 90; i++) items.add(class_1799.field_8037);
        return items;
    }

    @Test
    void profileCommandOpensTheCustomScreenAndItsContentReachesTheTrackers() throws Exception {
        // The command is typed before the open, as in play; PlayerMenuIntent sees it.
        mc.field_1724.field_3944.method_45730("profile");
        assertTrue(hook(ProfileContainerMixin.class, "bgplus$onHandleOpenScreen",
                new class_3944(7, class_3917.field_17327, class_2561.method_43470("Character Stats"))));
        // The switch to the custom screen runs as a queued task, so tasks are run before it is
        // checked.
        mc.runTasks();
        assertTrue(mc.field_1755 instanceof ProfileScreen);

        List<class_1799> items = menu();
        // The player head gives the name. The class slot gives the class level: 1,200 of 5,000 is
        // 24%, read as 0.24.
        items.set(4, item("minecraft:player_head", "Profile", "Name: Bob", "Class: Warrior", "Level: 12", "Progression: 1,200 / 5,000", "||||| 24.0%"));
        items.set(13, item("minecraft:iron_sword", "Class", "Class: Warrior", "Level: 12", "Progression: 1,200 / 5,000", "||||| 24.0%"));
        // "59:00" is minutes and seconds, 59 * 60 = 3540. The barrier "No Buff" adds nothing, so
        // one buff is parsed.
        items.set(45, item("minecraft:potion", "Brew Buff", "Water Breathing I - 59:00"));
        items.set(46, item("minecraft:barrier", "No Buff"));
        assertTrue(hook(ProfileContainerMixin.class, "bgplus$onHandleContainerContent", new class_2649(7, items)));
        mc.runTasks();

        assertEquals("Bob", ProfileMenuFeature.identity().name());
        assertEquals(1, ProfileTracker.parsedBuffs.size());
        assertEquals("Water Breathing I", ProfileTracker.parsedBuffs.get(0).effects.get(0).label);
        assertEquals(3540, ProfileTracker.parsedBuffs.get(0).effects.get(0).durationSecs);
        ProfessionTracker.Entry cls = ProfessionTracker.professions.get(0);
        assertTrue(cls.isClassLevel);
        assertEquals("Warrior", cls.name);
        assertEquals(0.24f, cls.percent, 1e-4);

        class_332 g = new class_332(480, 270);
        mc.field_1755.method_25394(g, 0, 0, 0f);
        // The header joins name, class and level with a spaced dot.
        assertTrue(g.drawnText.contains("Bob  ·  Warrior  Lv 12"), g.drawnText.toString());

        mc.field_1755.method_25419();
        assertSame(mc.field_1724.field_7498, mc.field_1724.field_7512, "closing puts the player's own menu back");
        assertTrue(PlayerMenuIntent.dismissedRecently());
    }

    @Test
    void pendingAutoReadReadsReputationsSilently() throws Exception {
        // Arms a one-shot silent read, so the next reputation window is consumed without a screen.
        ProfessionTracker.expectReputations();
        assertTrue(hook(ReputationContainerMixin.class, "bgplus$onReputationOpenScreen",
                new class_3944(9, class_3917.field_17327, class_2561.method_43470("Your Reputations"))));
        assertEquals(null, mc.field_1755, "nothing is shown");
        List<class_1799> items = menu();
        // "Level: 3" gives the level. The Back arrow in slot 49 is not a reputation, so the size
        // stays 1.
        items.set(10, item("minecraft:book", "Wizards", "Level: 3", "Progression: 50 / 200", "||||| 25.0%"));
        items.set(49, item("minecraft:arrow", "Back"));
        assertTrue(hook(ReputationContainerMixin.class, "bgplus$onReputationContainerContent", new class_2649(9, items)));
        assertEquals(1, ProfessionTracker.professions.size());
        assertEquals("Wizards", ProfessionTracker.professions.get(0).name);
        assertEquals(3, ProfessionTracker.professions.get(0).level);
        assertEquals("reputation", ProfessionTracker.professions.get(0).kind, "the kind the community boards rank it by");
        assertFalse(hook(ReputationContainerMixin.class, "bgplus$onReputationContainerContent", new class_2649(9, items)),
                "one content packet ends the read");
    }

    @Test
    void otherTitlesAndDisabledMenusAreLeftToVanilla() throws Exception {
        mc.field_1724.field_3944.method_45730("professions");
        // The profession command was typed, but a "Backpack" title is not a profession window and
        // is left to vanilla.
        assertFalse(hook(ProfessionContainerMixin.class, "bgplus$onHandleOpenScreen",
                new class_3944(3, class_3917.field_17327, class_2561.method_43470("Backpack"))));
        // ModConfig is shared, so the finally block restores the toggle even if the assertion
        // fails.
        ModConfig.get().profileScreenEnabled = false;
        try {
            assertFalse(hook(ProfessionContainerMixin.class, "bgplus$onHandleOpenScreen",
                    new class_3944(3, class_3917.field_17327, class_2561.method_43470("Your Professions"))));
        } finally {
            ModConfig.get().profileScreenEnabled = true;
        }
    }
}
