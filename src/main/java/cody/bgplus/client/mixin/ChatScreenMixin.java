/*
 * Runs before the chat screen handles a mouse click, and only on an allowed server. A left click
 * inside the goblin widget opens the Goblin Factory screen, or else a click over the channel
 * indicator cycles the chat channel. Setting a return value cancels vanilla handling, so the chat
 * screen never sees a consumed click.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.ActionBarFeature;
import cody.bgplus.client.features.GoblinWidgetFeature;
import cody.bgplus.client.gui.GoblinFactoryScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_408;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Intercepts mouse clicks on the chat screen to open the Goblin Factory when
 * the widget is clicked, or to switch channels when the chat
 * channel indicator is clicked.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_408.class)
public class ChatScreenMixin {

    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void bgplus_channelClick(double mouseX, double mouseY, int button,
                                     CallbackInfoReturnable<Boolean> cir) {
        // Only the left button (0) is handled; other buttons fall through to vanilla.
        if (button != 0) return;
        if (!ServerGuard.isAllowed()) return;
        ModConfig config = ModConfig.get();
        class_310 mc = class_310.method_1551();

        // Goblin widget click → open factory UI.
        if (config.goblinIdleEnabled && config.goblinWidgetEnabled && GoblinWidgetFeature.shouldShow(config)) {
            // The bounds array holds x, y, width, height, with edges inclusive: x=10 and width=20
            // accept mouseX from 10 to 30.
            int[] gb = GoblinWidgetFeature.getWidgetBounds(mc, config);
            if (mouseX >= gb[0] && mouseX <= gb[0] + gb[2]
                    && mouseY >= gb[1] && mouseY <= gb[1] + gb[3]) {
                mc.method_1507(new GoblinFactoryScreen(null));
                // The widget is checked first, so a click there never reaches the channel check.
                cir.setReturnValue(true);
                return;
            }
        }

        // Chat channel click → cycle.
        if (config.chatChannelEnabled && config.chatChannelClickSwap) {
            if (ActionBarFeature.isOverChannel(mc, config, mouseX, mouseY)) {
                // If cycling returns false, nothing is set and vanilla chat handles the click.
                if (ActionBarFeature.cycleChannel(mc, config)) {
                    cir.setReturnValue(true);
                }
            }
        }
    }
}
