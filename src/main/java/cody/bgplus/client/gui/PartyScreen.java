/*
 * Renders the party panel: a header, an optional voice bar, member rows with skins, rank, level
 * and subline, empty-slot placeholders, and command buttons. Layout is split between two places.
 * The init method places the real widgets (Kick/Promote, the invite box, privacy, rename, Leave
 * and guide), while render draws everything else using the same ROW_H, HEADER_H and bar heights so
 * the two line up. Render rebuilds the glow-swatch and voice-button hit lists every frame, and the
 * click handler tests voice hits, then glow hits, then the widgets. When party data changes,
 * onDataChanged reruns the widget setup.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.PartyFeature;
import cody.bgplus.client.features.PartyMenuFeature;
import cody.bgplus.client.voice.PartyVoice;
import cody.bgplus.client.voice.VoiceChatFeature;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_7532;
import net.minecraft.class_8685;
import net.minecraft.class_9296;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public class PartyScreen extends class_437 {
    /**
     * Upper bound for the panel width; init shrinks it to fit the screen minus 40 pixels.
     */
    private static final int PANEL_W = 500;
    private static final int TOP = 40;
    private static final int HEADER_H = 30;
    private static final int ROW_H = 24;
    private static final int PAD = 10;
    private static final int VOICE_BAR_H = 26;

    /**
     * Set in init and read by render; contentTop is where the first member row starts.
     */
    private int panelX, panelY, panelW, contentTop;

    /**
     * Created only when the local player is commander; it stays null otherwise, which doInvite
     * checks.
     */
    private class_342 inviteBox;

    /** Clickable glow-color swatches, hit-tested + tooltip in render. */
    @Environment(EnvType.CLIENT)
    private record GlowHit(int x0, int y0, int x1, int y1, String name) {}
    /**
     * Cleared and refilled on each render, then read by the click handler.
     */
    private final java.util.List<GlowHit> glowHits = new java.util.ArrayList<>();
    /**
     * Set during render when a swatch is hovered, and drawn after the widgets so it sits on top.
     */
    private String glowTooltip = null;

    /** Clickable party-voice buttons, hit-tested live. */
    @Environment(EnvType.CLIENT)
    private record VHit(int x0, int y0, int x1, int y1, String action, String user) {}
    /**
     * Holds every vbtn drawn in the latest frame, voice-bar buttons first and then per-member
     * buttons.
     */
    private final java.util.List<VHit> voiceHits = new java.util.ArrayList<>();
    /**
     * Status text from the join/leave callbacks; when it isn't empty it replaces the voice bar's
     * own status label.
     */
    private String voiceStatus = "";

    /**
     * Voice controls appear only when party voice is enabled and the community token is not blank.
     */
    private boolean voiceUi() {
        ModConfig c = ModConfig.get();
        return c.partyVoiceEnabled && !c.communityToken.isBlank();
    }

    public PartyScreen() {
        super(class_2561.method_43470("Party"));
    }

    /** Rebuilds the widgets when party data changes while open. */
    public void onDataChanged() {
        // Skipped while field_22787 is null; other methods here treat that as the screen not yet
        // being set up.
        if (this.field_22787 != null) method_41843();
    }

    @Override
    protected void method_25426() {
        // A 400-wide screen gives panelW = min(500, 360) = 360 and panelX = 20.
        panelW = Math.min(PANEL_W, this.field_22789 - 40);
        panelX = (this.field_22789 - panelW) / 2;
        panelY = TOP;
        // Reserves the voice bar's height so the rows start below it; render reuses this value.
        contentTop = panelY + HEADER_H + (voiceUi() ? VOICE_BAR_H : 0);
        if (voiceUi()) PartyVoice.refreshMembers(true);

        java.util.List<PartyMenuFeature.PartyMember> roster = PartyMenuFeature.members();
        boolean cmd = PartyMenuFeature.selfIsCommander();

        int y = contentTop;
        for (PartyMenuFeature.PartyMember m : roster) {
            // Commanders get Kick and Promote on every row except their own.
            if (cmd && !m.self()) {
                String name = m.name();
                // With panelX 20 and panelW 360: bx = 370 - 112 = 258, so Kick spans 258..302 and
                // Promote 306..370, ending at the right padding.
                int bx = panelX + panelW - PAD - 64 - 4 - 44; // leave Promote(64) Kick(44)
                method_37063(new FlatButton(bx, y + 3, 44, 16,
                        class_2561.method_43470("Kick"), b -> PartyMenuFeature.kick(name)));
                method_37063(new FlatButton(bx + 44 + 4, y + 3, 64, 16,
                        class_2561.method_43470("Promote"), b -> PartyMenuFeature.promote(name)));
            }
            y += ROW_H;
        }
        // Empty slots take rows too, so the bars start below the placeholders that render draws.
        y += PartyMenuFeature.emptySlots() * ROW_H;

        // --- invite row + action row ---
        int barY = y + 6;
        // The invite row adds 22 pixels, matching the (cmd ? 22 : 0) term in render's panel
        // height.
        if (cmd) {
            inviteBox = new class_342(this.field_22793, panelX + PAD, barY, 150, 16, class_2561.method_43470("invite"));
            inviteBox.method_47404(class_2561.method_43470("player name\u2026"));
            inviteBox.method_1880(16);
            method_37063(inviteBox);
            method_37063(new FlatButton(panelX + PAD + 150 + 6, barY, 60, 16, class_2561.method_43470("Invite"), b -> doInvite()));
            barY += 22;
        }

        int ax = panelX + PAD;
        // Optional buttons flow left to right, and ax advances by each button's width plus 6.
        if (cmd && PartyMenuFeature.hasPrivacyToggle()) {
            String label = "Privacy: " + (PartyMenuFeature.privacyPrivate() ? "Private" : "Public");
            method_37063(new FlatButton(ax, barY, 120, 18, class_2561.method_43470(label), b -> PartyMenuFeature.togglePrivacy()));
            ax += 126;
        }
        if (cmd && PartyMenuFeature.hasRename()) {
            method_37063(new FlatButton(ax, barY, 90, 18, class_2561.method_43470("Rename"), b -> PartyMenuFeature.rename()));
            ax += 96;
        }

        // Leave - right side
        method_37063(new FlatButton(panelX + panelW - PAD - 90, barY, 90, 18, class_2561.method_43470("Leave Party"), b -> PartyMenuFeature.leave()));
        // Sits 4 pixels left of Leave Party, with its top 2 pixels lower.
        method_37063(GuideButton.create(this, "party-hud",
                panelX + panelW - PAD - 90 - 4 - 52, barY + 2));
        panelY = TOP;
    }

    /** Player head: resolved skin when available, else a plain tile. */
    private void renderFace(class_332 g, PartyMenuFeature.PartyMember m, int x, int y, int size) {
        // With no skin, a dark square stands in; the frame is drawn in both cases.
        class_8685 skin = resolveSkin(m);
        if (skin != null) {
            class_7532.method_52722(g, skin, x, y, size);
        } else {
            g.method_25294(x, y, x + size, y + size, 0xFF2A2A32);
        }
        PartyFeature.faceFrame(g, x, y, size);
    }

    /**
     * Tries sources in order: the local player for self, then tab-list entries and world players
     * matched by case-insensitive name, then the profile on the member's head item; null means
     * none matched.
     */
    private class_8685 resolveSkin(PartyMenuFeature.PartyMember m) {
        if (this.field_22787 == null) return null;
        if (m.self() && this.field_22787.field_1724 != null) {
            return this.field_22787.field_1724.method_52814();
        }
        // Tab list entry by game name
        if (this.field_22787.method_1562() != null) {
            for (class_640 info : this.field_22787.method_1562().method_2880()) {
                if (info.method_2966().getName().equalsIgnoreCase(m.name())) {
                    return info.method_52810();
                }
            }
        }
        // Nearby live player entity as backup
        if (this.field_22787.field_1687 != null) {
            for (class_742 p : this.field_22787.field_1687.method_18456()) {
                if (p.method_7334().getName().equalsIgnoreCase(m.name())) {
                    return p.method_52814();
                }
            }
        }
        // Last resort: the profile on the member's head ItemStack
        if (m.head() != null) {
            class_9296 rp = m.head().method_57824(class_9334.field_49617);
            if (rp != null) {
                return this.field_22787.method_1582().method_52862(rp.comp_2413());
            }
        }
        return null;
    }

    /**
     * Trims the name, ignores blank input, and clears the box only after sending an invite.
     */
    private void doInvite() {
        if (inviteBox == null) return;
        String name = inviteBox.method_1882().trim();
        if (!name.isEmpty()) {
            PartyMenuFeature.invite(name);
            inviteBox.method_1852("");
        }
    }

    /** The backdrop is drawn first by render below, so the base render draws none over the content. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {}

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // The empty override above suppresses the automatic backdrop, so it is drawn here
        // explicitly first.
        super.method_25420(g, mouseX, mouseY, delta);

        java.util.List<PartyMenuFeature.PartyMember> roster = PartyMenuFeature.members();
        boolean cmd = PartyMenuFeature.selfIsCommander();
        int rows = roster.size() + PartyMenuFeature.emptySlots();
        // 22 for the commander's invite row plus 24 for the action row.
        int bars = (cmd ? 22 : 0) + 24;
        // A non-commander with no voice, 3 members and 2 empty slots gets 30 + 5 × 24 + 24 + 10 =
        // 184.
        int panelH = HEADER_H + (voiceUi() ? VOICE_BAR_H : 0) + rows * ROW_H + bars + PAD;

        // ==== frame ====
        g.method_25294(panelX - 4, panelY - 4, panelX + panelW + 4, panelY + panelH + 4, 0xF00E0E12);
        // Thin accent lines on the frame's top and bottom edges.
        g.method_25294(panelX - 4, panelY - 4, panelX + panelW + 4, panelY - 3, 0xFF404048);  // top accent
        g.method_25294(panelX - 4, panelY + panelH + 3, panelX + panelW + 4, panelY + panelH + 4, 0xFF404048);

        // ==== header ====
        String name = PartyMenuFeature.partyName();
        // A null or blank name falls back to "Party".
        if (name == null || name.isBlank()) name = "Party";
        g.method_51439(field_22793, class_2561.method_43470(name).method_27692(class_124.field_1065),
                panelX + PAD, panelY + 10, 0xFFFFD700, true);
        String badge = PartyMenuFeature.privacyPrivate() ? "Private" : "Public";
        int badgeColor = PartyMenuFeature.privacyPrivate() ? 0xFFE0A040 : 0xFF60C060;
        g.method_51433(field_22793, badge, panelX + panelW - PAD - field_22793.method_1727(badge), panelY + 10, badgeColor, true);

        // ==== roster ====
        voiceHits.clear();
        // The voice bar is drawn before the roster, so its buttons come first in voiceHits.
        if (voiceUi()) {
            // voice bar (join/leave, mic, deafen)
            PartyVoice.refreshMembers(false);
            renderVoiceBar(g, mouseX, mouseY);
        }
        // Resets the hover tooltip; a swatch below sets it again only while the mouse is over it.
        glowHits.clear(); glowTooltip = null;
        int y = contentTop;
        for (PartyMenuFeature.PartyMember m : roster) {
            renderFace(g, m, panelX + PAD, y + 4, 16);

            // Voice dot (only for members in this party's call)
            if (voiceUi() && PartyVoice.inPartyVoice()
                    && !m.self() && PartyVoice.isInCall(m.name())) {
                // A 5-pixel dot with a 1-pixel dark outline at the bottom-right of the 16-pixel
                // face; muted (red) beats speaking (green), and otherwise it is grey.
                int fy = y + 4;
                int dcol = VoiceChatFeature.muted(m.name()) ? 0xFFC0403F
                        : VoiceChatFeature.isSpeaking(m.name()) ? 0xFF5FBF6A : 0xFF6A6A78;
                int dx = panelX + PAD + 16 - 5, dy = fy + 16 - 5;
                g.method_25294(dx - 1, dy - 1, dx + 6, dy + 6, 0xFF101014);
                g.method_25294(dx, dy, dx + 5, dy + 5, dcol);
            }

            int nx = panelX + PAD + 20;
            // leader star
            if (m.leader()) {
                g.method_51433(field_22793, "\u2605", nx, y + 2, 0xFFFFD700, true);
                // Moves past the star and a space so the rank tag doesn't overlap it.
                nx += field_22793.method_1727("\u2605 ");
            }
            String rankTag = "[" + m.rank() + "] ";
            g.method_51433(field_22793, rankTag, nx, y + 2, 0xFF7A7A88, true);
            int nameX = nx + field_22793.method_1727(rankTag);
            int nameColor = m.self() ? 0xFF8AD4FF : 0xFFFFFFFF;
            g.method_51433(field_22793, m.name(), nameX, y + 2, nameColor, true);
            // Level is shown only when it is positive.
            if (m.level() > 0) {
                String lvl = "Lvl " + m.level();
                g.method_51433(field_22793, lvl, nameX + field_22793.method_1727(m.name()) + 6, y + 2, 0xFFFFD24D, true);
            }

            // subline: town / nation / online
            int tx = panelX + PAD + 20;
            // Separators are added only between present parts: town "A", no nation and online "5m"
            // gives "A  ·  online 5m".
            StringBuilder sub = new StringBuilder();
            if (!m.town().isEmpty()) sub.append(m.town());
            if (!m.nation().isEmpty()) sub.append(sub.length() > 0 ? " / " : "").append(m.nation());
            if (!m.onlineSince().isEmpty()) sub.append(sub.length() > 0 ? "  \u00b7  " : "").append("online ").append(m.onlineSince());
            if (sub.length() > 0) g.method_51433(field_22793, sub.toString(), tx, y + 12, 0xFFA8A8B8, true);

            // glow-color swatch - everyone but self
            if (!m.self()) {
                // For commanders the swatch is moved left of Kick/Promote: with the 258 example
                // above it spans 236..252, 6 pixels before Kick.
                int swX = cmd ? panelX + panelW - PAD - 134 : panelX + panelW - PAD - 16;
                int swY = y + 4; int gc = PartyFeature.glowColorRgb(m.name());
                boolean hover = mouseX >= swX && mouseX < swX + 16 && mouseY >= swY && mouseY < swY + 16;
                // Forces full alpha, since glowColorRgb is combined as RGB only.
                g.method_25294(swX, swY, swX + 16, swY + 16, 0xFF000000 | gc);
                int bord = hover ? 0xFFFFFFFF : 0xFF202028;
                g.method_25294(swX - 1, swY - 1, swX + 17, swY, bord); g.method_25294(swX - 1, swY + 16, swX + 17, swY + 17, bord);
                g.method_25294(swX - 1, swY - 1, swX, swY + 17, bord); g.method_25294(swX + 16, swY - 1, swX + 17, swY + 17, bord);
                // Stores this frame's swatch rectangle for the click handler.
                glowHits.add(new GlowHit(swX, swY, swX + 16, swY + 16, m.name()));
                if (hover) glowTooltip = "Glow color - click to change";

                // voice volume/mute row (left of the swatch) - only for people in our call
                if (voiceUi() && PartyVoice.inPartyVoice()) {
                    // Voice controls are laid right to left from here; each vbtn returns the next
                    // right edge.
                    int cr = swX - 6; // next free button slot
                    if (!PartyVoice.isInCall(m.name())) {
                        String t = "not in voice";
                        g.method_51433(field_22793, "\u00A78" + t, cr - field_22793.method_1727(t), y + 8, 0xFFFFFFFF, false);
                    } else {
                        boolean mut = VoiceChatFeature.muted(m.name());
                        int vol = VoiceChatFeature.volumeOf(m.name());
                        int bx = vbtn(g, mouseX, mouseY, cr, y + 4, "\u00A7f+", "vol_up", m.name(), false);
                        // The percentage gets a fixed slot as wide as "200%", so the buttons don't
                        // move as the volume changes.
                        int pw = field_22793.method_1727("200%"); // fixed width so the % doesn't shift the row
                        // Grey at exactly 100, green above it, yellow below it.
                        String vcol = vol == 100 ? "\u00A77" : vol > 100 ? "\u00A7a" : "\u00A7e";
                        g.method_51433(field_22793, vcol + vol + "%", bx - pw, y + 6, 0xFFFFFFFF, false);
                        // The minus button sits 4 pixels left of the percentage slot, and Mute
                        // sits another 2 pixels to the left.
                        bx = vbtn(g, mouseX, mouseY, bx - pw - 4, y + 4, "\u00A7f-", "vol_down", m.name(), false);
                        vbtn(g, mouseX, mouseY, bx - 2, y + 4, mut ? "\u00A7aUnmute" : "\u00A7cMute", "mute", m.name(), mut);
                    }
                }
            }

            y += ROW_H;
        }

        // Placeholder rows use the same ROW_H pitch that init reserved for empty slots.
        for (int i = 0; i < PartyMenuFeature.emptySlots(); i++) {
            int by = y + 4;
            g.method_25294(panelX + PAD, by, panelX + PAD + 16, by + 16, 0x30202028);
            g.method_25294(panelX + PAD, by, panelX + PAD + 16, by + 1, 0x40FFFFFF);
            g.method_25294(panelX + PAD, by + 15, panelX + PAD + 16, by + 16, 0x40FFFFFF);
            g.method_25294(panelX + PAD, by, panelX + PAD + 1, by + 16, 0x40FFFFFF);
            g.method_25294(panelX + PAD + 15, by, panelX + PAD + 16, by + 16, 0x40FFFFFF);
            int tx = panelX + PAD + 20;
            g.method_51433(field_22793, "Empty slot", tx, y + 2, 0xFF8A8A98, true);
            g.method_51433(field_22793, cmd ? "Invite a player" : "open", tx, y + 12, 0xFF6A6A78, true);
            y += ROW_H;
        }

        // Widgets are drawn after the custom content, and the tooltip is drawn last so nothing
        // covers it.
        super.method_25394(g, mouseX, mouseY, delta);
        if (glowTooltip != null) g.method_51438(field_22793, class_2561.method_43470(glowTooltip), mouseX, mouseY);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only the left button is handled; voice buttons win over swatches, and widgets get the
        // click only if neither matched.
        if (button == 0) {
            for (VHit h : voiceHits) {
                if (mx >= h.x0() && mx < h.x1() && my >= h.y0() && my < h.y1()) {
                    handleVoice(h.action(), h.user());
                    return true;
                }
            }
            for (GlowHit h : glowHits) {
                if (mx >= h.x0() && mx < h.x1() && my >= h.y0() && my < h.y1()) {
                    openGlowPicker(h.name());
                    return true;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    /** Join/Leave + mic/deafen bar under the party header. */
    private void renderVoiceBar(class_332 g, int mx, int my) {
        // Sits 4 pixels below the header, inside the VOICE_BAR_H that init reserved.
        int y = panelY + HEADER_H + 4;
        g.method_25294(panelX + PAD - 2, y - 2, panelX + panelW - PAD + 2, y + 18, 0xFF14141A);
        boolean in = PartyVoice.inPartyVoice();
        ModConfig c = ModConfig.get();

        String left = !voiceStatus.isEmpty() ? voiceStatus
                : in ? "\u00A7bParty voice \u00A77\u00b7 \u00A7ain call"
                : "\u00A7bParty voice \u00A77\u00b7 not connected";
        g.method_51433(field_22793, left, panelX + PAD + 2, y + 5, 0xFFFFFFFF, false);

        // Buttons chain right to left from the panel's right padding; each step also subtracts 2,
        // giving 6-pixel gaps.
        int bx = panelX + panelW - PAD;
        if (in) {
            bx = vbtn(g, mx, my, bx, y + 2, "\u00A7cLeave", "pv_leave", "", false);
            bx = vbtn(g, mx, my, bx - 2, y + 2, c.voiceDeafened ? "\u00A7eDeafened" : "Deafen", "pv_deafen", "", c.voiceDeafened);
            vbtn(g, mx, my, bx - 2, y + 2, c.voiceSelfMuted ? "\u00A7eMic off" : "Mic on", "pv_mic", "", c.voiceSelfMuted);
        } else {
            vbtn(g, mx, my, bx, y + 2, "\u00A7aJoin party voice", "pv_join", "", false);
        }
    }

    /** Draws a small button right-aligned at rightX; returns its left edge for chaining. */
    private int vbtn(class_332 g, int mx, int my, int rightX, int y, String label, String action, String user, boolean active) {
        // Formatting codes are stripped before measuring, and 10 pixels of padding are added (5
        // per side, matching the label offset).
        int w = field_22793.method_1727(label.replaceAll("\u00A7.", "")) + 10;
        int x0 = rightX - w;
        boolean hov = mx >= x0 && mx < rightX && my >= y && my < y + 14;
        int bg = active ? 0xFF3A2E2E : hov ? 0xFF33343E : 0xFF26262F;
        g.method_25294(x0, y, rightX, y + 14, bg);
        g.method_51433(field_22793, label, x0 + 5, y + 3, 0xFFFFFFFF, false);
        voiceHits.add(new VHit(x0, y, rightX, y + 14, action, user));
        // The extra 4 pixels become the gap before the next chained button.
        return x0 - 4;
    }

    private void handleVoice(String action, String user) {
        // Every voice click plays the UI click sound, whatever its action.
        if (this.field_22787 != null) this.field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
        ModConfig c = ModConfig.get();
        switch (action) {
            // The callbacks store status text, which the next render shows in the voice bar.
            case "pv_join" -> PartyVoice.joinPartyVoice(s -> voiceStatus = s);
            case "pv_leave" -> PartyVoice.leavePartyVoice(s -> voiceStatus = s);
            // The toggle is saved through AutoConfig right away.
            case "pv_mic" -> { c.voiceSelfMuted = !c.voiceSelfMuted; AutoConfig.getConfigHolder(ModConfig.class).save(); }
            case "pv_deafen" -> { c.voiceDeafened = !c.voiceDeafened; AutoConfig.getConfigHolder(ModConfig.class).save(); }
            case "mute" -> VoiceChatFeature.toggleMute(user);
            // Steps of 20 from the current volume; the new value is passed straight to setVolume.
            case "vol_up" -> VoiceChatFeature.setVolume(user, VoiceChatFeature.volumeOf(user) + 20);
            case "vol_down" -> VoiceChatFeature.setVolume(user, VoiceChatFeature.volumeOf(user) - 20);
            default -> { }
        }
    }

    private void openGlowPicker(String name) {
        if (this.field_22787 == null) return;
        int cur = PartyFeature.glowColorRgb(name);
        // The picker gets this screen as its parent, a callback that stores the chosen colour and
        // one that clears it.
        this.field_22787.method_1507(new ColorPickerScreen(this, "Glow color: " + name, cur,
                rgb -> PartyFeature.setGlowColor(name, rgb),
                () -> PartyFeature.clearGlowColor(name)));
    }

    /** Doesn't pause the game. */
    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        // The feature is notified before the screen closes.
        PartyMenuFeature.onScreenClosed();
        super.method_25419();
    }
}
