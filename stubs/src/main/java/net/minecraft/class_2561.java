// Stand-in for Minecraft's class_2561 (chat text).
package net.minecraft;

public interface class_2561 extends class_5348 {
    static class_5250 method_43470(String literal) {
        return new class_5250(literal);
    }
}
