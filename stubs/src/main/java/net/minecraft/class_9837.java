// Stand-in for Minecraft's class_9837 (packet: the bundle entry selected in a slot).
package net.minecraft;

public record class_9837(int slot, int selected) implements class_2596 {
}
