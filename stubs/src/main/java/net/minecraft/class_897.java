// Stand-in for Minecraft's class_897 (an entity renderer): draws an entity's name tag.
package net.minecraft;

public abstract class class_897<T extends class_1297, S extends class_10017> {
    protected void method_3926(S state, class_2561 text, class_4587 matrices, class_4597 buffers, int light) {
    }
}
