/*
 * Lists the emote library in pages of eight rows. Each row has a play button, which closes the
 * screen before playing, and an equip toggle for the wheel. The page index is the only state, and
 * init clamps it to the page range, so the arrow buttons just step it and rebuild.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.emote.Emote;
import cody.bgplus.client.emote.EmoteFeature;
import cody.bgplus.client.emote.EmoteLibrary;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Every emote in the library, a page at a time: play one, or put it on / take it off the wheel. */
@Environment(EnvType.CLIENT)
public class EmoteBrowserScreen extends class_437 {
    private static final int ROWS = 8;
    private int page;

    public EmoteBrowserScreen() {
        super(class_2561.method_43470("Emotes"));
    }

    @Override
    protected void method_25426() {
        List<Emote> all = EmoteLibrary.all();
        // Ceiling division with a minimum of one page. 17 emotes give (17+7)/8 = 3 pages, and an
        // empty library gives 1.
        int pages = Math.max(1, (all.size() + ROWS - 1) / ROWS);
        // Clamping here makes "‹" on the first page and "›" on the last do nothing. It also keeps
        // the page valid if the library shrank.
        page = Math.max(0, Math.min(pages - 1, page));
        int x = field_22789 / 2 - 130, y = 30;
        for (int i = page * ROWS; i < Math.min(all.size(), (page + 1) * ROWS); i++) {
            Emote e = all.get(i);
            method_37063(class_4185.method_46430(class_2561.method_43470("▶ " + (e.name == null ? e.id : e.name)),
                    b -> { method_25419(); EmoteFeature.playSelf(e); }).method_46434(x, y, 170, 18).method_46431());
            // Only sets the label. The click handler checks again, so the toggle acts on the state
            // at click time.
            boolean on = EmoteFeature.isEquipped(e.id);
            method_37063(class_4185.method_46430(class_2561.method_43470(on ? "§cUnequip" : "§aEquip"), b -> {
                if (EmoteFeature.isEquipped(e.id)) EmoteFeature.unequip(e.id); else EmoteFeature.equip(e.id);
                rebuild();
            }).method_46434(x + 174, y, 86, 18).method_46431());
            y += 22;
        }
        // The arrow buttons appear only when there is more than one page.
        if (pages > 1) {
            method_37063(class_4185.method_46430(class_2561.method_43470("‹"), b -> { page--; rebuild(); })
                    .method_46434(x, field_22790 - 26, 20, 18).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("›"), b -> { page++; rebuild(); })
                    .method_46434(x + 240, field_22790 - 26, 20, 18).method_46431());
        }
    }

    private void rebuild() { method_37067(); method_25426(); }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // The header shows the total emote count and a 1-based page number.
        g.method_51433(field_22793, "§6Emotes §7(" + EmoteLibrary.all().size() + ") - page " + (page + 1), field_22789 / 2 - 130, 12, 0xFFFFFFFF, true);
        super.method_25394(g, mx, my, delta);
    }

    /** Doesn't pause the game. */
    @Override
    public boolean method_25421() { return false; }
}
