package cody.bgplus.client;

import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Shared state of the coin counter: balance, the collecting session and the coin rate. */
@Environment(EnvType.CLIENT)
public final class CoinTracker {
    /** Phases of the floating widget: coins collecting, the badge sliding in, shown, fading out. */
    public enum State { IDLE, COLLECTING, ANIMATING, DONE, FADING }

    /** Last balance text as the server printed it ("1,234.5"); "---" while unknown. */
    public static String balance = "---";
    public static State state = State.IDLE;

    public static int pendingCoins;
    public static int coinsSinceLastSnapshot;
    public static int spendDelta;
    public static boolean balanceFlashing;

    public static long lastAutoBalTime;
    public static long lastCoinTime;
    public static long animStartTime;
    public static long doneTime;
    public static long fadeStartTime;
    public static long flashStartTime;
    public static long spendDeltaStartTime;
    public static long lastRateUpdateTime;

    /** Coins found in each past rate interval, oldest first. */
    public static final Deque<Integer> rateSnapshots = new ArrayDeque<>();
    public static float cachedRatePerMs;

    private CoinTracker() {}
}
