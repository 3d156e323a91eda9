/*
 * Exercises SupplyDropTracker through three inputs. These are landing and claim chat lines,
 * opening container screens near a live drop, and CommunityClient drop reports, which are either
 * built directly or fetched from a community server. Before each test the drop file is deleted and
 * the singleton reloaded. The shared class_310 instance also gets a fresh class_746, a null
 * serverEntry and a class_638 keyed to minecraft:resource.
 */
package cody.bgplus.client.stats;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_1277;
import net.minecraft.class_1707;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_476;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7924;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.servers.StandInServers;

class SupplyDropTrackerTest {
    @BeforeEach
    void clear() throws Exception {
        // Deleting the file before loading empties the singleton, so drops from an earlier test
        // cannot be counted.
        Files.deleteIfExists(TestEnv.init().resolve("bgplus/supply-drops.json"));
        SupplyDropTracker.get().load();
        class_310 mc = class_310.method_1551();
        mc.field_1724 = new class_746();
        mc.serverEntry = null;
        mc.field_1687 = new class_638(class_5321.method_29179(class_5321.method_29180(class_2960.method_60654("dimension")),
                class_2960.method_60654("minecraft:resource")));
    }

    private static void chat(String line) {
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470(line), false);
    }

    @Test
    void aDropLandsIsClaimedByAnotherPlayerAndIsKept() {
        // The landing line creates one active drop at 120, 64, -300.
        chat("A supply drop has landed at 120, 64, -300!");
        assertEquals(1, SupplyDropTracker.get().activeCount());
        chat("Alex has claimed the supply drop!");
        // Reloading shows that the claim and its claimant were saved, and the drop is no longer
        // active.
        SupplyDropTracker.get().load();
        SupplyDropTracker.SupplyDrop d = SupplyDropTracker.get().allDrops().get(0);
        assertEquals(-300, d.landZ);
        assertTrue(d.collected);
        assertEquals("Alex", d.collectedBy);
        assertEquals(0, SupplyDropTracker.get().activeCount());
    }

    @Test
    void openingAChestNearALiveDropClaimsItOnlyWithinTheRadius() {
        chat("A supply drop has landed at 100, 64, 100!");
        class_310 mc = class_310.method_1551();
        mc.session = new net.minecraft.class_320("Steve");
        // The player stands 5 blocks beyond supplyDropMatchRadius on x from the drop at 100, 100,
        // so opening a chest must not claim it.
        mc.field_1724.x = 100 + ModConfig.get().supplyDropMatchRadius + 5;
        mc.field_1724.z = 100;
        // One class_1707 over a 27-slot class_1277 backs both chest screens opened below.
        class_1707 menu = new class_1707(1, mc.field_1724.method_31548(), new class_1277(27), 3);
        mc.method_1507(new class_476(menu, mc.field_1724.method_31548(), class_2561.method_43470("Chest")));
        assertEquals(1, SupplyDropTracker.get().activeCount(), "too far away");

        // At x 103 and z 100 the player is 3 blocks from the drop.
        mc.field_1724.x = 103;
        // A class_465 built on field_7498 is opened within range and must be passed over.
        mc.method_1507(new class_465<>(mc.field_1724.field_7498, mc.field_1724.method_31548(), class_2561.method_43470("Inventory")));
        assertEquals(1, SupplyDropTracker.get().activeCount(), "the player's own inventory is no chest");
        mc.method_1507(new class_476(menu, mc.field_1724.method_31548(), class_2561.method_43470("Chest")));
        // The claimant is the name given to the session above.
        assertEquals("Steve", SupplyDropTracker.get().allDrops().get(0).collectedBy);
        // Clearing the screen keeps the open chest from carrying into later tests.
        mc.method_1507(null);
    }

    @Test
    void anotherClientsReportOfADropThisClientSawMergesIntoIt() {
        chat("A supply drop has landed at 5, 70, 5!");
        long landed = SupplyDropTracker.get().allDrops().get(0).landedMs;
        // The report is at the same spot, landed 3 s after the local landing time and was claimed
        // by Ann 9 s after it. Merging folds it into the existing drop rather than adding a second
        // one.
        SupplyDropTracker.get().merge(List.of(new CommunityClient.SupplyDropReport(5, 70, 5, landed + 3_000L, true, "Ann", landed + 9_000L)), 0L);
        assertEquals(1, SupplyDropTracker.get().allDrops().size(), "its landing time is stamped by the other client's clock");
        assertEquals("Ann", SupplyDropTracker.get().allDrops().get(0).collectedBy);
    }

    @Test
    void dropsAreSharedWithTheCommunityAndFetchedByOthers() throws Exception {
        // try-with-resources closes the servers whatever the outcome.
        try (StandInServers servers = new StandInServers(0, 0)) {
            String url = servers.communityUrl();
            CompletableFuture<CommunityClient.RegisterResult> reg = new CompletableFuture<>();
            // register answers through a callback. The future turns that callback into a blocking
            // get with a 5-second limit.
            CommunityClient.register(url, "Ann", reg::complete);
            CommunityClient.reportSupplyDrop(url, reg.get(5, TimeUnit.SECONDS).token(),
                    new CommunityClient.SupplyDropReport(5, 70, 5, 1_000L, true, "Ann", 2_000L));
            CompletableFuture<CommunityClient.RegisterResult> me = new CompletableFuture<>();
            CommunityClient.register(url, "Bob", me::complete);
            CompletableFuture<List<CommunityClient.SupplyDropReport>> got = new CompletableFuture<>();
            Thread.sleep(200);
            CommunityClient.fetchSupplyDrops(url, me.get(5, TimeUnit.SECONDS).token(), got::complete);

            // The fetched report landed at 1_000, was claimed by Ann at 2_000, and is added with
            // source COMMUNITY.
            SupplyDropTracker.get().merge(got.get(5, TimeUnit.SECONDS), 500L);
            SupplyDropTracker.SupplyDrop d = SupplyDropTracker.get().allDrops().get(0);
            assertEquals(SupplyDropTracker.Source.COMMUNITY, d.source);
            assertEquals("Ann", d.collectedBy);
            // The same list is merged again, this time with 1_500L, and must match the drop
            // already held.
            SupplyDropTracker.get().merge(got.get(), 1_500L);
            assertEquals(1, SupplyDropTracker.get().allDrops().size(), "a known drop is not added twice");
            // Pruning removes exactly that one drop.
            assertEquals(1, SupplyDropTracker.get().pruneOldCycle(), "it landed before this Myrk cycle");
        }
    }
}
