/*
 * Shows three admin views fetched from the community server: image emotes waiting for approval,
 * each with Approve and Reject buttons, the community's players, and the Discord bridge's lines.
 * Opening the screen starts one round of three fetches. Each reply is stored on the client thread,
 * and the widgets are then rebuilt so the emote buttons match the list. Refresh and a successful
 * moderation run the same fetches again, and Back returns to the screen that opened this one.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Admins' player management on the community server: what players submitted that waits for an
 * admin (image emotes, approved or rejected here), the community's players, and the Discord
 * bridge's links and blocks. Opened by {@code /bgplus pending} and the Stats screen's
 * "Manage Players".
 */
@Environment(EnvType.CLIENT)
public class AdminPlayersScreen extends class_437 {
    /**
     * TOP is where the first heading is drawn, and the rows below it step by ROW_H, so the emote
     * buttons placed in init line up with the rows drawn in render.
     */
    private static final int MARGIN = 12, ROW_H = 14, TOP = 36;

    private final class_437 parent;
    private List<CommunityClient.PendingImageEmote> pending;
    private List<CommunityClient.PlayerStats> players;
    private List<String> discord;
    /**
     * Set by the first load, so the rebuilds that follow each reply don't start another round of
     * fetches.
     */
    private boolean requested;
    private String status = "";

    public AdminPlayersScreen(class_437 parent) {
        super(class_2561.method_43470("Manage Players"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        method_37063(new FlatButton(this.field_22789 - MARGIN - 130, 8, 64, 16, class_2561.method_43470("Refresh"), b -> load()));
        method_37063(new FlatButton(this.field_22789 - MARGIN - 60, 8, 60, 16, class_2561.method_43470("Back"), b -> method_25419()));
        if (pending != null) {
            // Starts one row below the heading, as render does. The second pending emote, for
            // instance, gets its buttons at TOP + 2 * ROW_H = 64, drawn 2 pixels higher so they
            // sit on the text.
            int y = TOP + ROW_H;
            for (CommunityClient.PendingImageEmote p : pending) {
                method_37063(new FlatButton(MARGIN + 220, y - 2, 56, ROW_H, class_2561.method_43470("Approve"), b -> moderate(p, "approve")));
                method_37063(new FlatButton(MARGIN + 280, y - 2, 50, ROW_H, class_2561.method_43470("Reject"), b -> moderate(p, "reject")));
                y += ROW_H;
            }
        }
        // Each reply's rebuild calls this method again, and the flag keeps that from fetching in
        // an endless loop.
        if (!requested) load();
    }

    /** Runs on the client thread, then rebuilds the widgets if this screen is still open. */
    private void onClient(Runnable r) {
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            r.run();
            // Rebuilds only while this screen is still shown, so a late reply does not add widgets
            // to a screen that was closed or replaced.
            if (mc.field_1755 == this) method_41843();
        });
    }

    private void load() {
        requested = true;
        ModConfig c = ModConfig.get();
        CommunityClient.fetchPendingImageEmotes(c.communityEndpointUrl, c.communityToken, l -> onClient(() -> pending = l));
        CommunityClient.fetchPlayerStats(c.communityEndpointUrl, c.communityToken, l -> onClient(() -> players = l));
        CommunityClient.fetchDiscordAdmin(c.communityEndpointUrl, c.communityToken, l -> onClient(() -> discord = l));
    }

    private void moderate(CommunityClient.PendingImageEmote p, String op) {
        ModConfig c = ModConfig.get();
        CommunityClient.moderateImageEmote(c.communityEndpointUrl, c.communityToken, p.id(), op, r -> onClient(() -> {
            // A failure with an empty message gets a built text instead, such as "Couldn't reject
            // :name:.".
            status = r.ok() ? ":" + p.name() + ": " + (op.equals("approve") ? "approved." : "rejected.")
                    : r.message().isEmpty() ? "Couldn't " + op + " :" + p.name() + ":." : r.message();
            // After a success, all three lists are reloaded. The old pending rows and their
            // buttons stay until the new list arrives.
            if (r.ok()) load();
        }));
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);
        g.method_51433(this.field_22793, "Manage Players", MARGIN, 12, 0xFFFFD24D, true);
        if (!status.isEmpty()) g.method_51433(this.field_22793, status, MARGIN + 110, 12, 0xFFFFE08A, false);
        int y = TOP;
        g.method_51433(this.field_22793, "Awaiting approval", MARGIN, y, 0xFFFFC857, false);
        y += ROW_H;
        if (pending == null) { g.method_51433(this.field_22793, "§7Loading…", MARGIN, y, 0xFFFFFFFF, false); y += ROW_H; }
        else if (pending.isEmpty()) { g.method_51433(this.field_22793, "§7Nothing waiting.", MARGIN, y, 0xFFFFFFFF, false); y += ROW_H; }
        else for (CommunityClient.PendingImageEmote p : pending) {
            g.method_51433(this.field_22793, "#" + p.id() + " :" + p.name() + ": §7by " + p.author(), MARGIN, y, 0xFFFFFFFF, false);
            y += ROW_H;
        }
        y += 6;
        g.method_51433(this.field_22793, "Players" + (players == null ? "" : " (" + players.size() + ")"), MARGIN, y, 0xFFFFC857, false);
        y += ROW_H;
        if (players != null) for (CommunityClient.PlayerStats p : players) {
            // Stops a little below mid-screen so the Discord section keeps room. Players past that
            // point are not drawn.
            if (y > this.field_22790 / 2 + 40) break;
            g.method_51433(this.field_22793, p.username() + " §7class " + p.classLevel(), MARGIN, y, 0xFFFFFFFF, false);
            y += ROW_H;
        }
        y += 6;
        g.method_51433(this.field_22793, "Discord bridge", MARGIN, y, 0xFFFFC857, false);
        y += ROW_H;
        if (discord != null) for (String line : discord) {
            if (y > this.field_22790 - MARGIN) break;
            g.method_51433(this.field_22793, line, MARGIN, y, 0xFFD0D0D0, false);
            y += ROW_H;
        }
        super.method_25394(g, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }
}
