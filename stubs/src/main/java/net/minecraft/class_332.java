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
    /** Where each string of {@link #drawnText} was drawn on the screen ("x,y", after the pose transforms). */
    public final List<String> drawnAt = new ArrayList<>();

    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int method_51421() { return width; }

    public int method_51443() { return height; }

    /** Records a string drawn at (x, y) in the pose's space, with where that lands on the screen. */
    private void record(String text, int x, int y) {
        org.joml.Vector3f p = matrices.method_23760().method_23761().transformPosition(new org.joml.Vector3f(x, y, 0));
        drawnText.add(text);
        drawnAt.add(Math.round(p.x) + "," + Math.round(p.y));
    }

    public class_4587 method_51448() { return matrices; }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {}

    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        record(text, x, y);
        return x + font.method_1727(text);
    }

    /** Draws text with a shadow; recorded like other text. */
    public int method_25303(class_327 font, String text, int x, int y, int color) {
        return method_51433(font, text, x, y, color, true);
    }

    /** Fills a rectangle with a vertical gradient. */
    public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {}

    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        record(text.getString(), x, y);
        return x + font.method_27525(text);
    }

    /** Clips drawing to a rectangle (drawing is not rasterised here, so it only pairs with method_44380). */
    public void method_44379(int x1, int y1, int x2, int y2) {}

    public void method_44380() {}

    /** Draws an item icon. */
    public void method_51427(class_1799 stack, int x, int y) {}

    /** Draws a tooltip; its text is recorded like other text. */
    public void method_51438(class_327 font, class_2561 text, int x, int y) {
        record(text.getString(), x + 12, y - 12);
    }

    /** Draws an item stack's tooltip; each line is recorded like other text. */
    public void method_51446(class_327 font, class_1799 stack, int x, int y) {
        int i = 0;
        for (class_2561 line : stack.method_7950(class_1792.class_9635.field_51353, class_310.method_1551().field_1724, class_1836.field_41070))
            record(line.getString(), x + 12, y - 12 + 10 * i++);
    }

    /** Draws a rectangle's outline. */
    public void method_49601(int x, int y, int width, int height, int color) {}

    /** Draws a wrapped text line; recorded like other text. */
    public int method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        record(text.text(), x, y);
        return x + font.method_1727(text.text());
    }

    /** Draws text centred on x, with a shadow; recorded like other text. */
    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        record(text.getString(), centerX - font.method_27525(text) / 2, y);
    }

    /** Draws an item without its entity (a ghost icon); nothing is rasterised here. */
    public void method_51445(class_1799 stack, int x, int y) {}

    /** Draws text centred on x, with a shadow; recorded like other text. */
    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        record(text, centerX - font.method_1727(text) / 2, y);
    }

    /** Textures drawn, in order (a texture is not rasterised here). */
    public final List<class_2960> drawnTextures = new ArrayList<>();

    /** Draws a region of a texture through a render layer. */
    public void method_25302(java.util.function.Function<class_2960, class_1921> layer, class_2960 texture, int x, int y,
                             float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        drawnTextures.add(layer.apply(texture).texture());
    }
}
