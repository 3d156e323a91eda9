package cody.bgplus.client.dialogue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/** The speaker's portrait in the dialogue screen. */
@Environment(EnvType.CLIENT)
public interface Puppet {
    /**
     * Draw the portrait centred on {@code cx} with its origin at {@code originY}, in the pose of
     * {@code emotion} at {@code animTimeMs}, wobbling while {@code talking}.
     */
    void render(class_332 ctx, int cx, int originY, float scale, String emotion, long animTimeMs, boolean talking);
}
