// Stand-in for Minecraft's class_5250 (mutable text).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String literal;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal) {
        this.literal = literal == null ? "" : literal;
    }

    @Override public String literal() { return literal; }

    @Override public class_2583 method_10866() { return style; }

    @Override public List<class_2561> method_10855() { return siblings; }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    /** Fills this text's unset style parts from {@code style}. */
    public class_5250 method_10862(class_2583 style) {
        this.style = this.style.method_27702(style);
        return this;
    }

    public class_5250 method_27696(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        this.style = styleUpdater.apply(style);
        return this;
    }

    /** Applies a formatting: a colour sets the colour, bold and italic set those flags. */
    public class_5250 method_27692(class_124 formatting) {
        class_2583 s = style;
        // Underline and strikethrough match no branch here, so they leave the style unchanged in
        // this stub, unlike Minecraft, which sets those flags.
        if (formatting.method_543()) s = new class_2583(formatting.field_1053, s.bold(), s.italic(), s.font());
        else if (formatting == class_124.field_1067) s = new class_2583(s.color(), true, s.italic(), s.font());
        else if (formatting == class_124.field_1056) s = s.method_10978(true);
        else if (formatting == class_124.field_1070) s = class_2583.field_24360;
        this.style = s;
        return this;
    }

    @Override public String toString() { return getString(); }
}
