// Stand-in for Minecraft's class_2596 (a network packet).
package net.minecraft;

public interface class_2596 {
}
