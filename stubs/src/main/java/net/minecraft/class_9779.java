// Stand-in for Minecraft's class_9779 (render tick counter): the partial tick of a frame.
package net.minecraft;

public interface class_9779 {
    float method_60637(boolean ignoreFreeze);
}
