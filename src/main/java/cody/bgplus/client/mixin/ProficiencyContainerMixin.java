/*
 * Captures the server's "Your Proficiencies" container by hooking the open-screen and
 * container-content handlers of the client network handler. A matching open is routed to the
 * profile menu's proficiencies tab unless an auto-read is pending or the menu was recently
 * dismissed; then it is cancelled, its id saved in ProfessionTracker.pendingProficiencyContainerId
 * and a close requested. The later content packet with that id is parsed with the "proficiency"
 * label and the id goes back to -1. The pending id is separate from the profession and reputation
 * ones, but the 60 s window reads the shared ProfessionTracker.lastAutoTime.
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
public class ProficiencyContainerMixin {
    /**
     * Substring match via contains, not equality.
     */
    private static final String PROFICIENCIES_TITLE = "Your Proficiencies";

    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$onProficiencyOpenScreen(class_3944 packet, CallbackInfo ci) {
        String title = packet.method_17594().getString();
        if (!title.contains(PROFICIENCIES_TITLE)) return;

        // A recent user request goes to the menu; otherwise the menu
        // opens unless an auto-read is pending or the menu was just
        // dismissed, in which case the container is read silently.
        boolean autoPending = ProfessionTracker.pendingProficiencies > 0
                && System.currentTimeMillis() - ProfessionTracker.lastAutoTime < 60_000;
        // The auto-pending test needs both a positive count and a last auto time under 60 000 ms
        // old: with a count of 1, an auto time 30 s ago passes but 70 s ago fails.
        if (PlayerMenuIntent.userRequestedRecently()) {
            ProfessionTracker.consumeProficiencies();
            if (ProfileMenuFeature.onOpenScreen(packet, ProfileMenuFeature.Tab.PROFICIENCIES)) ci.cancel();
            return;
        }
        if (!autoPending && !PlayerMenuIntent.dismissedRecently()) {
            if (ProfileMenuFeature.onOpenScreen(packet, ProfileMenuFeature.Tab.PROFICIENCIES)) ci.cancel();
            return;
        }
        // Reaching here means an auto-read is live or the menu was just dismissed, so the
        // container is read without being shown.
        ProfessionTracker.consumeProficiencies();

        ProfessionTracker.pendingProficiencyContainerId = packet.method_17592();
        SilentReadCloser.requestClose(packet.method_17592());
        ci.cancel();
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$onProficiencyContainerContent(class_2649 packet, CallbackInfo ci) {
        // Negative id is the "nothing pending" marker; content for every other container reaches
        // vanilla.
        if (ProfessionTracker.pendingProficiencyContainerId < 0) return;
        if (packet.method_11440() != ProfessionTracker.pendingProficiencyContainerId) return;

        // Cleared first so a repeated content packet for this id is not parsed twice.
        ProfessionTracker.pendingProficiencyContainerId = -1;
        List<class_1799> items = packet.method_11441();
        ProfessionFeature.parseSlots(items, "proficiency");
        ci.cancel();
    }
}
