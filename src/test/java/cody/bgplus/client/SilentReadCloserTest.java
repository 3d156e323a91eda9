/*
 * Checks SilentReadCloser. A requested close waits one tick before sending its close packet, an
 * urgent close goes out at once and replaces a waiting one, and a disconnect drops whatever is
 * pending. Before each test a new class_746 is set and a disconnect event fires, so no close left
 * by an earlier test remains and the sent list starts empty.
 */
package cody.bgplus.client;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;

import java.util.List;

import net.minecraft.class_2815;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SilentReadCloserTest {
    @BeforeAll
    static void setUp() {
        TestEnv.init();
        SilentReadCloser.register();
    }

    @org.junit.jupiter.api.BeforeEach
    void forgetOtherTestsCloses() {
        class_310 mc = class_310.method_1551();
        mc.field_1724 = new class_746();
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.invoker()
                .onPlayDisconnect(mc.field_1724.field_3944, mc);
    }

    @Test
    void aBackgroundReadIsClosedOnTheServerAfterOneTickAndBlocksBackgroundSendsUntilThen() {
        class_310 mc = class_310.method_1551();
        mc.serverEntry = new net.minecraft.class_642("Blockgame", "mc.blockgame.info");
        // ContainerGuard is reset so state from other tests can't decide canSendBackgroundCommand.
        ContainerGuard.reset();

        SilentReadCloser.requestClose(7);
        assertTrue(SilentReadCloser.hasPendingClose());
        ContainerGuard.note(mc);
        assertFalse(ContainerGuard.canSendBackgroundCommand(), "a pending close counts as an open container");
        assertTrue(mc.field_1724.field_3944.sent.isEmpty(), "the contents get a tick to arrive first");

        // One tick sends the close for container 7 and clears the pending state.
        mc.tick();
        assertFalse(SilentReadCloser.hasPendingClose());
        assertEquals(List.of(new class_2815(7)), mc.field_1724.field_3944.sent);
    }

    @Test
    void anUrgentCloseGoesAtOnceAndADisconnectDropsWhatIsPending() {
        class_310 mc = class_310.method_1551();
        SilentReadCloser.requestClose(3);
        SilentReadCloser.requestCloseUrgent(3);
        // Only one packet for container 3 goes out, so the waiting close is never sent a second
        // time.
        assertEquals(List.of(new class_2815(3)), mc.field_1724.field_3944.sent);
        assertFalse(SilentReadCloser.hasPendingClose(), "the urgent close replaces the waiting one");

        SilentReadCloser.requestClose(4);
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.invoker()
                .onPlayDisconnect(mc.field_1724.field_3944, mc);
        mc.tick();
        // The count stays at 1: the close for 4, dropped by the disconnect, is not sent on the
        // following tick.
        assertEquals(1, mc.field_1724.field_3944.sent.size());
    }
}
