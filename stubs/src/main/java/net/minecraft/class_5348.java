// Stand-in for Minecraft's class_5348 (string-visitable text).
package net.minecraft;

import java.util.Optional;

public interface class_5348 {
    String getString();

    @FunctionalInterface
    interface class_5246<T> {
        Optional<T> accept(class_2583 style, String text);
    }
}
