// Stand-in for Minecraft's class_1007 (the player renderer): fills a player's render state.
package net.minecraft;

public class class_1007 extends class_922 {
    /** Copies what drawing needs from the player onto its render state. */
    public void method_62604(class_742 player, class_10055 state, float partialTick) {
        state.field_53520 = player.method_52814();
        state.field_53446 = player.method_36454();
        state.field_53337 = player.method_5476();
    }
}
