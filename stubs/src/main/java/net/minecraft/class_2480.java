// Stand-in for Minecraft's class_2480 (shulker box block).
package net.minecraft;

public class class_2480 extends class_2248 {
    public class_2480(String id) {
        super(id, false);
    }
}
