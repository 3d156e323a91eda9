package cody.bgplus.client.dialogue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_332;
import net.minecraft.class_490;

/**
 * A portrait that is the live NPC entity's own model, drawn the way the inventory draws the
 * player; it looks slightly up while talking and nods along with the words.
 */
@Environment(EnvType.CLIENT)
public final class EntityPuppet implements Puppet {
    private final class_1309 entity;

    public EntityPuppet(class_1309 entity) { this.entity = entity; }

    @Override
    public void render(class_332 ctx, int cx, int originY, float scale, String emotion, long animTimeMs, boolean talking) {
        int size = Math.max(1, Math.round(scale));
        float nod = talking ? (float) Math.sin(animTimeMs / 1000f * 16f) * 6f : 0f;
        class_490.method_2486(ctx, cx - size, originY - size * 2, cx + size, originY + size, size, 0.0625f,
                cx, originY - size * 1.5f + nod, entity);
    }
}
