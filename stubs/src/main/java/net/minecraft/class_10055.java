// Stand-in for Minecraft's class_10055 (a player's render state): its name tag text.
package net.minecraft;

public class class_10055 extends class_10042 {
    public class_2561 field_53337;
    /** The player's skin. */
    public class_8685 field_53520;
    /** Body facing, in degrees. */
    public float field_53446;
    /** Size (1 for a grown player). */
    public float field_53453 = 1f;
}
