/*
 * Lists the community voice channels fetched from the community server, with one Join or Leave
 * button per channel. The widgets are rebuilt whenever a fetch answers. Network answers are handed
 * to the client thread with execute before they touch channels, status or the widgets. Init and
 * render each read the volatile channel list once into a local, so the buttons and the rows they
 * draw come from one snapshot. Status starts as "Loading…" and is drawn near the bottom whenever
 * it is not empty.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.voice.VoiceChatFeature;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The community voice channels: each with its members and a Join button (Leave on the one you are
 * in), read from the community server when the screen opens and by "Refresh".
 */
@Environment(EnvType.CLIENT)
public class VoiceChannelBrowserScreen extends class_437 {
    /**
     * Row height shared by init's buttons and render's rows; both start at y 40, so each Join or
     * Leave button sits on its channel's line.
     */
    private static final int ROW = 22;
    private final class_437 parent;
    private volatile List<CommunityClient.VoiceChannel> channels = null;
    private String status = "Loading…";

    public VoiceChannelBrowserScreen(class_437 parent) {
        super(class_2561.method_43470("Voice Channels"));
        this.parent = parent;
    }

    /**
     * Centres a 320-pixel layout but keeps it at least 8 pixels from the left edge: a width of 200
     * gives 8, and a width of 800 gives 240.
     */
    private int left() { return Math.max(8, (field_22789 - 320) / 2); }

    @Override
    protected void method_25426() {
        // Fetches only while nothing has arrived and the status is still the initial text, so the
        // rebuild after an answer does not start another fetch.
        if (channels == null && "Loading…".equals(status)) refresh();
        int x = left();
        method_37063(new FlatButton(x + 250, 8, 70, 16, class_2561.method_43470("Refresh"), b -> refresh()));
        List<CommunityClient.VoiceChannel> list = channels;
        if (list == null) return;
        int y = 40;
        for (CommunityClient.VoiceChannel ch : list) {
            // The flag is captured per button, so a button keeps the action it had at init until
            // the next rebuild.
            boolean in = ch.id().equals(VoiceChatFeature.activeChannelId());
            method_37063(new FlatButton(x + 250, y, 70, 16, class_2561.method_43470(in ? "Leave" : "Join"),
                    b -> { if (in) leave(ch); else join(ch); }));
            y += ROW;
        }
    }

    void refresh() {
        ModConfig c = ModConfig.get();
        status = "Loading…";
        class_310 mc = class_310.method_1551();
        CommunityClient.fetchVoiceChannels(c.communityEndpointUrl, c.communityToken, list -> mc.execute(() -> {
            channels = list;
            // The status is cleared or set only if nothing replaced "Loading…" in the meantime, so
            // the "In …" text that join sets after calling refresh survives the fetch's answer.
            if ("Loading…".equals(status)) status = list.isEmpty() ? "No channels yet." : "";
            // The rebuild is skipped while the screen has no client.
            if (field_22787 != null) method_41843();
        }));
    }

    void join(CommunityClient.VoiceChannel ch) {
        ModConfig c = ModConfig.get();
        status = "Joining " + ch.name() + "…";
        class_310 mc = class_310.method_1551();
        CommunityClient.joinVoiceChannel(c.communityEndpointUrl, c.communityToken, c.communityUsername, ch.id(), r -> mc.execute(() -> {
            // refresh resets status to "Loading…", so the "In …" message is set after it in order
            // to stay.
            if (r.ok()) { VoiceChatFeature.joinChannel(ch.id(), ch.name()); refresh(); status = "In " + ch.name() + "."; }
            else status = r.message().isEmpty() ? "Couldn't join " + ch.name() + "." : r.message();
        }));
    }

    void leave(CommunityClient.VoiceChannel ch) {
        ModConfig c = ModConfig.get();
        class_310 mc = class_310.method_1551();
        CommunityClient.leaveVoiceChannel(c.communityEndpointUrl, c.communityToken, c.communityUsername, ch.id(), r -> mc.execute(() -> {
            // The answer r is not checked here, so the local channel is dropped and the list
            // refetched whatever the server replied.
            VoiceChatFeature.leaveChannel();
            refresh();
            status = "Left " + ch.name() + ".";
        }));
    }

    /** The backdrop is drawn first by render below, so the base render draws none over the content. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {}

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        super.method_25420(g, mx, my, delta);
        int x = left();
        g.method_51433(field_22793, "§lVoice Channels", x, 12, 0xFFFFD479, true);
        List<CommunityClient.VoiceChannel> list = channels;
        int y = 40;
        if (list != null) for (CommunityClient.VoiceChannel ch : list) {
            boolean in = ch.id().equals(VoiceChatFeature.activeChannelId());
            // A green dot marks the channel the player is in; the number in parentheses is its
            // member count.
            g.method_51433(field_22793, (in ? "§a● " : "§7○ ") + "§f" + ch.name() + " §8(" + ch.members().size() + ")", x, y + 4, 0xFFFFFFFF, false);
            if (!ch.members().isEmpty())
                g.method_51433(field_22793, "§7" + String.join(", ", ch.members()), x + 120, y + 4, 0xFFAAAAAA, false);
            y += ROW;
        }
        // The status line sits 14 pixels above the bottom edge.
        if (!status.isEmpty()) g.method_51433(field_22793, "§e" + status, x, field_22790 - 14, 0xFFFFFF55, false);
        super.method_25394(g, mx, my, delta);
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }

    @Override
    public boolean method_25421() { return false; }
}
