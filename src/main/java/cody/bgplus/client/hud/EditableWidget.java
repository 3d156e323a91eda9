package cody.bgplus.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * One thing that can be placed on the screen and edited in the HUD editor.
 * Widgets are registered with {@link HudEditorRegistry}, which dedupes them by
 * {@link #id()}.
 */
@Environment(EnvType.CLIENT)
public interface EditableWidget {

    /** Stable key identifying the widget. */
    String id();

    /** Human label shown in the editor. */
    default String displayName() { return id(); }

    /** Whether the widget is currently drawn. */
    default boolean enabled() { return true; }

    /** Current bounds in scaled pixels: {@code {x, y, width, height}}. */
    int[] bounds(class_310 client);

    /**
     * Render the widget. {@code preview} is true inside the editor and false
     * during normal gameplay.
     */
    void render(class_332 ctx, class_310 client, boolean preview);

    /** Apply a new anchor position expressed as fractions (0..1) of the scaled screen. */
    void setPositionFraction(float fx, float fy);

    /** Uniform size multiplier, 1.0 = default. */
    default float scale() { return 1.0f; }

    /** Set the size multiplier. Default: no-op (not resizable). */
    default void setScale(float s) {}

    /** Persist the widget's settings. Default: no-op. */
    default void save() {}
}
