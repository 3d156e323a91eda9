// Stand-in for Minecraft's class_1308 (mob).
package net.minecraft;

public class class_1308 extends class_1309 {
}
