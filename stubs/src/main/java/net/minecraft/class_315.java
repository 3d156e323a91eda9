// Stand-in for Minecraft's class_315 (game options).
package net.minecraft;

public class class_315 {
    /** The HUD is hidden (F1). */
    public boolean field_1842;
    /** The use-item key (right mouse button). */
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, "key.categories.gameplay");
    /** The chat key (T): with no screen open, it opens the chat screen. */
    public final class_304 field_1890 = new class_304("key.chat", 84, "key.categories.multiplayer");

    /** The GUI scale (0 = auto). */
    public final class_7172<Integer> field_1868 = new class_7172<>(0);

    private final class_7172<Boolean> forceUnicodeFont = new class_7172<>(false);

    /** Whether the Unicode font is forced. */
    public class_7172<Boolean> method_42437() { return forceUnicodeFont; }
}
