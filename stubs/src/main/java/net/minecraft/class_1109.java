// Stand-in for Minecraft's class_1109 (a positioned sound instance).
package net.minecraft;

/**
 * Unlike the game's sound instance, it holds no category or position.
 */
public record class_1109(class_3414 event, float pitch, float volume) implements class_1113 {
    public static class_1109 method_4757(class_3414 event, float pitch, float volume) {
        return new class_1109(event, pitch, volume);
    }

    @Override public class_2960 method_4775() {
        return event.id();
    }

    public static class_1109 method_47978(class_6880<class_3414> event, float pitch) {
        return new class_1109(event.comp_349(), pitch, 0.25f);
    }
}
