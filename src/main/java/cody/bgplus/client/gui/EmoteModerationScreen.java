/*
 * Lists image emotes awaiting approval and sends an approve or reject for each to the community
 * server, using the configured endpoint and token. Both the fetch and the moderation call answer
 * through callbacks that move onto the client thread with execute before touching screen state.
 * Each moderation result refetches the pending list, and an approval also refetches the published
 * emotes into ImageEmotes. Text rows are drawn in render and buttons are placed in init, both
 * stepping 22 pixels per entry so they line up.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.media.ImageEmotes;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Image emotes waiting for approval (admins): approve or reject each; an approval reloads the emotes. */
@Environment(EnvType.CLIENT)
public class EmoteModerationScreen extends class_437 {
    private List<CommunityClient.PendingImageEmote> pending = new ArrayList<>();
    /**
     * The loading text doubles as a marker. refresh replaces status only while it still holds
     * exactly this string, so a later refresh keeps a moderation result on screen.
     */
    private String status = "§7Loading…";

    public EmoteModerationScreen() {
        super(class_2561.method_43470("Emote Moderation"));
        // Fetching starts in the constructor, before init runs. The list arrives later and
        // triggers a rebuild.
        refresh();
    }

    private void refresh() {
        ModConfig cfg = ModConfig.get();
        class_310 mc = class_310.method_1551();
        CommunityClient.fetchPendingImageEmotes(cfg.communityEndpointUrl, cfg.communityToken, list -> mc.execute(() -> {
            pending = new ArrayList<>(list);
            if (status.equals("§7Loading…")) status = pending.isEmpty() ? "§7No emotes awaiting approval." : "";
            // Rebuilds only while this screen is the one shown, so a reply that arrives after
            // closing changes no widgets.
            if (mc.field_1755 == this) rebuild();
        }));
    }

    @Override
    protected void method_25426() {
        // Buttons start at y 30 and text rows at y 35, so each row's text sits level with its pair
        // of buttons.
        int y = 30;
        for (CommunityClient.PendingImageEmote p : pending) {
            method_37063(class_4185.method_46430(class_2561.method_43470("§aApprove"), b -> moderate(p, "approve"))
                    .method_46434(field_22789 - 150, y, 68, 18).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("§cReject"), b -> moderate(p, "reject"))
                    .method_46434(field_22789 - 78, y, 68, 18).method_46431());
            y += 22;
        }
    }

    private void moderate(CommunityClient.PendingImageEmote p, String op) {
        ModConfig cfg = ModConfig.get();
        class_310 mc = class_310.method_1551();
        CommunityClient.moderateImageEmote(cfg.communityEndpointUrl, cfg.communityToken, p.id(), op, r -> mc.execute(() -> {
            // A failure shows the server's message, or a generic one when that message is empty.
            status = r.ok() ? "§7#" + p.id() + " :" + p.name() + ": " + op + " done."
                    : "§c" + (r.message().isEmpty() ? "Moderation failed" : r.message());
            if (r.ok() && op.equals("approve"))
                CommunityClient.fetchImageEmotes(cfg.communityEndpointUrl, cfg.communityToken,
                        list -> mc.execute(() -> ImageEmotes.setAll(list)));
            // Refetches after either outcome, so the list follows the server's current pending
            // set.
            refresh();
        }));
    }

    private void rebuild() { method_37067(); method_25426(); }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        g.method_51433(field_22793, "§6Pending image emotes", 10, 12, 0xFFFFFFFF, true);
        int y = 35;
        for (CommunityClient.PendingImageEmote p : pending) {
            g.method_51433(field_22793, "§7#" + p.id() + " §f:" + p.name() + ": §7by " + p.author(), 10, y, 0xFFFFFFFF, false);
            y += 22;
        }
        if (!status.isEmpty()) g.method_51433(field_22793, status, 10, field_22790 - 14, 0xFFFFFFFF, true);
        super.method_25394(g, mx, my, delta);
    }

    /** Doesn't pause the game. */
    @Override
    public boolean method_25421() { return false; }
}
