// Stand-in for Minecraft's class_10394 (an equipment asset).
package net.minecraft;

public class class_10394 {
}
