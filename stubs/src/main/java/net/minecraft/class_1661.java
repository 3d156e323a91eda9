// Stand-in for Minecraft's class_1661 (player inventory): 36 main slots (0-8 the hotbar), 4 armour, 1 offhand.
package net.minecraft;

public class class_1661 extends class_1277 {
    public final class_1657 field_7546;
    /** The selected hotbar slot, 0-8. */
    public int field_7545;

    /** The 36 main slots (hotbar first), a live view of this inventory. */
    public final java.util.List<class_1799> field_7547 = new java.util.AbstractList<>() {
        @Override public class_1799 get(int i) { return method_5438(i); }
        @Override public class_1799 set(int i, class_1799 stack) { class_1799 old = method_5438(i); method_5447(i, stack); return old; }
        @Override public int size() { return 36; }
    };

    public class_1661(class_1657 player) {
        super(41);
        this.field_7546 = player;
    }
}
