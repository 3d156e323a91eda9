// Stand-in for Minecraft's class_437 (a screen): title, size, font, its widgets; input goes to the widget under the mouse.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;

public class class_437 implements class_364, class_4068 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_310 field_22787;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Whether a Control key is held. */
    public static boolean method_25441() {
        return class_3675.pressedKeys.contains(341) || class_3675.pressedKeys.contains(345);
    }

    /** Whether a Shift key is held. */
    public static boolean method_25442() {
        return class_3675.pressedKeys.contains(340) || class_3675.pressedKeys.contains(344);
    }

    /** Whether an Alt key is held. */
    public static boolean method_25443() {
        return class_3675.pressedKeys.contains(342) || class_3675.pressedKeys.contains(346);
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    /** Sets the screen up for the client at the given size and runs its init. */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        ScreenEvents.clear(this);
        ScreenKeyboardEvents.clear(this);
        method_37067();
        method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    protected void method_25426() {}

    protected void method_41843() {
        method_37067();
        method_25426();
    }

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T widget) {
        drawables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void method_37067() {
        children.clear();
        drawables.clear();
    }

    /** The focused text field, or null. */
    public class_364 method_25399() {
        for (class_364 c : children) if (c instanceof class_342 f && f.method_25370()) return f;
        return null;
    }

    public List<? extends class_364> method_25396() {
        return children;
    }

    /** Draws the backdrop (as the game's screens do since 1.20.2), then the widgets. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 d : new ArrayList<>(drawables)) d.method_25394(context, mouseX, mouseY, delta);
    }

    /** Draws the screen, then runs its after-render listeners (the frame's whole screen pass). */
    public void method_47413(class_332 context, int mouseX, int mouseY, float delta) {
        method_25394(context, mouseX, mouseY, delta);
        ScreenEvents.afterRender(this).invoker().afterRender(this, context, mouseX, mouseY, delta);
    }

    /** A key press as the keyboard delivers it: the allow listeners, the screen, then the after listeners. */
    public boolean keyPress(int keyCode, int scanCode, int modifiers) {
        if (!ScreenKeyboardEvents.allowKeyPress(this).invoker().allowKeyPress(this, keyCode, scanCode, modifiers)) return true;
        boolean handled = method_25404(keyCode, scanCode, modifiers);
        ScreenKeyboardEvents.afterKeyPress(this).invoker().afterKeyPress(this, keyCode, scanCode, modifiers);
        return handled;
    }

    /** The screen's buttons: adding or removing one adds it to or removes it from the screen. */
    public List<class_339> buttons() {
        return new AbstractList<>() {
            private List<class_339> current() {
                List<class_339> out = new ArrayList<>();
                for (class_364 c : children) if (c instanceof class_339 w) out.add(w);
                return out;
            }

            @Override public class_339 get(int i) { return current().get(i); }

            @Override public int size() { return current().size(); }

            @Override public void add(int i, class_339 w) { method_37063(w); }

            @Override public class_339 remove(int i) {
                class_339 w = current().get(i);
                children.remove(w);
                drawables.remove(w);
                return w;
            }
        };
    }

    /** Draws the dimmed backdrop behind the screen. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    public void method_25393() {}

    public boolean method_25421() { return true; }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public void method_25432() {}

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 c : new ArrayList<>(children)) if (c.method_25402(mouseX, mouseY, button)) {
            method_25395(c);
            return true;
        }
        return false;
    }

    /** Focuses an element: a text field takes the focus from the others. */
    public void method_25395(class_364 focused) {
        if (!(focused instanceof class_342 field)) return;
        for (class_364 c : children) if (c instanceof class_342 f) f.method_25365(f == field);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        for (class_364 c : new ArrayList<>(children)) c.method_25406(mouseX, mouseY, button);
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {   // escape
            method_25419();
            return true;
        }
        for (class_364 c : new ArrayList<>(children)) if (c.method_25404(keyCode, scanCode, modifiers)) return true;
        return false;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        for (class_364 c : new ArrayList<>(children)) if (c.method_25400(chr, modifiers)) return true;
        return false;
    }
}
