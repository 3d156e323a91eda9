// Stand-in for Minecraft's class_742 (a player on the client).
package net.minecraft;

public class class_742 extends class_1657 {
}
