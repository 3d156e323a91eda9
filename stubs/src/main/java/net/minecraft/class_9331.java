// Stand-in for Minecraft's class_9331 (a data component type of an item stack).
package net.minecraft;

public final class class_9331<T> {
    private final String name;

    public class_9331(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }
}
