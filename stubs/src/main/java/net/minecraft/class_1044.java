// Stand-in for Minecraft's class_1044 (abstract texture): what the texture manager holds.
package net.minecraft;

public abstract class class_1044 {
}
