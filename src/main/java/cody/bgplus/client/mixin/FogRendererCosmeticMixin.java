package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.CosmeticFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_758;
import net.minecraft.class_9958;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tweaks fog according to the cosmetic fog mode by modifying the return value
 * of the fog setup.
 *
 * <p>PERF: the fog setup runs every frame, so the cheap config/arg checks are
 * done before {@code ServerGuard.isAllowed()}.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_758.class)
public abstract class FogRendererCosmeticMixin {

    /**
     * After the fog setup returns its fog parameters, adjust them according to
     * {@link CosmeticFeature#fogMode()}:
     * <ul>
     *   <li>{@link ModConfig.CosmeticFog#NONE} - return
     *       {@code class_9958.field_53065} so fog is effectively disabled.</li>
     *   <li>any other non-normal mode - scale the fog distances down.</li>
     * </ul>
     * {@link ModConfig.CosmeticFog#NORMAL} passes through unchanged.
     */
    @Inject(method = "method_3211", at = @At("RETURN"), cancellable = true)
    private static void bgplus$cosmeticFog(class_4184 camera, class_758.class_4596 fogType,
                                           Vector4f fogColor, float viewDistance,
                                           boolean foggy, float partialTick,
                                           CallbackInfoReturnable<class_9958> cir) {
        // Runs at RETURN, so vanilla computes the fog first and this only replaces the result.
        ModConfig.CosmeticFog mode = CosmeticFeature.fogMode();
        // NORMAL exits before any other work, the cheapest path for a per-frame call.
        if (mode == ModConfig.CosmeticFog.NORMAL) return;
        // Only this fog type is restyled; the guard runs after the cheap checks.
        if (fogType != class_758.class_4596.field_20946) return;
        if (!ServerGuard.isAllowed()) return;
        class_9958 cur = cir.getReturnValue();
        // A null result from vanilla is left as it is.
        if (cur == null) return;

        if (mode == ModConfig.CosmeticFog.NONE) {
            cir.setReturnValue(class_9958.field_53065);
        } else {
            // Only the first two values are scaled, e.g. 100 and 200 become 12 and 36; the other
            // five are copied unchanged.
            cir.setReturnValue(new class_9958(
                    cur.comp_3009() * 0.12f,
                    cur.comp_3010() * 0.18f,
                    cur.comp_3011(),
                    cur.comp_3012(),
                    cur.comp_3013(),
                    cur.comp_3014(),
                    cur.comp_3015()));
        }
    }
}
