// Stand-in for Minecraft's class_5481 (a line of styled text ready to draw): holds its plain string.
package net.minecraft;

public record class_5481(String text) {}
