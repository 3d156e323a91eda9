/*
 * Draws a voice roster screen each frame: a header showing the active mode, a mic-test meter with
 * a gain fader, then a scrollable list of users, each with a speaking dot, a mute toggle and
 * volume buttons. The list comes from rosterPeople, which merges channel members fetched
 * asynchronously by refreshChannelMembers with recent proximity speakers. Every drawn button
 * records a Hit, the hit list is cleared at the start of each draw, and the click handler scans
 * those hits to dispatch an action string through handle. Layout bounds are set in method_25426
 * and then read by drawing, scrolling and clicking.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.voice.VoiceChatFeature;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;

/**
 * Voice roster / mixer. Lists the people you can hear (plus your active channel's
 * members) with a speaking-state indicator, a per-user mute and per-user volume
 * buttons (0-200%), above which sits a mic test with an input-gain fader.
 */
@Environment(EnvType.CLIENT)
public class VoiceRosterScreen extends class_437 {

    private static final int MARGIN = 16;
    private static final int HEAD_TOP = 16;
    private static final int ROW_H = 26;
    /** Show anyone heard within the last five minutes. */
    private static final long WINDOW_MS = 300_000L;
    /**
     * Per-click change to a user's volume, so 100% becomes 120% after one + click and 80% after
     * one - click.
     */
    private static final int VOL_STEP = 20;
    private static final int MIC_TEST_H = 24;   // vertical space reserved above the list
    private static final int GAIN_STEP = 10;    // mic-test level fader step (percent)

    private final class_437 parent;

    /**
     * Set in method_25426 from the screen size; listTop and listBottom bound the clipped row area
     * and also limit where row buttons accept clicks.
     */
    private int left, right, listTop, listBottom;
    /**
     * scroll is a pixel offset kept between 0 and contentH minus the list height; contentH is 0
     * until a list has been drawn, so wheel scrolling before that stays at 0.
     */
    private int scroll = 0, contentH = 0;

    @Environment(EnvType.CLIENT)
    private record Hit(int x0, int y0, int x1, int y1, String action, String user) {}
    /**
     * Holds only the buttons drawn in the latest frame; clicks test them in insertion order and
     * the first match wins.
     */
    private final List<Hit> hits = new ArrayList<>();

    public VoiceRosterScreen() { this(null); }
    public VoiceRosterScreen(class_437 parent) {
        super(class_2561.method_43470("Voice Roster"));
        this.parent = parent;
    }

    @Override public boolean method_25421() { return false; }

    private boolean voiceOn() { return ModConfig.get().voiceChatEnabled; }

    /**
     * While you're in a coordination voice channel, its full membership comes from
     * the community service — so the roster lists EVERYONE in the chat, not just
     * the people you're currently in earshot of. Re-fetched every few seconds.
     */
    private volatile List<String> channelMembers = List.of();
    /**
     * Time the last request was issued, which throttles fetches to one per 4 seconds unless
     * forced.
     */
    private long lastMemberFetch = 0L;

    private void refreshChannelMembers(boolean force) {
        // Leaving a channel clears the cached members at once, so the roster falls back to
        // proximity speakers.
        if (!VoiceChatFeature.inChannel()) { channelMembers = List.of(); return; }
        long now = System.currentTimeMillis();
        if (!force && now - lastMemberFetch < 4_000) return;
        // Stamped when the request is sent rather than when it answers, so a pending request is
        // not re-sent on every frame.
        lastMemberFetch = now;
        ModConfig c = ModConfig.get();
        String id = VoiceChatFeature.activeChannelId();
        // The callback replaces channelMembers wholesale with the matching channel's list, or with
        // an empty list when the active id is not among those returned; the field is volatile so
        // the drawing code sees that write.
        CommunityClient.fetchVoiceChannels(c.communityEndpointUrl, c.communityToken, list -> {
            for (CommunityClient.VoiceChannel ch : list) {
                if (ch.id().equals(id)) { channelMembers = ch.members(); return; }
            }
            channelMembers = List.of();
        });
    }

    /**
     * Everyone on the roster: your active coordination channel's full membership
     * (from the server) PLUS anyone recently heard in proximity, sorted and without
     * yourself. Without a channel, just the recent proximity speakers.
     */
    private List<String> rosterPeople() {
        List<String> heard = VoiceChatFeature.recentSpeakers(WINDOW_MS);
        // Without a channel the proximity list is returned as given, skipping the self filter and
        // sorting below.
        if (!VoiceChatFeature.inChannel()) return heard;
        // Channel members come first; a heard name is added only if no entry matches it ignoring
        // case, so heard "alex" is dropped when "Alex" is a member.
        LinkedHashSet<String> set = new LinkedHashSet<>(channelMembers);
        for (String h : heard) {
            boolean dup = false;
            for (String m : set) if (m.equalsIgnoreCase(h)) { dup = true; break; }
            if (!dup) set.add(h);
        }
        // Removes your own name ignoring case; a null username skips this filter.
        String self = ModConfig.get().communityUsername;
        List<String> out = new ArrayList<>();
        for (String s : set) {
            if (self != null && s.equalsIgnoreCase(self)) continue;
            out.add(s);
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    @Override
    protected void method_25426() {
        left = MARGIN;
        right = this.field_22789 - MARGIN;
        // Fixed offset: the mic-test row sits at listTop - MIC_TEST_H = 60, just below the divider
        // at HEAD_TOP + 38 = 54.
        listTop = 84; // below header + mic-test bar
        listBottom = this.field_22790 - MARGIN;
        int bw = 110;
        this.method_37063(new FlatButton(right - bw, HEAD_TOP - 2, bw, 16,
                class_2561.method_43470("Voice Channels ▶"),
                b -> {
                    // Monitoring pauses while the browser is open; rendering this screen resumes it.
                    VoiceChatFeature.setMonitor(false);
                    class_310.method_1551().method_1507(new VoiceChannelBrowserScreen(this));
                }));
    }

    /** The backdrop is drawn first by render below, so the base render draws none over the content. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {}

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // Calls the superclass backdrop directly, because method_25420 is overridden here to draw
        // nothing.
        super.method_25420(g, mx, my, delta);
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);

        hits.clear();
        g.method_51433(this.field_22793, "§e§lVoice Roster", left, HEAD_TOP, 0xFFFFFFFF, true);
        int w = this.field_22793.method_1727("Esc to close");
        g.method_51433(this.field_22793, "§8Esc to close", right - w, HEAD_TOP - 11, 0xFF808080, false);

        // Summary line: what this panel controls + the active mode.
        ModConfig cfg = ModConfig.get();
        // An active channel takes precedence over a non-blank voice group; otherwise the mode
        // reads Proximity.
        String mode = VoiceChatFeature.inChannel()
                ? "§7Channel §f" + VoiceChatFeature.activeChannelName()
                : cfg.voiceGroup != null && !cfg.voiceGroup.isBlank() ? "§7Group §f" + cfg.voiceGroup.trim() : "§7Proximity";
        g.method_51433(this.field_22793,
                "§7Mute or adjust the volume of anyone you can hear. " + mode,
                left, HEAD_TOP + 16, 0xFF9AA3B0, false);
        g.method_25294(left, HEAD_TOP + 38, right, HEAD_TOP + 39, 0xFF2A2A34);

        // Mic test (above the list).
        renderMicTest(g, mx, my);

        // With voice chat off, the mic test is still drawn above, but no roster is built or
        // fetched.
        if (!voiceOn()) {
            g.method_51433(this.field_22793, "§8Voice chat is off - enable it in Settings, or hit Join party voice.",
                    left, listTop, 0xFFFFFFFF, false);
            super.method_25394(g, mx, my, delta);
            return;
        }

        // Roster: channel members plus anyone recently heard nearby.
        refreshChannelMembers(false);
        List<String> people = rosterPeople();
        if (people.isEmpty()) {
            String empty = VoiceChatFeature.inChannel()
                    ? "§8No one else is in this channel yet."
                    : "§8No one's spoken near you recently.";
            g.method_51433(this.field_22793, empty, left, listTop, 0xFFFFFFFF, false);
            super.method_25394(g, mx, my, delta);
            return;
        }

        g.method_44379(left, listTop, right, listBottom);
        // Clamps scroll to the current content: 10 rows (260 px) in a 200 px list allow at most
        // 60; when all rows fit, the negative bound is lifted to 0 by Math.max.
        scroll = Math.max(0, Math.min(scroll, people.size() * ROW_H - (listBottom - listTop)));
        int y = listTop - scroll;
        for (String user : people) {
            // Only rows that overlap the list band are drawn, so rows outside it register no Hit.
            if (y + ROW_H > listTop && y < listBottom) renderRow(g, mx, my, user, y);
            y += ROW_H;
        }
        g.method_44380();
        // Stored for the wheel handler, which clamps against it between frames.
        contentH = people.size() * ROW_H;
        scrollbar(g, right - 3, listTop, listBottom, scroll, contentH, listBottom - listTop);

        super.method_25394(g, mx, my, delta);
    }

    private void renderRow(class_332 g, int mx, int my, String user, int y) {
        boolean muted = VoiceChatFeature.muted(user);
        // A muted user is always shown as not speaking.
        boolean speaking = !muted && VoiceChatFeature.isSpeaking(user);
        int vol = VoiceChatFeature.volumeOf(user);

        g.method_25294(left, y, right, y + ROW_H - 2, 0xFF17171F);

        // Speaking dot.
        int dot = muted ? 0xFF8A2B2B : (speaking ? 0xFF5FBF6A : 0xFF45454F);
        g.method_25294(left + 6, y + ROW_H / 2 - 4, left + 12, y + ROW_H / 2 + 2, dot);
        g.method_51433(this.field_22793, (muted ? "§7" : "§f") + user, left + 20, y + 5, 0xFFFFFFFF, false);
        g.method_51433(this.field_22793, "§8" + (muted ? "muted" : speaking ? "speaking" : "idle"),
                left + 20, y + 15, 0xFFFFFFFF, false);

        // Right-to-left: mute, then [-] vol% [+].
        int bx = right;
        // Buttons are laid out right to left: btn returns the new left edge minus a 4 px gap,
        // which becomes the next element's right edge.
        bx = btn(g, mx, my, bx, y + 5, muted ? "§aUnmute" : "§cMute", "mute", user);
        bx -= 4;
        bx = btn(g, mx, my, bx, y + 5, "§f+", "vol_up", user);
        String pctS = vol + "%";
        // The slot is sized for the widest value, "200%", so the minus button does not shift as
        // the number changes.
        int pctW = this.field_22793.method_1727("200%");
        int pctX = bx - pctW;
        // Grey at exactly 100%, green above it, yellow below it.
        String volCol = vol == 100 ? "§7" : (vol > 100 ? "§a" : "§e");
        g.method_51433(this.field_22793, volCol + pctS, pctX, y + 7, 0xFFFFFFFF, false);
        bx = pctX - 4;
        btn(g, mx, my, bx, y + 5, "§f-", "vol_down", user);
    }

    /** Draws a button right-aligned at {@code rightX}, returns its new left edge. */
    private int btn(class_332 g, int mx, int my, int rightX, int y, String label, String action, String user) {
        // The width ignores § colour codes, two characters each, and adds 5 px of padding per
        // side.
        int w = this.field_22793.method_1727(label.replaceAll("§.", "")) + 10;
        int x0 = rightX - w;
        // Hover uses the same half-open 14 px box as the click test.
        boolean hov = mx >= x0 && mx < rightX && my >= y && my < y + 14;
        g.method_25294(x0, y, rightX, y + 14, hov ? 0xFF33343E : 0xFF26262F);
        g.method_51433(this.field_22793, label, x0 + 5, y + 3, 0xFFFFFFFF, false);
        hits.add(new Hit(x0, y, rightX, y + 14, action, user));
        return x0 - 4;
    }

    private void scrollbar(class_332 g, int x, int y0, int y1, int s, int total, int view) {
        if (total <= view) return;
        int trackH = y1 - y0;
        // The thumb is proportional to the visible fraction, at least 16 px: a 200 px track with
        // view 200 and total 400 gives 100 px.
        int thumbH = Math.max(16, (int) (trackH * ((double) view / total)));
        int maxS = total - view;
        // Maps scroll 0..maxS onto 0..trackH-thumbH: with the numbers above and scroll 100, the
        // thumb starts 50 px down.
        int thumbY = y0 + (int) ((trackH - thumbH) * ((double) s / Math.max(1, maxS)));
        g.method_25294(x, thumbY, x + 2, thumbY + thumbH, 0xFF707070);
    }

    @Override
    public boolean method_25401(double mxd, double myd, double dx, double dy) {
        int max = Math.max(0, contentH - (listBottom - listTop));
        // Each wheel unit moves 18 px, and positive dy moves toward the top; the call returns true
        // even when nothing can scroll.
        scroll = Math.max(0, Math.min(max, scroll - (int) (dy * 18)));
        return true;
    }

    @Override
    public boolean method_25402(double mxd, double myd, int button) {
        if (button == 0) {
            int mx = (int) mxd, my = (int) myd;
            // Mic-test hits carry an empty user, so they skip the band check below; they sit above
            // listTop.
            for (Hit h : hits) {
                // A row partly scrolled out of the list keeps its buttons only inside the list band.
                if (h.user() != null && !h.user().isEmpty() && (my < listTop || my >= listBottom)) continue;
                if (mx >= h.x0() && mx < h.x1() && my >= h.y0() && my < h.y1()) {
                    handle(h.action(), h.user());
                    return true;
                }
            }
        }
        // Other buttons and misses go to the superclass, so the added channel-browser button still
        // gets its click.
        return super.method_25402(mxd, myd, button);
    }

    // ---- Mic test ----

    private boolean monitorOn = false;

    private void renderMicTest(class_332 g, int mx, int my) {
        // Pushes monitorOn on every draw, which turns monitoring back on after returning from the
        // channel browser.
        VoiceChatFeature.setMonitor(monitorOn);
        ModConfig cfg = ModConfig.get();
        int y = listTop - MIC_TEST_H;

        g.method_51433(this.field_22793, "§bYour mic", left, y + 3, 0xFF9AA3B0, false);

        int barX = left + 58, barW = 110, barH = 8, barY = y + 3;
        g.method_25294(barX - 1, barY - 1, barX + barW + 1, barY + barH + 1, 0xFF101014);
        g.method_25294(barX, barY, barX + barW, barY + barH, 0xFF20202A);
        // The level is capped at 1; the bar is red above 0.85, green above 0.4 and blue otherwise.
        float lvl = Math.min(1f, VoiceChatFeature.inputLevel());
        int fillW = (int) (barW * lvl);
        int col = lvl > 0.85f ? 0xFFE05050 : (lvl > 0.4f ? 0xFF5FBF6A : 0xFF4A7AA0);
        if (fillW > 0) g.method_25294(barX, barY, barX + fillW, barY + barH, col);

        // Right-to-left: the mic-test toggle, then the input-level gain fader -[%]+.
        int bx = right;
        bx = btn(g, mx, my, bx, y, monitorOn ? "§aHearing you" : "Test", "mt_monitor", "");
        bx = btn(g, mx, my, bx - 4, y, "§f+", "mt_gain_up", "");
        int gpw = this.field_22793.method_1727("200%");
        g.method_51433(this.field_22793, "§7" + cfg.voiceMicGain + "%", bx - gpw, y + 3, 0xFFFFFFFF, false);
        bx = bx - gpw - 4;
        btn(g, mx, my, bx, y, "§f-", "mt_gain_down", "");
    }

    private void setGain(int delta) {
        ModConfig c = ModConfig.get();
        // Clamped to 0-200 and saved on every click: 195 + 10 gives 200, and 5 - 10 gives 0.
        c.voiceMicGain = Math.max(0, Math.min(200, c.voiceMicGain + delta));
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    private void playClick() {
        class_310.method_1551().method_1483()
                .method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
    }

    private void handle(String action, String user) {
        // The click sound plays before dispatch for every action, including unknown ones.
        playClick();
        switch (action) {
            case "mute" -> VoiceChatFeature.toggleMute(user);
            case "vol_up" -> VoiceChatFeature.setVolume(user, VoiceChatFeature.volumeOf(user) + VOL_STEP);
            case "vol_down" -> VoiceChatFeature.setVolume(user, VoiceChatFeature.volumeOf(user) - VOL_STEP);
            // Applied at once rather than waiting for the next draw to push it.
            case "mt_monitor" -> { monitorOn = !monitorOn; VoiceChatFeature.setMonitor(monitorOn); }
            case "mt_gain_up" -> setGain(GAIN_STEP);
            case "mt_gain_down" -> setGain(-GAIN_STEP);
            default -> {}
        }
    }

    @Override
    public void method_25419() {
        // Monitoring always stops on close; when a parent screen exists, it is shown instead of
        // the default close.
        VoiceChatFeature.setMonitor(false);
        if (parent != null) class_310.method_1551().method_1507(parent);
        else super.method_25419();
    }
}
