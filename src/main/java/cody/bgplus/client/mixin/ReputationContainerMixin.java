/*
 * Handles the server's "Your Reputations" container through two injected handler hooks on the
 * client network handler. An opening packet whose title matches goes to the profile menu's
 * reputations tab after a recent user request, or when no auto-read is pending and the menu was
 * not just dismissed. Otherwise the open is cancelled, its id kept in
 * ProfessionTracker.pendingReputationContainerId and a close requested, so the next content packet
 * with that id is parsed as reputation slots instead of filling a screen. The id returns to -1
 * once that packet is consumed.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.PlayerMenuIntent;
import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.features.ProfessionFeature;
import cody.bgplus.client.features.ProfileMenuFeature;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2649;
import net.minecraft.class_3944;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = class_634.class, priority = 1000)
public class ReputationContainerMixin {
    /**
     * Checked with contains, so surrounding title text does not prevent a match.
     */
    private static final String REPUTATIONS_TITLE = "Your Reputations";

    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$onReputationOpenScreen(class_3944 packet, CallbackInfo ci) {
        String title = packet.method_17594().getString();
        if (!title.contains(REPUTATIONS_TITLE)) return;

        // A recent user request goes to the menu; otherwise the menu
        // opens unless an auto-read is pending or the menu was just
        // dismissed, in which case the container is read silently.
        boolean autoPending = ProfessionTracker.pendingReputations > 0
                && System.currentTimeMillis() - ProfessionTracker.lastAutoTime < 60_000;
        // ci is cancelled only if the menu accepts the packet; a false return leaves vanilla to
        // open the screen.
        if (PlayerMenuIntent.userRequestedRecently()) {
            ProfessionTracker.consumeReputations();
            if (ProfileMenuFeature.onOpenScreen(packet, ProfileMenuFeature.Tab.REPUTATIONS)) ci.cancel();
            return;
        }
        // Falls through to a silent read when autoPending holds, i.e. a pending count above zero
        // and an auto time within 60 000 ms, or when the menu was dismissed recently.
        if (!autoPending && !PlayerMenuIntent.dismissedRecently()) {
            if (ProfileMenuFeature.onOpenScreen(packet, ProfileMenuFeature.Tab.REPUTATIONS)) ci.cancel();
            return;
        }
        ProfessionTracker.consumeReputations();

        // Stored so the content hook can match the item packet after the screen open is cancelled.
        ProfessionTracker.pendingReputationContainerId = packet.method_17592();
        SilentReadCloser.requestClose(packet.method_17592());
        ci.cancel();
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$onReputationContainerContent(class_2649 packet, CallbackInfo ci) {
        // Below zero means no silent reputation read is waiting; all content packets then go to
        // vanilla.
        if (ProfessionTracker.pendingReputationContainerId < 0) return;
        if (packet.method_11440() != ProfessionTracker.pendingReputationContainerId) return;

        // Reset before parsing so a later content packet with the same id is handled normally.
        ProfessionTracker.pendingReputationContainerId = -1;
        List<class_1799> items = packet.method_11441();
        ProfessionFeature.parseSlots(items, "reputation");
        ci.cancel();
    }
}
