package cody.bgplus.client.mixin;

import cody.bgplus.client.BlurCompat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the vanilla screen backdrop behind BgPlus's own screens
 * with a fully-opaque dark fill.
 *
 * <p>Only applies while no world is loaded; with a world present the
 * stock backdrop is kept.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_437.class)
public abstract class ScreenBackdropMixin {

    @Inject(method = "method_25420", at = @At("HEAD"), cancellable = true)
    private void bgplus$opaqueBackdropOnMenu(class_332 graphics, int mouseX, int mouseY,
                                             float partialTick, CallbackInfo ci) {
        // Leave the backdrop alone while a world is loaded.
        class_310 mc = class_310.method_1551();
        // Any non-null field_1687 keeps the stock backdrop, even on BgPlus screens.
        if (mc.field_1687 != null) return;

        class_437 self = (class_437) (Object) this;
        // Screens that BlurCompat does not recognise keep the stock backdrop.
        if (!BlurCompat.isOurScreen(self)) return;

        // Covers the whole area from 0,0 to the graphics width and height. The cancel below then
        // skips the stock backdrop draw.
        graphics.method_25294(
                0, 0,
                graphics.method_51421(), graphics.method_51443(),
                0xFF0C1013
        );
        ci.cancel();
    }
}
