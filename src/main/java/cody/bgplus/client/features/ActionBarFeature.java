/*
 * Takes each overlay message the game receives while ServerGuard allows it, splits it into columns
 * and publishes the kept ones in a shared volatile list. A HUD callback draws that list every
 * frame, either as one scaled bar or as separately placed columns. The same pass pulls out the
 * chat channel, profession XP for ProfessionTracker, and health readings that start a timed flash
 * colour and a one-shot low-health sound. A per-tick callback rolls the collected XP into rate
 * snapshots at the configured interval. The public bounds and setter methods use the same layout
 * maths as drawing, so callers can hit-test and place the widgets with matching numbers.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ActionBarTracker;
import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_4587;

/**
 * Reads the server's action bar and redraws it: one custom bar (WHOLE) or one widget per stat
 * column (SPLIT), a health flash on hurt/heal, a low-health alert, the chat-channel indicator,
 * and the profession XP gains the bar reports, which feed {@link ProfessionTracker} and its XP
 * rates.
 */
@Environment(EnvType.CLIENT)
public class ActionBarFeature {
    /** "+12 Mining XP", "+12 Mining XP [120] (45.23%)": a gain, the streak total and the level progress. */
    static final Pattern XP_GAIN = Pattern.compile("\\+([\\d,]+) ([A-Za-z][A-Za-z ]*?) XP(?: \\[([\\d,]+)\\])?(?: \\((\\d+(?:\\.\\d+)?)%\\))?");
    /** "Mining XP: 1,234 (45.2%)": a shown XP total. */
    static final Pattern XP_TOTAL = Pattern.compile("([A-Za-z][A-Za-z ]*?) XP: ([\\d,]+)(?: \\((\\d+(?:\\.\\d+)?)%\\))?");
    /**
     * Takes the first number and an optional "/ max": "❤ 15.5/20" gives 15.5 and 20, while "⛨ 10"
     * gives only 10.
     */
    private static final Pattern NUMBER = Pattern.compile("(\\d+(?:\\.\\d+)?)(?:\\s*/\\s*(\\d+(?:\\.\\d+)?))?");
    /**
     * Used when no bar has arrived yet, so the layout can still be measured and previewed.
     */
    private static final List<String> PLACEHOLDER = List.of("❤ 20/20", "✦ 100/100", "⛨ 10");

    /** The last action bar's stat columns, excluded ones dropped. */
    private static volatile List<String> segments = List.of();
    /** The active chat channel as the bar names it ("Town"), or "" when unknown. */
    private static volatile String channel = "";
    /**
     * Advanced before use, so with more than one command the first cycle sends the second entry.
     */
    private static int cycleIndex = 0;

    /**
     * -1 means no reading yet, so the first health value seen never starts a flash.
     */
    private static float lastHealth = -1f;
    private static long flashUntilMs = 0;
    private static int flashColor = 0;
    /**
     * Remembers that health was already low, so the sound plays once per drop below the threshold
     * rather than on every update.
     */
    private static boolean lowHealthAlerted = false;
    /**
     * 0 means the rate clock has not started yet.
     */
    private static long lastRateUpdateMs = 0;

    public void register() {
        ProfessionTracker.loadRates();
        // Read before the game shows the text, so the vanilla line can be held back while the
        // custom bar replaces it.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            // Non-overlay messages, and all messages while ServerGuard refuses, pass through
            // untouched; returning true lets the game show them.
            if (!overlay || !ServerGuard.isAllowed()) return true;
            ModConfig cfg = ModConfig.get();
            onActionBar(message.getString(), cfg);
            // The text is parsed in every case, so XP and health tracking keep running with the
            // custom bar off; false suppresses the vanilla line only when the bar is on and set to
            // hide it.
            return !(cfg.actionBarEnabled && cfg.actionBarHideVanilla);
        });
        // Driven by wall-clock milliseconds rather than a tick count.
        ClientTickEvents.END_CLIENT_TICK.register(client -> tickRates(ModConfig.get(), System.currentTimeMillis()));
        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || !ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();
            // Live drawing passes preview=false, so nothing appears until a real bar has been
            // received.
            if (cfg.actionBarEnabled && !segments.isEmpty()) renderWidget(g, mc, cfg, false);
            if (cfg.chatChannelEnabled && !channel.isEmpty()
                    && (!cfg.chatChannelOnlyWhenChatOpen || mc.field_1755 instanceof class_408)) {
                renderChannel(g, mc, cfg, false);
            }
        });
    }

    /** Takes one action-bar text: columns, channel, health flash and XP. */
    static void onActionBar(String text, ModConfig cfg) {
        ActionBarTracker.lastText = text;
        List<String> cols = new ArrayList<>();
        // Both patterns are compiled again for every message. An empty or invalid regex gives
        // null, which disables exclusion and makes splitting fall back to "|".
        Pattern exclude = compile(cfg.actionBarExcludeRegex);
        Pattern split = compile(cfg.actionBarSplitRegex);
        // For example, "❤ 15/20 | ✦ 80/100 | ⛨ 10" splits into three trimmed columns.
        for (String col : (split != null ? split : Pattern.compile("\\|")).split(text)) {
            String c = col.trim();
            if (c.isEmpty()) continue;
            // The channel name is whatever remains after removing the marker: marker "Channel:"
            // and column "Channel: Town" give "Town".
            if (!cfg.chatChannelMatch.isEmpty() && c.contains(cfg.chatChannelMatch)) {
                channel = c.replace(cfg.chatChannelMatch, "").trim();
            }
            // XP and health are read before the exclusion check, so excluded columns still feed
            // them.
            readXp(c);
            if (!cfg.actionBarFlashMatch.isEmpty() && c.contains(cfg.actionBarFlashMatch)) readHealth(c, cfg);
            if (exclude != null && exclude.matcher(c).find()) continue;
            cols.add(c);
        }
        // Published as one immutable list in a volatile field, so the render callback reads either
        // the old list or the new one, never a list half filled.
        segments = List.copyOf(cols);
    }

    private static Pattern compile(String regex) {
        if (regex == null || regex.isEmpty()) return null;
        try { return Pattern.compile(regex); } catch (PatternSyntaxException e) { return null; }
    }

    private static void readXp(String col) {
        Matcher m = XP_GAIN.matcher(col);
        if (m.find()) {
            // Thousands separators are stripped, so "1,234" parses as 1234.
            int delta = Integer.parseInt(m.group(1).replace(",", ""));
            // Without a bracketed streak total, the gain itself serves as the total: "+12 Mining
            // XP (45.23%)" gives delta 12, total 12 and pct 0.4523.
            int total = m.group(3) != null ? Integer.parseInt(m.group(3).replace(",", "")) : delta;
            float pct = m.group(4) != null ? Float.parseFloat(m.group(4)) / 100f : 0f;
            ProfessionTracker.onXpGain(m.group(2).trim(), delta, total, pct);
            return;
        }
        // A shown total is only looked for when the column held no gain.
        m = XP_TOTAL.matcher(col);
        if (m.find()) {
            float pct = m.group(3) != null ? Float.parseFloat(m.group(3)) / 100f : 0f;
            ProfessionTracker.onXpFlash(m.group(1).trim(), Integer.parseInt(m.group(2).replace(",", "")), pct);
        }
    }

    /** A lower health than last time flashes the hurt colour, a higher one the heal colour. */
    private static void readHealth(String col, ModConfig cfg) {
        Matcher m = NUMBER.matcher(col);
        if (!m.find()) return;
        float hp = Float.parseFloat(m.group(1));
        long now = System.currentTimeMillis();
        // Flashes only on a change after the first reading; an unchanged value leaves any running
        // flash as it is.
        if (cfg.actionBarFlashEnabled && lastHealth >= 0 && hp != lastHealth) {
            // An unparsable colour string flashes white.
            flashColor = hex(hp < lastHealth ? cfg.actionBarHurtColor : cfg.actionBarHealColor, 0xFFFFFF);
            flashUntilMs = now + cfg.actionBarFlashSeconds * 1000L;
        }
        lastHealth = hp;
        // A value without "/max" skips the low-health check and leaves lowHealthAlerted unchanged.
        if (m.group(2) == null) return;
        float max = Float.parseFloat(m.group(2));
        // For example, 5/20 is 25%, which counts as low when the threshold is above 25; a max of 0
        // never counts as low.
        boolean low = max > 0 && hp / max * 100f < cfg.selfLowHealthThreshold;
        if (low && !lowHealthAlerted && cfg.selfLowHealthNotify) {
            float vol = cfg.selfLowHealthVolume / 100f;
            if (cfg.selfLowHealthSoundSource == ModConfig.SoundSource.CUSTOM) {
                CustomSoundPlayer.play(CustomSoundPlayer.soundDir("party-sounds"), cfg.selfLowHealthSoundFile, vol);
            } else {
                CustomSoundPlayer.playVanilla(cfg.selfLowHealthVanillaSound, vol);
            }
        }
        // Cleared once health is back above the threshold, which re-arms the alert.
        lowHealthAlerted = low;
    }

    /**
     * Every {@code xpRateUpdateMinutes}: each profession's XP since the last snapshot becomes a
     * snapshot, the rate is the average over the last {@code xpRateBacklog} snapshots, and the
     * all-time totals are stored.
     */
    static void tickRates(ModConfig cfg, long now) {
        // Minutes to milliseconds: 5 gives 300000.
        long interval = cfg.xpRateUpdateMinutes * 60_000L;
        // The first call only starts the clock, so the first snapshot covers a full interval.
        if (lastRateUpdateMs == 0) { lastRateUpdateMs = now; return; }
        if (now - lastRateUpdateMs < interval) return;
        // Set to now rather than to last plus interval, so a late tick pushes later snapshots
        // back.
        lastRateUpdateMs = now;
        boolean any = false;
        for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
            ProfessionTracker.applyStoredRates(e);
            long xp = e.xpSinceLastSnapshot;
            e.xpSinceLastSnapshot = 0;
            e.xpRateSnapshots.addLast(xp);
            while (e.xpRateSnapshots.size() > cfg.xpRateBacklog) e.xpRateSnapshots.pollFirst();
            long total = 0;
            for (long s : e.xpRateSnapshots) total += s;
            // The average XP per millisecond over the snapshots held: 600, 0 and 300 at an
            // interval of 300000 give 900 / 900000 = 0.001.
            e.cachedXpRatePerMs = total == 0 ? 0f : (float) total / (e.xpRateSnapshots.size() * interval);
            e.lastXpRateUpdateTime = now;
            // An empty interval still counts in the average but adds nothing to the all-time
            // totals or the peak.
            if (xp <= 0) continue;
            float rate = (float) xp / interval;
            e.allTimeTotalXp += xp;
            e.allTimeTotalMs += interval;
            e.peakXpRatePerMs = Math.max(e.peakXpRatePerMs, rate);
            ProfessionTracker.updateStoredRate(e.name, xp, interval, rate);
            any = true;
        }
        // Written only when some profession gained XP in this interval.
        if (any) ProfessionTracker.saveRates();
    }

    // ── WHOLE / SPLIT bar ─────────────────────────────────────────────────────

    public static List<String> segmentsOrPlaceholder(ModConfig cfg) {
        List<String> s = segments;
        return s.isEmpty() ? PLACEHOLDER : s;
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig cfg, boolean preview) {
        List<String> segs = preview ? segmentsOrPlaceholder(cfg) : segments;
        if (segs.isEmpty()) return;
        if (cfg.actionBarMode == ModConfig.ActionBarMode.SPLIT) {
            for (int i = 0; i < segs.size(); i++) {
                // In SPLIT mode each column has its own position, scale and colour.
                int[] b = getStatBounds(mc, cfg, i, segs);
                float sc = statScale(cfg, i);
                draw(g, mc, segs.get(i), b[0], b[1], sc, colorFor(cfg, i, segs.get(i)), cfg.actionBarBackground);
            }
            return;
        }
        int[] b = getWidgetBounds(mc, cfg);
        float sc = cfg.actionBarScale;
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(b[0], b[1], 0f);
        pose.method_22905(sc, sc, 1f);
        // The bounds are in scaled pixels, so they are divided by sc to return to the pose's
        // unscaled units, with 2 pixels of padding on each side.
        if (cfg.actionBarBackground) g.method_25294(-2, -2, Math.round(b[2] / sc) + 2, Math.round(b[3] / sc) + 2, 0x60000000);
        int x = 0, y = 0;
        for (int i = 0; i < segs.size(); i++) {
            String s = segs.get(i);
            g.method_51433(mc.field_1772, s, x, y, colorFor(cfg, i, s), true);
            // Rows are the font height plus 2 apart and columns have 8 pixels between them,
            // matching the sizes getWidgetBounds reports.
            if (cfg.actionBarVertical) y += mc.field_1772.field_2000 + 2;
            else x += mc.field_1772.method_1727(s) + 8;
        }
        pose.method_22909();
    }

    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        List<String> segs = segmentsOrPlaceholder(cfg);
        int w = 0, h;
        if (cfg.actionBarVertical) {
            for (String s : segs) w = Math.max(w, mc.field_1772.method_1727(s));
            // n rows minus the last gap: 3 rows at font height 9 give 3 × 11 − 2 = 31.
            h = segs.size() * (mc.field_1772.field_2000 + 2) - 2;
        } else {
            for (String s : segs) w += mc.field_1772.method_1727(s) + 8;
            // Removes the gap counted after the last column.
            w -= 8;
            h = mc.field_1772.field_2000;
        }
        float sc = cfg.actionBarScale;
        // The stored position is a fraction of the width and height from method_22683(): 0.5 on a
        // width of 480 gives x 240.
        return new int[]{(int) (cfg.actionBarWidgetX * mc.method_22683().method_4486()),
                (int) (cfg.actionBarWidgetY * mc.method_22683().method_4502()), Math.round(w * sc), Math.round(h * sc)};
    }

    /** Where stat column {@code idx} sits in SPLIT mode; unplaced columns stack under the bar's spot. */
    public static int[] getStatBounds(class_310 mc, ModConfig cfg, int idx, List<String> segs) {
        int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502();
        float sc = statScale(cfg, idx);
        int x, y;
        // Saved coordinates are used only when both x and y exist for this index.
        if (idx < cfg.actionBarStatX.size() && idx < cfg.actionBarStatY.size()) {
            x = (int) (cfg.actionBarStatX.get(idx) * sw);
            y = (int) (cfg.actionBarStatY.get(idx) * sh);
        } else {
            x = (int) (cfg.actionBarWidgetX * sw);
            // An unplaced column stacks under the bar's origin, one font height plus 4 pixels per
            // index.
            y = (int) (cfg.actionBarWidgetY * sh) + idx * (mc.field_1772.field_2000 + 4);
        }
        return new int[]{x, y, Math.round(mc.field_1772.method_1727(segs.get(idx)) * sc), Math.round(mc.field_1772.field_2000 * sc)};
    }

    /** Places stat column {@code idx}; columns before it that were never placed keep their stacked spot. */
    public static void setStatPos(ModConfig cfg, int idx, float x, float y) {
        class_310 mc = class_310.method_1551();
        // The same stacking gap as getStatBounds, expressed as a fraction of the height, so padded
        // entries reproduce the fallback spots.
        float rowH = (mc.field_1772.field_2000 + 4) / (float) mc.method_22683().method_4502();
        while (cfg.actionBarStatX.size() <= idx) cfg.actionBarStatX.add(cfg.actionBarWidgetX);
        while (cfg.actionBarStatY.size() <= idx) cfg.actionBarStatY.add(cfg.actionBarWidgetY + cfg.actionBarStatY.size() * rowH);
        cfg.actionBarStatX.set(idx, x);
        cfg.actionBarStatY.set(idx, y);
    }

    public static float statScale(ModConfig cfg, int idx) {
        // Columns without a stored scale draw at 1.0.
        return idx < cfg.actionBarStatScale.size() ? cfg.actionBarStatScale.get(idx) : 1.0f;
    }

    public static void setStatScale(ModConfig cfg, int idx, float scale) {
        while (cfg.actionBarStatScale.size() <= idx) cfg.actionBarStatScale.add(1.0f);
        cfg.actionBarStatScale.set(idx, scale);
    }

    private static int colorFor(ModConfig cfg, int idx, String seg) {
        // While the flash timer runs, the health column takes the flash colour instead of its own.
        if (System.currentTimeMillis() < flashUntilMs && !cfg.actionBarFlashMatch.isEmpty() && seg.contains(cfg.actionBarFlashMatch)) {
            return 0xFF000000 | flashColor;
        }
        // Alpha is always forced opaque; a column with no colour entry, or an unparsable one,
        // draws white.
        return 0xFF000000 | (idx < cfg.actionBarStatColors.size() ? hex(cfg.actionBarStatColors.get(idx), 0xFFFFFF) : 0xFFFFFF);
    }

    private static int hex(String s, int fallback) {
        // "#FF8800" gives 0xFF8800; a null or malformed string throws a RuntimeException, which is
        // caught and turned into the fallback.
        try { return Integer.parseInt(s.trim().replace("#", ""), 16) & 0xFFFFFF; } catch (RuntimeException e) { return fallback; }
    }

    private static void draw(class_332 g, class_310 mc, String s, int x, int y, float sc, int color, boolean bg) {
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(x, y, 0f);
        pose.method_22905(sc, sc, 1f);
        if (bg) g.method_25294(-2, -2, mc.field_1772.method_1727(s) + 2, mc.field_1772.field_2000 + 2, 0x60000000);
        g.method_51433(mc.field_1772, s, 0, 0, color, true);
        pose.method_22909();
    }

    // ── Chat channel indicator ────────────────────────────────────────────────

    private static String channelText(ModConfig cfg, boolean preview) {
        // The preview shows a sample name when no channel is known yet.
        String c = channel.isEmpty() && preview ? "Town" : channel;
        return cfg.chatChannelMatch + " " + c;
    }

    public static void renderChannel(class_332 g, class_310 mc, ModConfig cfg, boolean preview) {
        if (channel.isEmpty() && !preview) return;
        int[] b = getChannelBounds(mc, cfg);
        int color = 0xFFFFFFFF;
        // Names are compared in lower case and the first pair whose key is contained in the name
        // wins, so "town=#55FF55" colours "Town". Pairs without an '=', or with it first, are
        // ignored.
        String name = (channel.isEmpty() ? "Town" : channel).toLowerCase(Locale.ROOT);
        for (String pair : cfg.chatChannelColors) {
            int eq = pair.indexOf('=');
            if (eq > 0 && name.contains(pair.substring(0, eq).trim().toLowerCase(Locale.ROOT))) {
                color = 0xFF000000 | hex(pair.substring(eq + 1), 0xFFFFFF);
                break;
            }
        }
        draw(g, mc, channelText(cfg, preview), b[0], b[1], cfg.chatChannelScale, color, true);
    }

    public static int[] getChannelBounds(class_310 mc, ModConfig cfg) {
        float sc = cfg.chatChannelScale;
        // The width is measured from the preview text, so the bounds stay usable before any
        // channel is known.
        return new int[]{(int) (cfg.chatChannelX * mc.method_22683().method_4486()), (int) (cfg.chatChannelY * mc.method_22683().method_4502()),
                Math.round(mc.field_1772.method_1727(channelText(cfg, true)) * sc), Math.round(mc.field_1772.field_2000 * sc)};
    }

    public static boolean isOverChannel(class_310 mc, ModConfig cfg, double mouseX, double mouseY) {
        int[] b = getChannelBounds(mc, cfg);
        // Edges count as inside.
        return mouseX >= b[0] && mouseX <= b[0] + b[2] && mouseY >= b[1] && mouseY <= b[1] + b[3];
    }

    /** Sends the next channel command of {@code chatChannelCycleCommands}; true when one was sent. */
    public static boolean cycleChannel(class_310 mc, ModConfig cfg) {
        if (mc.field_1724 == null || cfg.chatChannelCycleCommands.isEmpty()) return false;
        // Wraps around: with three commands the index goes 1, 2, 0.
        cycleIndex = (cycleIndex + 1) % cfg.chatChannelCycleCommands.size();
        String cmd = cfg.chatChannelCycleCommands.get(cycleIndex).trim();
        // The command is sent without a leading slash, so entries may be written with or without
        // one.
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        // A blank entry still moves the index forward, so the next call goes on to the following
        // command.
        if (cmd.isEmpty()) return false;
        mc.field_1724.field_3944.method_45730(cmd);
        return true;
    }
}
