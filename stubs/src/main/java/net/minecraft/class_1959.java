// Stand-in for Minecraft's class_1959 (biome).
package net.minecraft;

public class class_1959 {
}
