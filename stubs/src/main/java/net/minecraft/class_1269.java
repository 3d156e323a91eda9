// Stand-in for Minecraft's class_1269 (the result of an interaction).
package net.minecraft;

public interface class_1269 {
    class_1269 field_5811 = new class_1269() {}; // success
    /** The use was handled here (nothing else should act on it). */
    class_1269 field_5812 = new class_1269() {};
}
