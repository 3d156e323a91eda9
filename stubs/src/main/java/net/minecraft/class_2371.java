// Stand-in for Minecraft's class_2371 (a list with a default element).
package net.minecraft;

public class class_2371<E> extends java.util.ArrayList<E> {
}
