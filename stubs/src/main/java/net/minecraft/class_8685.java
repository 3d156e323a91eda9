// Stand-in for Minecraft's class_8685 (a player's skin textures): the skin texture and the arm model.
package net.minecraft;

public record class_8685(class_2960 comp_1626, String comp_1911, class_7920 comp_1629) {
    public enum class_7920 { field_41122, field_41123 }

    /** Skin textures with no texture URL. */
    public class_8685(class_2960 comp_1626, class_7920 comp_1629) { this(comp_1626, null, comp_1629); }

    /** The default wide skin. */
    public static class_8685 wide() {
        return new class_8685(class_2960.method_60654("minecraft:textures/entity/player/wide/steve.png"), class_7920.field_41123);
    }
}
