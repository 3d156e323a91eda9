// Stand-in for Minecraft's class_465 (a screen showing a menu): the menu, the panel's place and the slot under the mouse.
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
        if (handler instanceof class_1707 chest) field_2779 = 114 + chest.method_17388() * 18;   // as the chest screen sizes itself
    }

    /** Centres the panel in the screen. */
    @Override
    protected void method_25426() {
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    /** The slot under the mouse becomes the hovered slot; the screen is drawn, then the hovered stack's tooltip. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        field_2787 = null;
        for (class_1735 s : field_2797.field_7761)
            if (mouseX >= field_2776 + s.field_7873 - 1 && mouseX < field_2776 + s.field_7873 + 17
                    && mouseY >= field_2800 + s.field_7872 - 1 && mouseY < field_2800 + s.field_7872 + 17) field_2787 = s;
        super.method_25394(context, mouseX, mouseY, delta);
        if (field_2787 != null && field_2787.method_7681()) context.method_51446(field_22793, field_2787.method_7677(), mouseX, mouseY);
    }

    /** Where a slot is drawn on the screen ("x,y"), for the host's listing. */
    public String slotAt(class_1735 s) {
        return (field_2776 + s.field_7873) + "," + (field_2800 + s.field_7872);
    }

    public T method_17577() {
        return field_2797;
    }

    /** Closing closes the player's menu, as the game does: the server hears of it and the player's own menu comes back. */
    @Override
    public void method_25419() {
        field_22787.field_1724.method_7346();
        super.method_25419();
    }
}
