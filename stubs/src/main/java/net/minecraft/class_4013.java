// Stand-in for Minecraft's class_4013 (a resource reloader that runs in one step).
package net.minecraft;

public interface class_4013 {
    void method_14491(class_3300 manager);
}
