// Stand-in for Minecraft's class_4184 (camera).
package net.minecraft;

public class class_4184 {
}
