// Stand-in for Minecraft's class_898 (entity render dispatcher): decides which entities are drawn.
package net.minecraft;

public class class_898 {
    public <E extends class_1297> boolean method_3950(E entity, class_4604 frustum, double x, double y, double z) {
        return true;
    }
}
