// Stand-in for Minecraft's class_465 (a screen showing a menu): the menu and the panel's place.
package net.minecraft;

public class class_465<T extends class_1703> extends class_437 {
    protected final T field_2797;
    protected int field_2792 = 176;
    protected int field_2779 = 166;
    protected int field_2776;
    protected int field_2800;
    protected class_1735 field_2787;

    public class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
    }

    public T method_17577() {
        return field_2797;
    }

    /** Closing gives the player its own menu back, as the game does. */
    @Override
    public void method_25419() {
        field_22787.field_1724.field_7512 = field_22787.field_1724.field_7498;
        super.method_25419();
    }
}
