// Stand-in for Minecraft's class_10017 (an entity's render state).
package net.minecraft;

public class class_10017 {
}
