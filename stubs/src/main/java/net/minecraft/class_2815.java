// Stand-in for Minecraft's class_2815 (the client's "container closed" packet).
package net.minecraft;

public record class_2815(int syncId) implements class_2596 {
    @Override public String toString() {
        return "close container " + syncId;
    }
}
