// Stand-in for Minecraft's class_1309 (living entity).
package net.minecraft;

public class class_1309 extends class_1297 {
}
