package cody.bgplus.client;

import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_465;

/**
 * Enforces "don't auto-send server commands while the user is in a container".
 *
 * Background-command send sites consult {@link #canSendBackgroundCommand()}
 * before firing. The guard's state is fed by {@link #note(class_310)}, which sets a
 * timestamp whenever a container is open. A grace window between background sends
 * keeps two automated fetches from colliding.
 */
@Environment(EnvType.CLIENT)
public final class ContainerGuard {

    /** After a container was last seen open, wait this long before
     *  background commands resume. */
    public static final long BUFFER_MS = 2000L;

    /** Minimum gap between consecutive background-command sends. */
    public static final long SEND_GRACE_MS = 1500L;

    private ContainerGuard() {}

    /** Last time a container was seen open (maintained by {@link #note}). */
    private static volatile long lastContainerOpenMs = 0;
    /** Last time a background command was sent. */
    private static volatile long lastCommandSentMs = 0;

    /**
     * Sets the buffer timestamp while a container is open. Does NOT send.
     *
     * <p>"In a container" covers a container screen, a server-side open menu,
     * and a pending silent read close.
     */
    public static void note(class_310 mc) {
        // Any one of three things counts as being in a container: a class_465 screen, field_7512
        // differing from field_7498, or a pending silent close.
        boolean containerScreenOpen = mc.field_1755 instanceof class_465;
        if (containerScreenOpen
                || (mc.field_1724 != null && mc.field_1724.field_7512 != mc.field_1724.field_7498)
                || SilentReadCloser.hasPendingClose()) {
            // The stamp is refreshed on every call that sees a container, so BUFFER_MS counts from
            // the last such call, not the first.
            lastContainerOpenMs = System.currentTimeMillis();
        }
    }

    /** Should a background auto-send module send a command right now? True only when
     *  background reads are enabled, on a live (allowed, connected) server, once any
     *  container buffer has cleared and the grace window since the last send has elapsed. */
    public static boolean canSendBackgroundCommand() {
        if (!ModConfig.get().backgroundReadsEnabled) return false; /* master off - auto-senders stand down */
        if (!ServerGuard.onLiveServer()) return false;
        long now = System.currentTimeMillis();
        // Example: last send at t=10000. A check at 11000 gives 1000 < 1500 and is refused; a
        // check at 11500 passes.
        if (now - lastCommandSentMs < SEND_GRACE_MS) return false;
        // With both timestamps at 0, as after reset, both waits count as long elapsed and only the
        // config and server checks can block.
        return now - lastContainerOpenMs >= BUFFER_MS;
    }

    /** True only for the duration of a background-originated send (wrapped in
     *  {@link #sendBackground}). */
    private static volatile boolean backgroundSendInProgress = false;

    /**
     * Send an auto-initiated background command. Stamps {@link #lastCommandSentMs} so the
     * next auto-fetch respects {@link #SEND_GRACE_MS}. Use only for background automation.
     */
    public static void sendBackground(class_310 mc, String command) {
        if (mc.field_1724 == null) return;
        // Stamping first means a send that throws still starts the grace window.
        lastCommandSentMs = System.currentTimeMillis(); /* record intent BEFORE send so grace is safe */
        // Anything that calls isBackgroundSend while method_45730 runs sees true. The finally
        // block clears the flag even if the send throws.
        backgroundSendInProgress = true;
        try {
            mc.field_1724.field_3944.method_45730(command);
        } finally {
            backgroundSendInProgress = false;
        }
    }

    /** True only for the duration of a background-originated send; see
     *  {@link #sendBackground}. */
    public static boolean isBackgroundSend() {
        return backgroundSendInProgress;
    }

    /** Clear state so a fresh session isn't blocked by a stale timestamp. */
    public static void reset() {
        // Zero makes both windows count as long past, so nothing waits on the old session.
        lastContainerOpenMs = 0;
        lastCommandSentMs   = 0;
    }
}
