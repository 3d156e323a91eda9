// Stand-in for Minecraft's class_6880 (a registry entry): holds a value.
package net.minecraft;

public interface class_6880<T> {
    T comp_349();

    /** The entry's id as text ("[unregistered]" for a direct entry). */
    default String method_55840() { return "[unregistered]"; }

    record class_6883<T>(class_2960 id, T comp_349) implements class_6880<T> {
        @Override public String method_55840() { return id.toString(); }
    }
}
