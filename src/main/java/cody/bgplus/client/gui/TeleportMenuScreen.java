/*
 * Builds a centred column of buttons from the configured teleport presets each time the screen
 * initialises; a click closes the screen and then sends that preset's command. Render draws the
 * backdrop and the title, and adds a hint pointing at the config file when init added no buttons.
 * Escape returns to the screen that opened this one.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.config.ModConfig;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The teleport panel: one button per {@code teleportSpots} preset; clicking one closes the panel and
 * sends its command to the server.
 */
@Environment(EnvType.CLIENT)
public class TeleportMenuScreen extends class_437 {
    private static final int W = 200, H = 20, GAP = 4;
    private final class_437 parent;

    public TeleportMenuScreen(class_437 parent) {
        super(class_2561.method_43470("Teleport"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        List<ModConfig.TeleportEntry> spots = ModConfig.get().teleportSpots;
        int x = (field_22789 - W) / 2, y = 40;
        for (ModConfig.TeleportEntry e : spots) {
            // Null entries and entries without a command get no button and no row, so the column
            // has no gaps.
            if (e == null || e.command == null || e.command.isBlank()) continue;
            // A blank or missing name falls back to the command text as the label.
            String label = e.name == null || e.name.isBlank() ? e.command : e.name;
            method_37063(new FlatButton(x, y, W, H, class_2561.method_43470(label), b -> go(e)));
            y += H + GAP;
        }
    }

    private void go(ModConfig.TeleportEntry e) {
        String cmd = e.command.trim();
        // The command is sent without its leading slash, so "/warp hub" goes out as "warp hub".
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        // The screen is closed before the command goes out, and nothing is sent when there is no
        // player.
        field_22787.method_1507(null);
        if (field_22787.field_1724 != null) field_22787.field_1724.field_3944.method_45730(cmd);
    }

    /** The backdrop is drawn first by render below, so the base render draws none over the content. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {}

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        super.method_25420(g, mx, my, delta);
        g.method_25300(field_22793, "§lTeleport", field_22789 / 2, 16, 0xFFFFD479);
        // The widget list holds only the preset buttons, so it is empty exactly when every entry
        // was skipped.
        if (method_25396().isEmpty())
            g.method_25300(field_22793, "§7No teleport presets - add them as teleportSpots in config/bgplus.json.", field_22789 / 2, 44, 0xFFAAAAAA);
        super.method_25394(g, mx, my, delta);
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }

    /**
     * False keeps the game running while the panel is open.
     */
    @Override
    public boolean method_25421() { return false; }
}
