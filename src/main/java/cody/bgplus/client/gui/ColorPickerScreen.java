package cody.bgplus.client.gui;

import java.util.Locale;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * A small colour picker: a saturation/brightness square, a hue strip, a hex field and a preview.
 * "Done" hands the colour (0xRRGGBB) to {@code onPick}, "Default" runs {@code onClear}; both, and
 * "Cancel" or Esc, go back to the parent screen.
 */
@Environment(EnvType.CLIENT)
public class ColorPickerScreen extends class_437 {
    private static final int SQ = 128, STRIP_W = 14, CELL = 4;
    private final class_437 parent;
    private final IntConsumer onPick;
    private final Runnable onClear;
    /** Hue 0-360, saturation and value 0-1. */
    private float hue, sat, val;
    private class_342 hexBox;
    private int sqX, sqY, stripX;
    /** 0 none, 1 dragging in the square, 2 dragging on the hue strip. */
    private int dragging = 0;
    /** True while the picker writes the hex field, so the field's listener does not feed it back. */
    private boolean syncing = false;

    public ColorPickerScreen(class_437 parent, String title, int currentRgb, IntConsumer onPick, Runnable onClear) {
        super(class_2561.method_43470(title));
        this.parent = parent;
        this.onPick = onPick;
        this.onClear = onClear;
        setRgb(currentRgb & 0xFFFFFF);
    }

    /** The colour now picked, 0xRRGGBB. */
    public int rgb() {
        return java.awt.Color.HSBtoRGB(hue / 360f, sat, val) & 0xFFFFFF;
    }

    private void setRgb(int rgb) {
        float[] hsb = java.awt.Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
        hue = hsb[0] * 360f; sat = hsb[1]; val = hsb[2];
    }

    @Override
    protected void method_25426() {
        int panelW = SQ + 8 + STRIP_W + 12 + 110;
        sqX = (this.field_22789 - panelW) / 2;
        sqY = Math.max(30, (this.field_22790 - SQ) / 2);
        stripX = sqX + SQ + 8;
        int rx = stripX + STRIP_W + 12;
        hexBox = new class_342(this.field_22793, rx, sqY + 40, 70, 16, class_2561.method_43470("Hex"));
        hexBox.method_1880(7);
        hexBox.method_1852(hex(rgb()));
        // Typing a full hex colour moves the picker to it; anything else is left until it parses.
        hexBox.method_1863(s -> { Integer v = syncing ? null : parseHex(s); if (v != null) setRgb(v); });
        method_37063(hexBox);
        method_37063(new FlatButton(rx, sqY + 66, 100, 18, class_2561.method_43470("Done"), b -> {
            onPick.accept(rgb());
            back();
        }));
        method_37063(new FlatButton(rx, sqY + 88, 100, 18, class_2561.method_43470("Default"), b -> {
            if (onClear != null) onClear.run();
            back();
        }));
        method_37063(new FlatButton(rx, sqY + 110, 100, 18, class_2561.method_43470("Cancel"), b -> back()));
    }

    /** "#RRGGBB", "RRGGBB" (any case) to 0xRRGGBB; null when it is not six hex digits. */
    static Integer parseHex(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (t.startsWith("#")) t = t.substring(1);
        if (!t.matches("[0-9a-fA-F]{6}")) return null;
        return Integer.parseInt(t, 16);
    }

    private static String hex(int rgb) {
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }

    private void back() {
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }

    @Override
    public void method_25419() { back(); }

    /** The backdrop is drawn first by render below, so the base render draws none over the content. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {}

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        super.method_25420(g, mx, my, delta);
        g.method_25300(this.field_22793, this.field_22785.getString(), this.field_22789 / 2, sqY - 20, 0xFFFFFFFF);
        // Saturation left to right, brightness top to bottom, in small cells.
        for (int y = 0; y < SQ; y += CELL)
            for (int x = 0; x < SQ; x += CELL) {
                int c = java.awt.Color.HSBtoRGB(hue / 360f, (x + CELL / 2f) / SQ, 1f - (y + CELL / 2f) / SQ);
                g.method_25294(sqX + x, sqY + y, sqX + x + CELL, sqY + y + CELL, 0xFF000000 | c);
            }
        for (int y = 0; y < SQ; y += 2) {
            int c = java.awt.Color.HSBtoRGB((y + 1f) / SQ, 1f, 1f);
            g.method_25294(stripX, sqY + y, stripX + STRIP_W, sqY + y + 2, 0xFF000000 | c);
        }
        // Markers: a small box in the square, a bar on the strip.
        int markerX = sqX + Math.round(sat * (SQ - 1)), markerY = sqY + Math.round((1f - val) * (SQ - 1));
        g.method_49601(markerX - 2, markerY - 2, 5, 5, 0xFFFFFFFF);
        int hy = sqY + Math.round(hue / 360f * (SQ - 1));
        g.method_25294(stripX - 2, hy - 1, stripX + STRIP_W + 2, hy + 1, 0xFFFFFFFF);
        int rx = stripX + STRIP_W + 12;
        g.method_25294(rx, sqY, rx + 70, sqY + 30, 0xFF000000 | rgb());
        g.method_51433(this.field_22793, hex(rgb()), rx + 74, sqY + 11, 0xFFE0E0E0, false);
        super.method_25394(g, mx, my, delta);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (button == 0 && pick(mx, my, true)) return true;
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (button == 0 && dragging != 0 && pick(mx, my, false)) return true;
        return super.method_25403(mx, my, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        dragging = 0;
        return super.method_25406(mx, my, button);
    }

    /** Moves the picked colour to the mouse when it is on the square or the strip (or dragging). */
    private boolean pick(double mx, double my, boolean start) {
        boolean inY = my >= sqY && my < sqY + SQ;
        if ((start && inY && mx >= sqX && mx < sqX + SQ) || (!start && dragging == 1)) {
            dragging = 1;
            sat = clamp01((float) (mx - sqX) / (SQ - 1));
            val = 1f - clamp01((float) (my - sqY) / (SQ - 1));
        } else if ((start && inY && mx >= stripX && mx < stripX + STRIP_W) || (!start && dragging == 2)) {
            dragging = 2;
            hue = clamp01((float) (my - sqY) / (SQ - 1)) * 360f;
        } else {
            return false;
        }
        if (hexBox != null) { syncing = true; hexBox.method_1852(hex(rgb())); syncing = false; }
        return true;
    }

    private static float clamp01(float f) { return f < 0 ? 0 : f > 1 ? 1 : f; }

    @Override
    public boolean method_25421() { return false; }
}
