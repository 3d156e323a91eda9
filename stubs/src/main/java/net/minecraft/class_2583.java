// Stand-in for Minecraft's class_2583 (text style): colour, bold, italic, font and click/hover events; unset parts come from the parent.
package net.minecraft;

public record class_2583(Integer color, Boolean bold, Boolean italic, class_2960 font, class_2558 clickEvent, class_2568 hoverEvent) {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null);

    public class_2583(Integer color, Boolean bold, Boolean italic, class_2960 font) {
        this(color, bold, italic, font, null, null);
    }

    public class_2583 method_27704(class_2960 font) {
        return new class_2583(color, bold, italic, font, clickEvent, hoverEvent);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, bold, italic, font, clickEvent, hoverEvent);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, bold, italic, font, clickEvent, hoverEvent);
    }

    /** This style with every unset part taken from {@code parent}. */
    public class_2583 method_27702(class_2583 parent) {
        if (this == field_24360) return parent;
        return new class_2583(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, font != null ? font : parent.font,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    public class_2583 method_10978(Boolean italic) {
        return new class_2583(color, bold, italic, font, clickEvent, hoverEvent);
    }
}
