// Stand-in for Minecraft's class_357 (a slider): a 0..1 value set from where it is clicked or dragged.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) { setFromMouse(mouseX); }

    @Override
    protected void method_25349(double mouseX, double mouseY, double dx, double dy) { setFromMouse(mouseX); }

    private void setFromMouse(double mouseX) {
        double v = (mouseX - (method_46426() + 4)) / (double) (field_22758 - 8);
        v = Math.max(0.0, Math.min(1.0, v));
        if (v != field_22753) {
            field_22753 = v;
            method_25344();
        }
        method_25346();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Only the label is drawn, at the widget's corner; the game's slider also draws its track
        // and handle and centres the label.
        context.method_51439(class_310.method_1551().field_1772, method_25369(), method_46426(), method_46427(), 0xFFFFFF, true);
    }

    protected abstract void method_25346();

    protected abstract void method_25344();
}
