/*
 * Places a ring of 80x20 buttons, one per wheel emote, around a centre button that toggles between
 * playing and editing. The only state is the editing flag plus EmoteFeature's wheel. Every change
 * calls rebuild, so the ring and the list of unequipped emotes are recomputed from EmoteFeature.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.emote.Emote;
import cody.bgplus.client.emote.EmoteFeature;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The radial emote wheel: one button per equipped emote, in slot order, around the centre; a click
 * plays it. "Edit" switches to editing: a slot click unequips it, and the unequipped emotes are
 * listed below to equip.
 */
@Environment(EnvType.CLIENT)
public class EmoteWheelScreen extends class_437 {
    private boolean editing;

    public EmoteWheelScreen() {
        super(class_2561.method_43470("Emote Wheel"));
    }

    @Override
    protected void method_25426() {
        int cx = field_22789 / 2, cy = field_22790 / 2;
        List<Emote> wheel = EmoteFeature.wheelEmotes();
        int n = wheel.size();
        // The radius is a third of the smaller screen side, capped at 90.
        int r = Math.min(90, Math.min(field_22789, field_22790) / 3);
        for (int i = 0; i < n; i++) {
            Emote e = wheel.get(i);
            // The angle starts at -π/2, straight up, and steps clockwise on screen by 2π/n. With 4
            // emotes the buttons sit up, right, down and left.
            double a = -Math.PI / 2 + i * 2 * Math.PI / Math.max(1, n);
            // The 40 and 10 offsets are half the button's width and height, centring each button
            // on its point of the circle.
            int x = cx + (int) Math.round(Math.cos(a) * r) - 40, y = cy + (int) Math.round(Math.sin(a) * r) - 10;
            String label = (editing ? "§c✕ " : "§7" + (i + 1) + " §f") + (e.name == null ? e.id : e.name);
            method_37063(class_4185.method_46430(class_2561.method_43470(label), b -> {
                // In edit mode a click unequips the emote and redraws the wheel. Otherwise the
                // wheel closes before the emote plays.
                if (editing) { EmoteFeature.unequip(e.id); rebuild(); }
                else { method_25419(); EmoteFeature.playSelf(e); }
            }).method_46434(x, y, 80, 20).method_46431());
        }
        method_37063(class_4185.method_46430(class_2561.method_43470(editing ? "§aDone" : "Edit"), b -> { editing = !editing; rebuild(); })
                .method_46434(cx - 25, cy - 10, 50, 20).method_46431());
        if (editing) {
            int x = 10, y = field_22790 - 26;
            for (Emote e : EmoteFeature.unequippedEmotes()) {
                method_37063(class_4185.method_46430(class_2561.method_43470("§a+ §f" + (e.name == null ? e.id : e.name)),
                        b -> { EmoteFeature.equip(e.id); rebuild(); }).method_46434(x, y, 80, 20).method_46431());
                x += 84;
                // Unequipped emotes fill rows from the bottom edge upward. Each time the next
                // button would pass the right edge, the layout moves up 24 pixels.
                if (x + 80 > field_22789) { x = 10; y -= 24; }
            }
        }
    }

    private void rebuild() { method_37067(); method_25426(); }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        if (EmoteFeature.wheelEmotes().isEmpty())
            g.method_51433(field_22793, "§7No emotes on the wheel - press Edit to add some.", 10, 10, 0xFFFFFFFF, true);
        super.method_25394(g, mx, my, delta);
    }

    /** Doesn't pause the game. */
    @Override
    public boolean method_25421() { return false; }
}
