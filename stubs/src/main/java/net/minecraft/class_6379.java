// Stand-in for Minecraft's class_6379 (something the narrator can select).
package net.minecraft;

public interface class_6379 {
}
