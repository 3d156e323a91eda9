// Stand-in for Minecraft's class_2769 (a block-state property).
package net.minecraft;

public record class_2769<T>(String name) {
}
