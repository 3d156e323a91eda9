// Stand-in for Minecraft's class_5250 (mutable text): a literal with appended parts.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String literal;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String literal) {
        this.literal = literal == null ? "" : literal;
    }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(literal);
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override public String toString() { return getString(); }
}
