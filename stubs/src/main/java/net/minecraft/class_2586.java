// Stand-in for Minecraft's class_2586 (block entity).
package net.minecraft;

public class class_2586 {
}
