// Stand-in for Minecraft's class_2561 (chat text): a literal with a style and appended parts.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public interface class_2561 extends class_5348 {
    static class_5250 method_43470(String literal) {
        return new class_5250(literal);
    }

    static class_5250 method_43473() {
        return new class_5250("");
    }

    /** This text's own literal, without its siblings. */
    String literal();

    class_2583 method_10866();

    List<class_2561> method_10855();

    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(literal());
        for (class_2561 s : method_10855()) sb.append(s.getString());
        return sb.toString();
    }

    /** Visits this text's parts in order with their full style, until the visitor returns a value. */
    default <T> Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 parentStyle) {
        class_2583 style = method_10866().method_27702(parentStyle);
        if (!literal().isEmpty()) {
            Optional<T> r = visitor.accept(style, literal());
            if (r.isPresent()) return r;
        }
        for (class_2561 s : method_10855()) {
            Optional<T> r = s.method_27658(visitor, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /** A mutable copy of this text: same literal, style and parts. */
    default class_5250 method_27661() {
        class_5250 copy = new class_5250(literal()).method_27696(method_10866());
        for (class_2561 s : method_10855()) copy.method_10852(s);
        return copy;
    }
}
