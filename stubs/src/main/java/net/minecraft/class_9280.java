// Stand-in for Minecraft's class_9280 (the custom model data component).
package net.minecraft;

public record class_9280(int value) {
}
