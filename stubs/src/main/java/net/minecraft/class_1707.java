// Stand-in for Minecraft's class_1707 (a chest menu): the chest's rows, then the player's inventory.
package net.minecraft;

public class class_1707 extends class_1703 {
    private final class_1263 inventory;
    private final int rows;

    public class_1707(int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
        super(syncId);
        this.inventory = inventory;
        this.rows = rows;
        for (int i = 0; i < rows * 9; i++) method_7621(new class_1735(inventory, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        int top = 18 + rows * 18 + 13;
        for (int i = 9; i < 36; i++) method_7621(new class_1735(playerInventory, i, 8 + (i % 9) * 18, top + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) method_7621(new class_1735(playerInventory, i, 8 + i * 18, top + 58));
    }

    /** A 9x5 chest menu over a fresh container. */
    public static class_1707 method_19250(int syncId, class_1661 playerInventory) {
        return new class_1707(syncId, playerInventory, new class_1277(45), 5);
    }

    /** A 9x6 chest menu over a fresh container. */
    public static class_1707 method_19251(int syncId, class_1661 playerInventory) {
        return new class_1707(syncId, playerInventory, new class_1277(54), 6);
    }

    public class_1263 method_7629() { return inventory; }

    public int method_17388() { return rows; }
}
