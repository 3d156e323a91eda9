// Stand-in for Minecraft's class_315 (game options).
package net.minecraft;

public class class_315 {
    /** The HUD is hidden (F1). */
    public boolean field_1842;
}
