// Stand-in for Minecraft's class_342 (a text field): typed characters edit its text while it has focus.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_327 font;
    private String text = "";
    private int maxLength = 32;
    private boolean focused;
    private Consumer<String> changedListener;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String method_1882() { return text; }

    public void method_1852(String text) {
        if (!textPredicate.test(text)) return;
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (changedListener != null) changedListener.accept(this.text);
    }

    public void method_1880(int maxLength) { this.maxLength = maxLength; }

    private java.util.function.Predicate<String> textPredicate = t -> true;

    /** Only text this accepts can be set or typed. */
    public void method_1890(java.util.function.Predicate<String> predicate) { this.textPredicate = predicate; }

    /** The grey hint shown while the field is empty. */
    public void method_47404(class_2561 placeholder) {}

    public void method_1863(Consumer<String> listener) { this.changedListener = listener; }

    public void method_25365(boolean focused) { this.focused = focused; }

    public boolean method_25370() { return focused; }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        focused = true;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // A typed character is always appended at the end; the game's text field inserts it at the
        // cursor and replaces any selection.
        if (!focused || !field_22763 || chr < ' ') return false;
        method_1852(text + chr);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Only backspace is handled, and it drops the last character; the game's field deletes at
        // the cursor and also handles arrows, delete and shortcuts.
        if (!focused || keyCode != 259 || text.isEmpty()) return false;   // backspace
        method_1852(text.substring(0, text.length() - 1));
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_51433(font, text, method_46426() + 4, method_46427() + (field_22759 - 8) / 2, 0xFFE0E0E0, true);
    }
}
