/*
 * Tests the coin counter by sending chat lines through the GAME receive event and running client
 * ticks. Coin lines move CoinTracker from IDLE to COLLECTING and add to the pending total. Once
 * the debounce passes, a tick starts ANIMATING; when the animation ends it is DONE, and a single
 * "bal" command asks for the balance. Tests move stored timestamps backwards instead of sleeping,
 * and reset puts every static field the tests touch back to a known value, including the list of
 * sent commands.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.CoinTracker;
import cody.bgplus.client.SessionTracker;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CoinHudFeatureTest {
    /**
     * Every command sent through the COMMAND event; registered once for the class and cleared
     * before each test.
     */
    private static final List<String> sent = new ArrayList<>();

    @BeforeAll
    static void setUp() {
        TestEnv.init();
        new CoinHudFeature().register();
        ClientSendMessageEvents.COMMAND.register(sent::add);
    }

    @BeforeEach
    void reset() {
        class_310 mc = class_310.method_1551();
        mc.field_1724 = new class_746();
        // The entry has to get past the server filter; the filtered-out test swaps in a different
        // one.
        mc.serverEntry = new net.minecraft.class_642("Blockgame", "mc.blockgame.info");
        cody.bgplus.client.ContainerGuard.reset();
        mc.field_1755 = null;
        CoinTracker.state = CoinTracker.State.IDLE;
        CoinTracker.pendingCoins = 0;
        CoinTracker.balance = "---";
        // Setting both timestamps to now keeps the periodic refresh from sending "bal" during a
        // test.
        CoinTracker.lastAutoBalTime = System.currentTimeMillis();
        CoinTracker.lastRateUpdateTime = System.currentTimeMillis();
        SessionTracker.reset();
        sent.clear();
    }

    private static void chat(String line) {
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470(line), false);
    }

    @Test
    void coinChatLinesCollectThenTheSessionEndsAndAsksForTheBalance() throws Exception {
        chat("You found 5 coin!");
        chat("- 1,200 Coins (Quick Harvest)");
        assertEquals(CoinTracker.State.COLLECTING, CoinTracker.state);
        // 5 + 1,200 = 1205, with the thousands comma dropped when parsing.
        assertEquals(1205, CoinTracker.pendingCoins);
        assertEquals(1205, SessionTracker.coins());

        // Moving lastCoinTime back by the debounce makes the next tick treat the quiet period as
        // over without waiting.
        CoinTracker.lastCoinTime -= ModConfig.get().coinDebounceSeconds * 1000L;
        class_310.method_1551().tick();
        assertEquals(CoinTracker.State.ANIMATING, CoinTracker.state);
        // 650 ms back is enough for the next tick to finish the animation.
        CoinTracker.animStartTime -= 650;
        class_310.method_1551().tick();
        assertEquals(CoinTracker.State.DONE, CoinTracker.state);
        assertEquals(0, CoinTracker.pendingCoins);
        assertEquals(List.of("bal"), sent, "the balance is asked for once the badge has merged");

        // The balance is kept as text, "1,234.5", without the label or the trailing "$".
        chat("Balance: 1,234.5$");
        assertEquals("1,234.5", CoinTracker.balance);
        assertTrue(CoinTracker.balanceFlashing, "a balance after a session flashes");
    }

    @Test
    void withAlwaysVisibleADoneSessionReturnsToIdleAndTheBalanceRefreshes() {
        ModConfig cfg = ModConfig.get();
        boolean always = cfg.alwaysVisible;
        cfg.alwaysVisible = true;
        try {
            CoinTracker.state = CoinTracker.State.DONE;
            // doneTime is put fadeOutSeconds in the past and lastAutoBalTime back by
            // balanceRefreshSeconds; with alwaysVisible the first tick returns to IDLE and the
            // second sends one "bal".
            CoinTracker.doneTime = System.currentTimeMillis() - cfg.fadeOutSeconds * 1000L;
            CoinTracker.lastAutoBalTime -= cfg.balanceRefreshSeconds * 1000L;
            class_310.method_1551().tick();
            assertEquals(CoinTracker.State.IDLE, CoinTracker.state);
            class_310.method_1551().tick();
            assertEquals(List.of("bal"), sent, "the periodic refresh runs again");
        } finally {
            cfg.alwaysVisible = always;
        }
    }

    @Test
    void aLowerBalanceShowsWhatWasSpentAndTheHudDrawsIt() {
        chat("Balance: 1,250.50$");
        chat("Balance: 1,000.25$");
        // 1,250.50 - 1,000.25 = 250.25, kept as the whole number 250.
        assertEquals(250, CoinTracker.spendDelta);

        CoinTracker.state = CoinTracker.State.DONE;
        class_332 g = new class_332(427, 240);
        HudRenderCallback.EVENT.invoker().onHudRender(g, partial -> 0f);
        assertTrue(g.drawnText.contains("Balance: 1,000.25$"), g.drawnText.toString());
        assertTrue(g.drawnText.contains("-250"), g.drawnText.toString());
    }

    @Test
    void onlyThePlayersOwnBankDepositRefreshesTheBalance() {
        // Only a deposit line naming the profile's own name, here Steve, triggers a balance
        // request.
        class_310.method_1551().field_1724.setProfile(new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "Steve"));
        chat("[Town] Alex deposited 100 into the Town bank.");
        assertTrue(sent.isEmpty());
        chat("[Town] Steve deposited 100 into the Town bank.");
        assertEquals(List.of("bal"), sent);
    }

    @Test
    void nothingIsCountedWhileTheCounterIsOffOrTheServerIsFilteredOut() {
        ModConfig cfg = ModConfig.get();
        cfg.coinCounterEnabled = false;
        try {
            // With the counter off the coin line is ignored.
            chat("You found 5 coin!");
        } finally {
            cfg.coinCounterEnabled = true;
        }
        String filter = cfg.serverFilter;
        // "blockgame" matches neither the name nor the address of the new entry, so this line is
        // ignored too.
        cfg.serverFilter = "blockgame";
        class_310.method_1551().serverEntry = new net.minecraft.class_642("Other", "other.example");
        try {
            chat("You found 7 coin!");
        } finally {
            cfg.serverFilter = filter;
        }
        assertEquals(0, CoinTracker.pendingCoins);
        assertEquals(CoinTracker.State.IDLE, CoinTracker.state);
    }
}
