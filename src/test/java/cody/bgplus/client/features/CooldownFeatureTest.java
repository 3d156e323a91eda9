/*
 * Checks the cooldown feature end to end: register() hooks into the game-message event, a cooldown
 * chat line is swallowed and starts a countdown in CooldownTracker, and the countdown then shows
 * as a row when renderWidget draws into a fresh class_332.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.CooldownTracker;
import cody.bgplus.client.config.ModConfig;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;

class CooldownFeatureTest {
    @Test
    void aCooldownLineStartsTheCountdownIsHiddenAndShowsInTheWidget() {
        TestEnv.init();
        new CooldownFeature().register();
        class_310 mc = class_310.method_1551();
        mc.field_1724 = new class_746();
        mc.serverEntry = null;

        // A false result from the ALLOW_GAME invoker means the line is dropped, while an ordinary
        // line such as Hello must still come back true.
        boolean shown = ClientReceiveMessageEvents.ALLOW_GAME.invoker()
                .allowReceiveGameMessage(class_2561.method_43470("§cSword§7 is on cooldown for 3.0s"), false);
        assertFalse(shown, "the cooldown line is suppressed");
        assertTrue(CooldownTracker.hasActive());
        assertTrue(ClientReceiveMessageEvents.ALLOW_GAME.invoker()
                .allowReceiveGameMessage(class_2561.method_43470("Hello"), false));

        class_332 g = new class_332(427, 240);
        CooldownFeature.renderWidget(g, mc, ModConfig.get());
        // The row begins with the bare name Sword and two spaces, without the formatting codes
        // that surround it in the message, and ends with the remaining time in seconds.
        assertTrue(g.drawnText.get(0).startsWith("Sword  "), g.drawnText.toString());
        assertTrue(g.drawnText.get(0).endsWith("s"));
    }
}
