// Stand-in for Minecraft's class_239 (what the crosshair targets).
package net.minecraft;

public abstract class class_239 {
}
