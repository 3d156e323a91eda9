/*
 * Shows each community image emote as a button that closes the screen and sends ":name:" as a chat
 * message. The buttons run left to right in rows that wrap at the screen width. Reload fetches the
 * list from the configured community server, stores it in ImageEmotes on the client thread, and
 * rebuilds if this screen is still open.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.media.ImageEmotes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** The community image emotes: click one to say it in chat ({@code :name:}); "Reload" refetches them. */
@Environment(EnvType.CLIENT)
public class EmoteScreen extends class_437 {
    public EmoteScreen() {
        super(class_2561.method_43470("Image Emotes"));
    }

    @Override
    protected void method_25426() {
        int x = 10, y = 30;
        for (CommunityClient.ImageEmote e : ImageEmotes.all()) {
            method_37063(class_4185.method_46430(class_2561.method_43470(":" + e.name() + ":"), b -> say(e.name()))
                    .method_46434(x, y, 90, 18).method_46431());
            x += 94;
            // Each slot is 94 wide (a 90-wide button plus a 4-pixel gap). A row wraps once the
            // next button would pass the right edge. On a 300-wide screen, buttons sit at x 10,
            // 104 and 198, and the fourth starts the next row.
            if (x + 90 > field_22789) { x = 10; y += 22; }
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("Reload"), b -> reload())
                .method_46434(field_22789 - 70, 6, 60, 18).method_46431());
    }

    private void say(String name) {
        class_310 mc = class_310.method_1551();
        // The screen closes first. Nothing is sent when method_1562 returns null.
        method_25419();
        if (mc.method_1562() != null) mc.method_1562().method_45729(":" + name + ":");
    }

    private void reload() {
        ModConfig cfg = ModConfig.get();
        class_310 mc = class_310.method_1551();
        CommunityClient.fetchImageEmotes(cfg.communityEndpointUrl, cfg.communityToken, list -> mc.execute(() -> {
            ImageEmotes.setAll(list);
            // Skips the rebuild if another screen took over while the fetch was running.
            if (mc.field_1755 == this) { method_37067(); method_25426(); }
        }));
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        g.method_51433(field_22793, ImageEmotes.names().isEmpty() ? "§7No image emotes yet - add one with /bgplus emotes add <name> <link>."
                : "§6Image emotes §7- click one to say it in chat", 10, 12, 0xFFFFFFFF, true);
        super.method_25394(g, mx, my, delta);
    }

    /** Doesn't pause the game. */
    @Override
    public boolean method_25421() { return false; }
}
