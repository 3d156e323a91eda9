package cody.bgplus.client.features;

import cody.bgplus.client.CoinTracker;
import cody.bgplus.client.ContainerGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.SessionTracker;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Collects coins from chat messages and manages the floating balance widget.
 */
@Environment(EnvType.CLIENT)
public class CoinHudFeature {

    // -------------------------------------------------------------------------
    // Patterns
    // -------------------------------------------------------------------------

    // Raw coin drops
    public static final Pattern COIN_PATTERN = Pattern.compile("You found (\\d+) coin!");

    // Balance line — handles commas and decimals
    public static final Pattern BALANCE_PATTERN = Pattern.compile("Balance:\\s*([\\d,]+(?:\\.\\d+)?)\\$");

    // Quest completion reward line (e.g. "- 100 Coins (Quick Harvest)")
    public static final Pattern QUEST_COIN_PATTERN = Pattern.compile("^-\\s*([\\d,]+)\\s+Coins?\\b");

    // Town/nation bank deposit.
    public static final Pattern BANK_DEPOSIT_PATTERN = Pattern.compile(
            "^\\[.+?\\] ([A-Za-z0-9_]+) deposited ([\\d,]+) into the (?:Town|Nation) bank\\.");

    // -------------------------------------------------------------------------
    // Init
    // -------------------------------------------------------------------------

    // Set when a /bal request was deferred because a container screen was open.
    private static boolean balRequeryPending = false;

    public void register() {
        // Auto-run /bal on join
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (!ServerGuard.isAllowed() || !ModConfig.get().coinCounterEnabled) return;
            // Stamping now keeps the idle refresh from sending its own /bal during the two-second
            // join delay.
            CoinTracker.lastAutoBalTime = System.currentTimeMillis();
            // The delay runs off the client thread, and execute() hands the send back to it. An
            // interrupt skips the wait. As a daemon thread, it doesn't hold the JVM open.
            Thread t = new Thread(() -> {
                try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
                client.execute(() -> sendBal(client));
            }, "bgplus-autobal");
            t.setDaemon(true);
            t.start();
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null) return;

            ModConfig config = ModConfig.get();
            // While disabled, container state isn't noted and a deferred /bal stays pending until
            // the feature is re-enabled.
            if (!config.coinCounterEnabled) return; // coin feature is toggleable
            if (!ServerGuard.isAllowed()) return;

            // Always note the container state so we know instantly what's open.
            ContainerGuard.note(client);

            // Execute any deferred /bal request once no container blocks it.
            if (balRequeryPending && ContainerGuard.canSendBackgroundCommand()) {
                sendBal(client);
            }

            // Runs after the deferred send, so a state change this tick doesn't race the pending
            // flag.
            tickStateMachine(config);
        });

        // Coin drops, quest rewards, bank deposits and the /bal reply arrive as chat lines.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay && ModConfig.get().coinCounterEnabled && ServerGuard.isAllowed()) onChat(message.getString());
        });

        // Overlay HUD — registered in the shared HUD pipeline. Still gated by ServerGuard.
        BgplusHud.register((g, delta) -> {
            class_310 client = class_310.method_1551();
            if (client.field_1724 == null) return;
            ModConfig config = ModConfig.get();
            if (!config.coinCounterEnabled) return; // coin feature is toggleable
            if (!ServerGuard.isAllowed()) return;
            renderWidget(g, client, config);
        });
    }

    // -------------------------------------------------------------------------
    // State transition helpers
    // -------------------------------------------------------------------------

    public static void onCoinFound(int coins) {
        CoinTracker.pendingCoins += coins;
        CoinTracker.lastCoinTime = System.currentTimeMillis();
        // Every coin restarts the debounce and puts the widget back into COLLECTING, even
        // mid-animation or while fading.
        CoinTracker.state = CoinTracker.State.COLLECTING;
        CoinTracker.coinsSinceLastSnapshot += coins;
        // Zero or negative amounts still change pending and session totals, but never the lifetime
        // count.
        SessionTracker.addCoins(coins); // session stats

        // Lifetime coin counter. Widen to long before adding so we
        // never overflow on long-running accounts.
        if (coins > 0) {
            ModConfig.get().lifetimeCoinsCollected += (long) coins;
        }
    }

    /** Feeds one chat line to the counter: a found coin, a quest reward, the player's bank deposit or a balance. */
    public static void onChat(String line) {
        Matcher m;
        if ((m = COIN_PATTERN.matcher(line)).find()) onCoinFound(Integer.parseInt(m.group(1)));
        else if ((m = QUEST_COIN_PATTERN.matcher(line)).find()) onCoinFound(Integer.parseInt(m.group(1).replace(",", "")));
        else if ((m = BALANCE_PATTERN.matcher(line)).find()) onBalanceReceived(m.group(1));
        else if ((m = BANK_DEPOSIT_PATTERN.matcher(line)).find()) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null && m.group(1).equalsIgnoreCase(mc.field_1724.method_7334().getName())) requestBalance();
        }
    }

    /** Called when we parse a balance value (from /bal or a container message). */
    public static void onBalanceReceived(String raw) {
        // -1 means unknown, either "---" or unparsable text. The spend check below needs both
        // values to be known.
        float oldBal = parseBalance(CoinTracker.balance);
        float newBal = parseBalance(raw);

        // Detect spend: balance went down.
        if (oldBal >= 0 && newBal >= 0 && newBal < oldBal) {
            // Rounded to whole coins. For example, 1,250.50 to 1,000.25 gives 250.
            CoinTracker.spendDelta = Math.round(oldBal - newBal);
            CoinTracker.spendDeltaStartTime = System.currentTimeMillis();
        }

        CoinTracker.balance = raw;
        // A received balance counts as a refresh and restarts the auto-refresh interval.
        CoinTracker.lastAutoBalTime = System.currentTimeMillis();

        // Flash the balance when it changes after collecting session is done
        boolean afterSession = CoinTracker.state == CoinTracker.State.DONE
                || CoinTracker.state == CoinTracker.State.ANIMATING
                || CoinTracker.state == CoinTracker.State.FADING;
        // There is no flash while coins are still collecting or when the widget is idle.
        if (afterSession) {
            CoinTracker.balanceFlashing = true;
            CoinTracker.flashStartTime = System.currentTimeMillis();
        }
    }

    /** Sends /bal and updates the last-auto-bal timestamp. */
    public static void requestBalance() {
        sendBal(class_310.method_1551());
    }

    public static float currentBalance() {
        return parseBalance(CoinTracker.balance);
    }

    public static String balanceRaw() {
        return CoinTracker.balance;
    }

    private static void sendBal(class_310 client) {
        if (client == null || client.field_1724 == null) return;
        // Never send a background command while a container screen is open.
        // Defer instead; the tick loop re-sends once clear.
        if (!ContainerGuard.canSendBackgroundCommand()) {
            // The tick loop retries every tick while this flag is set.
            balRequeryPending = true;
            return;
        }
        balRequeryPending = false;
        ContainerGuard.sendBackground(client, "bal");
        // Stamp the send so the periodic refresh waits a full interval.
        CoinTracker.lastAutoBalTime = System.currentTimeMillis();
    }

    private static float parseBalance(String raw) {
        // "---" is the placeholder for a balance not yet received.
        if (raw.equals("---")) return -1f;
        // Commas are stripped before parsing. For example, "1,234.5" becomes 1234.5.
        try { return Float.parseFloat(raw.replace(",", "")); }
        catch (NumberFormatException e) { return -1f; }
    }

    // -------------------------------------------------------------------------
    // Per-frame state machine
    // -------------------------------------------------------------------------

    private static void tickStateMachine(ModConfig config) {
        long now = System.currentTimeMillis();

        switch (CoinTracker.state) {
            case COLLECTING -> {
                // The session ends after coinDebounceSeconds with no new coin.
                if (now - CoinTracker.lastCoinTime >= config.coinDebounceSeconds * 1000L) {
                    CoinTracker.state = CoinTracker.State.ANIMATING;
                    CoinTracker.animStartTime = now;
                }
            }
            case ANIMATING -> {
                // 650 ms matches the slide duration used by renderWidget.
                if (now - CoinTracker.animStartTime >= 650) {
                    CoinTracker.state = CoinTracker.State.DONE;
                    CoinTracker.doneTime = now;
                    CoinTracker.pendingCoins = 0;
                    // The balance is requested only after the slide ends, so the new value arrives
                    // after the badge merges.
                    sendBal(class_310.method_1551());
                }
            }
            case DONE -> {
                // With alwaysVisible, the widget never fades and returns straight to IDLE.
                if (now - CoinTracker.doneTime >= config.fadeOutSeconds * 1000L) {
                    if (config.alwaysVisible) {
                        CoinTracker.state = CoinTracker.State.IDLE;
                    } else {
                        CoinTracker.state = CoinTracker.State.FADING;
                        CoinTracker.fadeStartTime = now;
                    }
                }
            }
            case FADING -> {
                float elapsed = now - CoinTracker.fadeStartTime;
                // 1000 ms matches the opacity fade in renderWidget.
                if (elapsed >= 1000f) CoinTracker.state = CoinTracker.State.IDLE;
            }
            case IDLE -> {
                // Auto balance refresh
                long intervalMs = config.balanceRefreshSeconds * 1000L;
                // Only IDLE polls. Any other state leaves the balance to the session end.
                if (now - CoinTracker.lastAutoBalTime >= intervalMs) {
                    sendBal(class_310.method_1551());
                }
            }
        }

        // Update rate snapshot — always runs regardless of state
        long updateMs = (long) config.coinRateUpdateMinutes * 60_000L;
        if (now - CoinTracker.lastRateUpdateTime >= updateMs) {
            // Each snapshot holds the coins from one interval. Intervals with no coins add zeros,
            // which pull the average down.
            CoinTracker.rateSnapshots.addLast(CoinTracker.coinsSinceLastSnapshot);
            CoinTracker.coinsSinceLastSnapshot = 0;
            CoinTracker.lastRateUpdateTime = now;

            // Trim to backlog size
            while (CoinTracker.rateSnapshots.size() > config.coinRateBacklog) {
                // Keeps only the newest coinRateBacklog snapshots.
                CoinTracker.rateSnapshots.pollFirst();
            }

            // Calculate rate: total coins / number of snapshots / snapshot interval
            long total = 0;
            for (int s : CoinTracker.rateSnapshots) total += s;
            // For example, snapshots 100, 200, 0, 300 and 400 at 1-minute intervals give 1000 /
            // 300000 ms, which is about 0.0033 coins per ms or 200 per minute. A total of 0 also
            // covers an empty deque.
            int snapshots = CoinTracker.rateSnapshots.size();
            // coins per ms = total / (snapshots * updateMs)
            CoinTracker.cachedRatePerMs = total == 0 ? 0f
                    : (float) total / (snapshots * updateMs);
        }
    }

    // -------------------------------------------------------------------------
    // Overlay HUD renderer
    // -------------------------------------------------------------------------

    private static void renderWidget(class_332 g, class_310 mc, ModConfig config) {
        // Hide if not showing and no active coins
        boolean hasBalance = !CoinTracker.balance.equals("---");
        // alwaysVisible needs a known balance, or "Balance: ---$" would show.
        boolean alwaysShow = config.alwaysVisible && hasBalance;
        boolean active = CoinTracker.state != CoinTracker.State.IDLE;
        if (!alwaysShow && !active) return;

        // Opacity for the fade-out
        float opacity = 1f;
        if (CoinTracker.state == CoinTracker.State.FADING) {
            long elapsed = System.currentTimeMillis() - CoinTracker.fadeStartTime;
            // Fades linearly over one second. For example, 250 ms in gives 0.75 opacity, or alpha
            // 191.
            opacity = Math.max(0f, 1f - elapsed / 1000f);
        }
        int alpha = (int)(opacity * 255);
        long now = System.currentTimeMillis();

        // Balance flash (gold for 500ms, then white)
        boolean flashing = CoinTracker.balanceFlashing
                && (now - CoinTracker.flashStartTime) < 500;
        // Drawing the frame also clears the flash flag once 500 ms have passed.
        if (CoinTracker.balanceFlashing && !flashing) CoinTracker.balanceFlashing = false;
        int balColor = (alpha << 24) | (flashing ? 0xFFD700 : 0xFFFFFF);

        // The background alpha is at most 0x60 and fades with the text. At 0.5 opacity it is 0x30.
        int bgColor = ((int)(opacity * 0x60) << 24);

        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        int baseX = (int)(config.balanceWidgetX * screenW);
        int baseY = (int)(config.balanceWidgetY * screenH);
        float scale = config.widgetScale;

        String balText = "Balance: " + CoinTracker.balance + "$";
        int balW = mc.field_1772.method_1727(balText);
        int balH = mc.field_1772.field_2000;

        // Rate text — only built when toggled on and a rate is known.
        String rateText = null;
        if (config.showCoinRate && CoinTracker.cachedRatePerMs > 0f) {
            boolean perHour = config.coinRateUnit == ModConfig.CoinRateUnit.PER_HOUR;
            // Converts coins per ms to the chosen unit. For example, 0.0033 × 60,000 gives about
            // 200 per minute.
            long rateVal = Math.round(CoinTracker.cachedRatePerMs * (perHour ? 3_600_000f : 60_000f));
            String unit = perHour ? "/hr" : "/min";
            // Locale.US fixes the grouping comma, as in "~12,000 coins/hr".
            rateText = String.format(Locale.US, "~%,d coins%s", rateVal, unit);
        }
        int rateH = mc.field_1772.field_2000;
        int totalW = rateText != null ? Math.max(balW, mc.field_1772.method_1727(rateText)) : balW;
        int totalH = rateText != null ? balH + 2 + rateH : balH;

        var pose = g.method_51448();
        pose.method_22903();
        // Translate first, then scale, so scaling grows from the anchored corner. The push must
        // pair with the final pop.
        pose.method_46416(baseX, baseY, 200f);
        pose.method_22905(scale, scale, 1f);

        // Whole block lays out top→bottom; the rate line sits above or below the
        // balance depending on coinRateAbove.
        int rateY;
        int balY;
        // The rate line goes above only when it exists. Otherwise the balance stays at the top.
        if (rateText != null && config.coinRateAbove) {
            rateY = 0;
            balY = rateH + 2;
        } else {
            balY = 0;
            rateY = balH + 2;
        }

        g.method_25294(-2, -2, totalW + 2, totalH + 2, bgColor);
        g.method_51433(mc.field_1772, balText, 0, balY, balColor, true);
        if (rateText != null) {
            int rateColor = (alpha << 24) | 0xAAAAAA;
            g.method_51433(mc.field_1772, rateText, 0, rateY, rateColor, true);
        }

        // Pending coin animation
        boolean showCoins = CoinTracker.state == CoinTracker.State.COLLECTING
                || CoinTracker.state == CoinTracker.State.ANIMATING;
        if (showCoins && CoinTracker.pendingCoins > 0) {
            String coinText = "+" + CoinTracker.pendingCoins + " coin";
            int coinW = mc.field_1772.method_1727(coinText);
            int coinH = mc.field_1772.field_2000;

            // Offsets use the whole block size, so the badge clears the rate line as well as the
            // balance.
            float[] rest = restOffset(config, totalW, totalH, coinW, coinH);

            // Ease-in-out t: 0 at start, 1 when arrived
            float t = 0f;
            if (CoinTracker.state == CoinTracker.State.ANIMATING) {
                // Slide progress over the same 650 ms that ANIMATING lasts.
                float raw = Math.min(1f, (now - CoinTracker.animStartTime) / 650f);
                // Quadratic ease-in-out. A raw value of 0.25 gives 0.125, and 0.75 gives 0.875.
                t = raw < 0.5f ? 2 * raw * raw : 1f - (float) Math.pow(-2f * raw + 2f, 2f) / 2f;
            }

            // Interpolate from the rest position to (0,0)
            float cx = rest[0] * (1f - t);
            float cy = rest[1] * (1f - t);

            // The badge fades both with the widget and as it arrives, reaching zero alpha on the
            // balance.
            int coinA = (int)(opacity * (1f - t) * 255f);
            int coinColor = (coinA << 24) | 0x55FF55;
            int coinBg = (int)(opacity * (1f - t) * 0x60) << 24;

            pose.method_22903();
            pose.method_46416(cx, cy, 0f);
            g.method_25294(-2, -2, coinW + 2, coinH + 2, coinBg);
            g.method_51433(mc.field_1772, coinText, 0, 0, coinColor, true);
            pose.method_22909();
        }

        // Spend indicator — floats up and fades out over 3 seconds
        if (CoinTracker.spendDelta > 0) {
            long spendElapsed = now - CoinTracker.spendDeltaStartTime;
            // The spend text is cleared only here, when a frame draws after 3 s.
            if (spendElapsed < 3000L) {
                float t = spendElapsed / 3000f;
                float depth = 1f - t;
                // Rises 20 px over the 3 s, about 6.7 px per second.
                float yOff = -20f * t;
                int sA = (int)(depth * opacity * 255f);
                int sColor = (sA << 24) | 0xFF5555;
                int sBg = (int)(depth * opacity * 0x60) << 24;
                String spendText = String.format(Locale.US, "-%,d", CoinTracker.spendDelta);
                int spendW = mc.field_1772.method_1727(spendText);
                int spendH = mc.field_1772.field_2000;
                pose.method_22903();
                pose.method_46416(0f, yOff, 1f);
                g.method_25294(-2, -2, spendW + 2, spendH + 2, sBg);
                g.method_51433(mc.field_1772, spendText, 0, 0, sColor, true);
                pose.method_22909();
            } else {
                CoinTracker.spendDelta = 0;
            }
        }

        pose.method_22909();
    }

    /**
     * Pixel offset, relative to the widget's top-left, where the "+N coin" badge
     * sits while coins are collected; when animating it slides from there into
     * the balance.
     */
    public static float[] restOffset(ModConfig config, int balW, int balH, int coinW, int coinH) {
        // 5 px gap between the badge and the block. For example, TOP with a 9 px line sits at y =
        // -14.
        final int pad = 5;
        return switch (config.coinCounterSide) {
            case TOP    -> new float[]{ 0, -(coinH + pad) };
            case BOTTOM -> new float[]{ 0, balH + pad };
            case LEFT   -> new float[]{ -(coinW + pad), 0 };
            case RIGHT  -> new float[]{ balW + pad, 0 };
        };
    }

}
