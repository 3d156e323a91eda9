/*
 * Drives MenuContainerMixin's open and content handlers with hand-built packets to check how the
 * server's party window becomes the client's party roster. Two paths are covered. The /party
 * command shows PartyScreen and fills it from the content packet. A due PartyTracker refresh sends
 * /party and reads the window with no screen shown. Outgoing commands are caught by pointing
 * System.out at a buffer. The client, tracker and roster state are static and outlive a test, so
 * each test puts them back afterwards.
 */
package cody.bgplus.client.mixin;

import static cody.bgplus.client.mixin.ProfileMenuTakeoverTest.hook;
import static cody.bgplus.client.mixin.ProfileMenuTakeoverTest.item;
import static cody.bgplus.client.mixin.ProfileMenuTakeoverTest.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.TestEnv;
import cody.bgplus.client.PartyTracker;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.features.PartyFeature;
import cody.bgplus.client.features.PartyMenuFeature;
import cody.bgplus.client.gui.PartyScreen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3917;
import net.minecraft.class_3944;
import net.minecraft.class_636;
import net.minecraft.class_642;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The server's party window read into the roster: shown as the party screen, or read unseen on a refresh. */
class PartyWindowTest {
    /**
     * One client instance shared by every test; its player, interaction and server fields are set
     * again in setUp.
     */
    private static final class_310 mc = class_310.method_1551();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @BeforeEach
    void setUp() {
        TestEnv.init();
        mc.runTasks();
        mc.field_1724 = new class_746();
        mc.field_1761 = new class_636();
        mc.serverEntry = new class_642("Blockgame", "play.blockgame.example");
        // The party state is reset before output is captured. stdout is saved before it is
        // replaced, so restore can put the real stream back.
        PartyMenuFeature.reset();
        stdout = System.out;
        // Autoflush is on, so each printed "[to server]" line is in the buffer before an assertion
        // reads out.toString().
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
        mc.method_1507(null);
        mc.field_1724 = null;
        mc.serverEntry = null;
        PartyTracker.refreshDueMs = 0;
        PartyFeature.setRoster(null, List.of());
    }

    private static boolean open(int id, String title) throws Exception {
        // The title decides whether the mixin claims the window: "Party" and "Party: Raiders" are
        // taken, "Partygoers" is not. The returned flag is true when vanilla handling was
        // cancelled.
        return hook(MenuContainerMixin.class, "bgplus$menuOpen", new class_3944(id, class_3917.field_17327, class_2561.method_43470(title)));
    }

    private static boolean content(int id, List<class_1799> items) throws Exception {
        // Sent with the same sync id as the preceding open, so it targets the window the mixin
        // just claimed.
        return hook(MenuContainerMixin.class, "bgplus$menuContent", new class_2649(id, items));
    }

    /** "Player" (this client) leads; Bob is a member; one slot is free; the party is private. */
    private static List<class_1799> window() {
        // menu() starts from 90 empty stacks. Slots 10 to 12 hold the members and the free slot,
        // and 48 and 49 hold the privacy and rename controls.
        List<class_1799> items = menu();
        items.set(10, item("minecraft:player_head", "Player", "Rank: Knight", "Level: 30", "Leader"));
        items.set(11, item("minecraft:player_head", "Bob", "Rank: Squire", "Level: 12", "Town: Oakvale", "Nation: Westreach", "Online: 2h"));
        items.set(12, item("minecraft:gray_stained_glass_pane", "Empty Slot"));
        items.set(48, item("minecraft:ender_eye", "Privacy: Private"));
        items.set(49, item("minecraft:name_tag", "Rename Party"));
        return items;
    }

    @Test
    void partyCommandShowsThePartyScreenAndTheWindowBecomesTheRoster() throws Exception {
        // The command goes out as a "[to server] /party" line, and the next party open is then
        // taken over as PartyScreen.
        PartyMenuFeature.openFromCommand();
        assertTrue(out.toString().contains("[to server] /party"));
        assertTrue(open(8, "Party: Raiders"));
        assertTrue(mc.field_1755 instanceof PartyScreen);
        assertTrue(content(8, window()));

        // "Player" carries the "Leader" line, so the channel is "party-player" and this client is
        // commander. The single gray pane counts as one empty slot.
        assertEquals(List.of("Player", "Bob"), PartyFeature.members());
        assertEquals("party-player", PartyFeature.channel());
        assertEquals("Raiders", PartyMenuFeature.partyName());
        assertTrue(PartyMenuFeature.selfIsCommander());
        assertEquals(1, PartyMenuFeature.emptySlots());
        assertTrue(PartyMenuFeature.privacyPrivate() && PartyMenuFeature.hasRename());
        PartyMenuFeature.PartyMember bob = PartyMenuFeature.members().get(1);
        assertEquals("Oakvale", bob.town());
        assertEquals(12, bob.level());

        // A 640x360 test canvas that records every drawn string in drawnText.
        class_332 g = new class_332(640, 360);
        mc.field_1755.method_25394(g, 0, 0, 0f);
        assertTrue(g.drawnText.contains("Bob") && g.drawnText.contains("Raiders") && g.drawnText.contains("Private"), g.drawnText.toString());
        assertTrue(mc.field_1755.buttons().stream().anyMatch(b -> b.method_25369().getString().equals("Kick")), "the leader gets Kick");

        // Closing the custom screen leaves a close pending for the server's window and makes the
        // player's own menu the open one again, as the identity check shows.
        mc.field_1755.method_25419();
        assertTrue(SilentReadCloser.hasPendingClose(), "the server's window is closed behind the screen");
        assertTrue(mc.field_1724.field_7512 == mc.field_1724.field_7498);
    }

    @Test
    void aDueRefreshReadsTheWindowUnseen() throws Exception {
        // One millisecond in the past makes the refresh due. tick then clears refreshDueMs to 0
        // and sends /party.
        PartyTracker.refreshDueMs = System.currentTimeMillis() - 1;
        PartyMenuFeature.tick(mc);
        assertEquals(0, PartyTracker.refreshDueMs);
        assertTrue(out.toString().contains("[to server] /party"));
        assertTrue(open(9, "Party"));
        assertNull(mc.field_1755, "nothing is shown");
        assertTrue(content(9, window()));
        assertEquals(List.of("Player", "Bob"), PartyFeature.members());
        // "Party" has no name after a colon, so the name is built from the leader: "Player" gives
        // "Player's Party".
        assertEquals("Player's Party", PartyMenuFeature.partyName(), "an unnamed party is called after its leader");
        assertTrue(SilentReadCloser.hasPendingClose());
        assertFalse(content(9, window()), "the window was read once");
    }

    @Test
    void aRefreshNotYetDueOrAWindowWithoutMembersLeavesNoParty() throws Exception {
        // Sixty seconds in the future is not yet due, so tick sends nothing.
        PartyTracker.refreshDueMs = System.currentTimeMillis() + 60_000;
        PartyMenuFeature.tick(mc);
        assertFalse(out.toString().contains("/party"));

        PartyMenuFeature.openFromCommand();
        assertFalse(open(10, "Partygoers"), "another window's title is left alone");
        assertTrue(open(10, "Party"));
        // An all-empty window is still consumed, but it holds no member heads. The roster stays
        // empty and the channel and name stay null.
        assertTrue(content(10, menu()));
        assertTrue(PartyFeature.members().isEmpty());
        assertNull(PartyFeature.channel());
        assertNull(PartyMenuFeature.partyName());
    }
}
