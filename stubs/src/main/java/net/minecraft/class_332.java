// Stand-in for Minecraft's class_332 (draw context): records the text it is asked to draw, so the host can print it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final int width;
    private final int height;
    private final class_4587 matrices = new class_4587();
    /** Every string drawn, in order. */
    public final List<String> drawnText = new ArrayList<>();

    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int method_51421() { return width; }

    public int method_51443() { return height; }

    public class_4587 method_51448() { return matrices; }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {}

    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        drawnText.add(text);
        return x + font.method_1727(text);
    }

    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        drawnText.add(text.getString());
        return x + font.method_27525(text);
    }

    /** Clips drawing to a rectangle (drawing is not rasterised here, so it only pairs with method_44380). */
    public void method_44379(int x1, int y1, int x2, int y2) {}

    public void method_44380() {}

    /** Draws an item icon. */
    public void method_51427(class_1799 stack, int x, int y) {}

    /** Draws a tooltip; its text is recorded like other text. */
    public void method_51438(class_327 font, class_2561 text, int x, int y) {
        drawnText.add(text.getString());
    }

    /** Draws a rectangle's outline. */
    public void method_49601(int x, int y, int width, int height, int color) {}
}
