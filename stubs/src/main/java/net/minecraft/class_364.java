// Stand-in for Minecraft's class_364 (something that takes input).
package net.minecraft;

public interface class_364 {
}
