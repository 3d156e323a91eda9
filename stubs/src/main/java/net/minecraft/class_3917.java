// Stand-in for Minecraft's class_3917 (menu type): the chest layouts the mod tells apart.
package net.minecraft;

public class class_3917 {
    /** A 9x3 chest. */
    public static final class_3917 field_17326 = new class_3917(3);
    /** A 9x6 chest. */
    public static final class_3917 field_17327 = new class_3917(6);

    private final int rows;

    private class_3917(int rows) { this.rows = rows; }

    public int rows() { return rows; }
}
