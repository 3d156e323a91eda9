package standin.host.game;

import cody.bgplus.client.dungeon.DungeonRunTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_345;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;

/**
 * Runs inside the stand-in host's class loader, in the started game, where the mixins (the boss-bar
 * accessor among them) are applied: a dungeon entered, a boss bar shown and killed, with the HUD drawn.
 */
public final class BossBarProbe {
    private BossBarProbe() {}

    private static List<String> hud(class_310 mc) {
        class_332 g = new class_332(427, 240);
        HudRenderCallback.EVENT.invoker().onHudRender(g, partial -> 0f);
        return g.drawnText;
    }

    public static List<List<String>> run() {
        class_310 mc = class_310.method_1551();
        mc.field_1724 = new class_746();
        mc.serverEntry = new class_642("Blockgame", "mc.blockgame.info");
        mc.field_1687 = new class_638(class_5321.method_29179(class_5321.method_29180(class_2960.method_60654("dimension")),
                class_2960.method_60654("blockgame:sunken_cells")));
        mc.field_1724.world = mc.field_1687;
        mc.method_1507(null);
        List<List<String>> frames = new ArrayList<>();
        mc.tick();                                            // the run starts in the dungeon
        UUID boss = UUID.randomUUID();
        mc.field_1705.method_1740().show(new class_345(boss, class_2561.method_43470("§cCinder"), 1f));
        mc.tick();                                            // the boss bar is seen
        frames.add(hud(mc));
        mc.field_1705.method_1740().remove(boss);
        mc.tick();                                            // the boss is dead
        frames.add(hud(mc));
        frames.add(List.of(String.valueOf(DungeonRunTracker.current == null ? -1 : DungeonRunTracker.current.boss1EndMs)));
        return frames;
    }
}
