package cody.bgplus.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_2561;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Calls the player renderer's name-tag draw, for when the emote renderer draws the player itself. */
@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public interface EntityRendererAccessor {
    @Invoker("method_3926") void bgplus$renderNameTag(class_10055 state, class_2561 name, class_4587 pose, class_4597 buffers, int light);
}
