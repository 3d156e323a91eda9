// Stand-in for Minecraft's class_2627 (shulker box block entity).
package net.minecraft;

public class class_2627 extends class_2595 {
}
