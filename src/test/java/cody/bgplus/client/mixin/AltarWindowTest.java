/*
 * Feeds open-window and content packets to AltarContainerMixin's handlers through
 * ProfileMenuTakeoverTest.hook, and checks that an altar window in a sealed room is never shown
 * and RuneLibraryScreen opens in its place. The altar's position comes from RoomCache.noteUse,
 * which each test calls before the open packet, as a block use would. Tests then drive the library
 * by drawing it and clicking its detail pane, and check the shop view, reservations placed through
 * the community server, and the refusal of scan and deposit away from the altar. Chat feedback is
 * read from System.out, which setUp swaps for a buffer and restore puts back.
 */
package cody.bgplus.client.mixin;

import static cody.bgplus.client.mixin.ProfileMenuTakeoverTest.hook;
import static cody.bgplus.client.mixin.ProfileMenuTakeoverTest.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.TestEnv;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.AltarFeature;
import cody.bgplus.client.gui.RuneLibraryScreen;
import cody.bgplus.client.rune.RoomCache;
import cody.bgplus.client.tooltips.TooltipStats;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2479;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3917;
import net.minecraft.class_3944;
import net.minecraft.class_5321;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.servers.StandInServers;

/** The altar's window taken over by AltarContainerMixin and the Rune Library opened in its place. */
class AltarWindowTest {
    private static final class_310 mc = class_310.method_1551();
    /**
     * The altar sits at the origin, at floor level in the centre of sealedRoom.
     */
    private static final class_2338 ALTAR = new class_2338(0, 0, 0);
    /**
     * Collects printed chat feedback, which tests search for expected messages.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @BeforeEach
    void setUp() {
        TestEnv.init();
        TooltipStats.load();
        // Runs any client tasks still queued before this test's player, interaction manager and
        // room are set.
        mc.runTasks();
        mc.field_1724 = new class_746();
        mc.field_1761 = new class_636();
        mc.field_1687 = sealedRoom();
        // Altar state is static, so it is cleared for each test.
        AltarFeature.clear();
        stdout = System.out;
        // Autoflush makes each message readable from the buffer as soon as it is printed.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
        mc.method_1507(null);
        mc.field_1724 = null;
        mc.field_1687 = null;
        // -1 is the value the second test expects when no altar window is pending.
        AltarFeature.pendingContainerId = -1;
    }

    /** A 3x3x3 room walled in stone, the altar block at its floor's centre. */
    private static class_638 sealedRoom() {
        // Stone fills every position whose x or z is ±2, or whose y is -1 or 3. That leaves air
        // for x and z from -1 to 1 and y from 0 to 2.
        class_638 w = new class_638(new class_5321<class_1937>(class_7924.field_41236.value(), class_2960.method_60654("minecraft:overworld")));
        for (int x = -2; x <= 2; x++)
            for (int y = -1; y <= 3; y++)
                for (int z = -2; z <= 2; z++)
                    if (Math.abs(x) == 2 || y == -1 || y == 3 || Math.abs(z) == 2)
                        w.method_8501(new class_2338(x, y, z), class_2246.field_10340.method_9564(), 3);
        // The altar replaces the air at the origin, inside the walls.
        w.method_8501(ALTAR, new class_2248("rune_altar", false).method_9564(), 3);
        return w;
    }

    /**
     * Red dye carrying the custom bgi data as a byte-array tag of JSON, with the item id
     * AUGMENT_VIOLENCE_4 that the reservation test later expects. count sets how many runes the
     * stack holds.
     */
    private static class_1799 rune(int count) {
        class_1799 s = new class_1799(class_7923.field_41178.method_17966(class_2960.method_60654("minecraft:red_dye")).get(), count);
        s.method_57379(class_9334.field_49628, class_9279.method_57456(new class_2487().put("bgi", new class_2479(
                "{\"ITEM_ID\":\"AUGMENT_VIOLENCE_4\",\"GEM_COLOR\":\"RED\",\"RARITY\":\"Epic\",\"TIER\":\"4\",\"CRITICAL_STRIKE_CHANCE\":0.05}"
                        .getBytes(StandardCharsets.UTF_8)))));
        s.method_57379(class_9334.field_49631, class_2561.method_43470("Rune of Violence"));
        return s;
    }

    private static boolean open(int id, String title) throws Exception {
        // Builds an open-screen packet with the given window id and title. hook's result tells
        // whether the mixin claimed the packet, and tests expect false for windows left to
        // vanilla.
        return hook(AltarContainerMixin.class, "bgplus$altarOpen", new class_3944(id, class_3917.field_17327, class_2561.method_43470(title)));
    }

    private static boolean content(int id, List<class_1799> items) throws Exception {
        // A content packet for the same window id, carrying the listed stacks.
        return hook(AltarContainerMixin.class, "bgplus$altarContent", new class_2649(id, items));
    }

    @Test
    void theAltarWindowOpensTheRuneLibraryWithItsRunes() throws Exception {
        RoomCache.noteUse(ALTAR);                      // the block-use hook saw the altar used
        assertTrue(open(4, "Rune Altar"));
        assertNull(mc.field_1755, "the altar window is never shown");
        // menu() gives the window's item list, and its first slot gets a stack of two runes.
        List<class_1799> items = menu();
        items.set(0, rune(2));
        assertTrue(content(4, items));
        // The library is opened by a queued client task, so the queue is run before the check.
        mc.runTasks();

        assertTrue(mc.field_1755 instanceof RuneLibraryScreen);
        assertTrue(AltarFeature.isAltar(ALTAR), "the used block became the altar");
        class_332 g = new class_332(640, 360);
        mc.field_1755.method_25394(g, 0, 0, 0f);
        assertTrue(g.drawnText.stream().anyMatch(t -> t.contains("2 / 2 runes")), g.drawnText.toString());
        assertFalse(content(4, items), "only the first content packet opens the library");
        clickDetail((RuneLibraryScreen) mc.field_1755, 25, 80);  // Locate
        // Locate reports the position of the container that holds the rune.
        assertTrue(out.toString().contains("That rune is in the container at 0,0,0."), out.toString());
    }

    @Test
    void otherWindowsAndAltarsOutsideASealedRoomGoToVanilla() throws Exception {
        RoomCache.noteUse(ALTAR);
        // A window with any other title is not taken, even right after the altar was used.
        assertFalse(open(5, "Chest"));
        RoomCache.noteUse(new class_2338(40, 0, 40));  // open air: no sealed room
        assertFalse(open(6, "Rune Altar"));
        // Neither refused window left a pending container id.
        assertEquals(-1, AltarFeature.pendingContainerId);
        // Only a "Rune Shop: " title carries a code, and the leading formatting code is removed,
        // so "§6Rune Shop: AB12" gives "AB12".
        assertNull(AltarFeature.linkedAltarCode(class_2561.method_43470("Rune Altar")));
        assertEquals("AB12", AltarFeature.linkedAltarCode(class_2561.method_43470("§6Rune Shop: AB12")));
    }

    @Test
    void aLinkedAltarOpensItsShopAndTheOwnerGetsTheManageView() throws Exception {
        ModConfig cfg = ModConfig.get();
        String before = cfg.runeShopCode;
        // When the configured shop code matches the title's code, the library opens in the owner's
        // manage view.
        cfg.runeShopCode = "AB12";
        try {
            RoomCache.noteUse(ALTAR);
            assertTrue(open(7, "Rune Shop: AB12"));
            mc.runTasks();
            RuneLibraryScreen lib = (RuneLibraryScreen) mc.field_1755;
            assertEquals("AB12", lib.shop().code);
            assertTrue(lib.shop().isOwner);
        } finally {
            cfg.runeShopCode = before;
        }
    }

    @Test
    void aCustomerReservesARuneAtALinkedShopAndTheOwnerSeesTheOrder() throws Exception {
        ModConfig cfg = ModConfig.get();
        // Saved here and restored in finally, because the test points the config at its own
        // server.
        String url = cfg.communityEndpointUrl, token = cfg.communityToken;
        // try-with-resources closes the servers when the test ends.
        try (StandInServers servers = new StandInServers(0, 0)) {
            cfg.communityEndpointUrl = servers.communityUrl();
            // The owner's token is kept for fetching orders, while the config's token makes the
            // current player the customer.
            String owner = register("Ann");
            cfg.communityToken = register("Bob");
            RoomCache.noteUse(ALTAR);
            // Gives the altar one rune without a content packet.
            RoomCache.put(ALTAR, List.of(rune(1)));
            // Here the code after "Rune Shop: " is the owner's registered username.
            assertTrue(open(8, "Rune Shop: Ann"));
            mc.runTasks();
            RuneLibraryScreen lib = (RuneLibraryScreen) mc.field_1755;
            clickDetail(lib, 30, 42);                  // "Reserve this rune", the rune selected
            // The server answers off-thread, so the test waits until the reservation lands in the
            // shop state.
            waitFor(() -> lib.shop().reservedByYou.contains("AUGMENT_VIOLENCE_4"));
            // Orders are fetched with the owner's token, so they show the order as the owner sees
            // it.
            CommunityClient.ShopOrder o = orders(owner).orders().get(0);
            assertEquals(List.of("AUGMENT_VIOLENCE_4", "Bob", "reserved"), List.of(o.item(), o.buyer(), o.status()));
            clickDetail(lib, 30, 42);                  // "Release reservation"
            waitFor(lib.shop().reservedByYou::isEmpty);
            assertEquals("cancelled", orders(owner).orders().get(0).status());
        } finally {
            cfg.communityEndpointUrl = url;
            cfg.communityToken = token;
        }
    }

    /** Draws the library (selecting the first rune) and clicks the detail pane {@code dx}, {@code dy} from its bottom right. */
    private static void clickDetail(RuneLibraryScreen lib, int dx, int dy) {
        // Drawing first lays out the screen and selects the first rune, so the click lands on a
        // laid-out pane. field_22789 and field_22790 are the screen's width and height.
        lib.method_25394(new class_332(lib.field_22789, lib.field_22790), 0, 0, 0f);
        lib.method_25402(lib.field_22789 - dx, lib.field_22790 - dy, 0);
    }

    private static String register(String name) throws Exception {
        CompletableFuture<CommunityClient.RegisterResult> f = new CompletableFuture<>();
        // Reads the endpoint from the config at call time, so the URL has to be set first.
        CommunityClient.register(ModConfig.get().communityEndpointUrl, name, f::complete);
        return f.get(5, TimeUnit.SECONDS).token();
    }

    private static CommunityClient.ShopOrders orders(String token) throws Exception {
        CompletableFuture<CommunityClient.ShopOrders> f = new CompletableFuture<>();
        CommunityClient.fetchShopOrders(ModConfig.get().communityEndpointUrl, token, f::complete);
        return f.get(5, TimeUnit.SECONDS);
    }

    /** Runs the client's queued tasks until {@code done} holds (the server answers off-thread). */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds; the final assertion fails if the
        // condition never holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(10); mc.runTasks(); }
        assertTrue(done.getAsBoolean());
    }

    @Test
    void vaultOpsRefuseAwayFromTheAltar() throws Exception {
        // At x=30 the player is far outside the room around the altar at the origin.
        mc.field_1724.x = 30;
        RoomCache.noteUse(ALTAR);
        // registerFromLastUse makes the block from noteUse the registered altar.
        assertTrue(AltarFeature.registerFromLastUse());
        // The scan is refused at this distance, so none is running and the refusal message is
        // printed.
        AltarFeature.requestScan();
        assertFalse(AltarFeature.scanning());
        assertTrue(out.toString().contains("Stand next to the Rune Altar to refresh."));
        // Standing at 0.5, 1, 0.5 puts the player inside the room, next to the altar. The deposit
        // then fails only because the inventory holds no runes.
        mc.field_1724.x = 0.5;
        mc.field_1724.y = 1;
        mc.field_1724.z = 0.5;
        AltarFeature.requestDeposit();
        assertFalse(AltarFeature.depositing());
        assertTrue(out.toString().contains("No runes in your inventory to deposit."));
    }
}
