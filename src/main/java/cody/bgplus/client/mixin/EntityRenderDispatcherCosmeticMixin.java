package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.features.CosmeticFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_4604;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides other players and/or mobs from view when the corresponding cosmetic
 * is active, by making the dispatcher's should-render check return false.
 * This is pure client-local render gating.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public abstract class EntityRenderDispatcherCosmeticMixin {

    /**
     * Returning false skips the entity; leaving the value unset keeps vanilla's own visibility
     * check.
     */
    @Inject(
        method = "method_3950",
        at = @At("HEAD"),
        cancellable = true
    )
    private void bgplus$cosmeticHideEntity(class_1297 entity, class_4604 frustum,
                                           double camX, double camY, double camZ,
                                           CallbackInfoReturnable<Boolean> cir) {
        if (!ServerGuard.isAllowed()) return;
        boolean hp = CosmeticFeature.hidePlayers();
        boolean hm = CosmeticFeature.hideMobs();
        // With both cosmetics off, nothing else runs for this entity.
        if (!hp && !hm) return;

        // Never hide the local player themselves.
        if (entity == class_310.method_1551().field_1724) return;

        // Players are tested first, so with only mobs hidden a player is never hidden by the mob
        // check.
        if (hp && entity instanceof class_1657) {
            cir.setReturnValue(false);
        } else if (hm && ((Object) entity) instanceof class_1308) {
            cir.setReturnValue(false);
        }
    }
}
