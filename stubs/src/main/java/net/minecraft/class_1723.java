// Stand-in for Minecraft's class_1723 (the player's own inventory menu).
package net.minecraft;

public class class_1723 extends class_1703 {
    public class_1723(class_1661 inventory) {
        super(0);
        for (int i = 0; i < 36; i++) method_7621(new class_1735(inventory, i, 8 + (i % 9) * 18, i < 9 ? 142 : 84 + (i / 9 - 1) * 18));
    }
}
