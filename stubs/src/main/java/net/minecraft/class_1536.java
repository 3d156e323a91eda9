// Stand-in for Minecraft's class_1536 (fishing bobber): an entity; the server's pull on a bite shows in its motion.
package net.minecraft;

public class class_1536 extends class_1297 {
}
