// Stand-in for Minecraft's class_742 (a player on the client).
package net.minecraft;

public class class_742 extends class_1657 {
    /** This player's skin (the host or a test sets it); the default wide skin when unset. */
    public class_8685 skin;

    public class_8685 method_52814() { return skin != null ? skin : class_8685.wide(); }
}
