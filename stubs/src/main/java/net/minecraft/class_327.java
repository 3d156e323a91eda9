// Stand-in for Minecraft's class_327 (the font): fixed 6-pixel glyphs, 9-pixel lines; colour codes take no width.
package net.minecraft;

public class class_327 {
    /** Line height. */
    public final int field_2000 = 9;

    public int method_1727(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) { i++; continue; }
            w += 6;
        }
        return w;
    }

    public int method_27525(class_5348 text) {
        return text == null ? 0 : method_1727(text.getString());
    }

    /** Wraps text to lines no wider than {@code width}, breaking at spaces (a longer word gets a line of its own). */
    public java.util.List<class_5481> method_1728(class_5348 text, int width) {
        java.util.List<class_5481> out = new java.util.ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && method_1727(next) > width) { out.add(new class_5481(line.toString())); line = new StringBuilder(word); }
            else line = new StringBuilder(next);
        }
        out.add(new class_5481(line.toString()));
        return out;
    }
}
