package cody.bgplus.client.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * The mod's HUD pipeline: features register layers here, and each HUD frame draws every layer
 * in the order it was registered. One game HUD callback serves them all.
 */
@Environment(EnvType.CLIENT)
public final class BgplusHud {
    @FunctionalInterface
    public interface Layer {
        void render(class_332 graphics, class_9779 tickCounter);
    }

    private static final List<Layer> layers = new CopyOnWriteArrayList<>();
    private static boolean hooked;

    private BgplusHud() {}

    public static synchronized void register(Layer layer) {
        if (!hooked) {
            hooked = true;
            HudRenderCallback.EVENT.register(BgplusHud::renderAll);
        }
        layers.add(layer);
    }

    private static void renderAll(class_332 graphics, class_9779 tickCounter) {
        for (Layer layer : layers) layer.render(graphics, tickCounter);
    }
}
