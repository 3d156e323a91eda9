// Stand-in for Minecraft's class_4604 (view frustum).
package net.minecraft;

public class class_4604 {
}
