/*
 * Registers stub widgets in the static HudEditorRegistry to check it keeps one widget per id, the
 * first registered, ignores null widgets and null ids, and hands out a copy from widgets(). Sizes
 * are compared with the size before registering, since the shared registry may already hold
 * widgets.
 */
package cody.bgplus.client.hud;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;

class HudEditorRegistryTest {

    /**
     * A stub with fixed 1x1 bounds and empty rendering; only its id matters to the registry
     * checks.
     */
    private static EditableWidget widget(String id) {
        return new EditableWidget() {
            @Override public String id() { return id; }
            @Override public int[] bounds(class_310 client) { return new int[] {0, 0, 1, 1}; }
            @Override public void render(class_332 ctx, class_310 client, boolean preview) {}
            @Override public void setPositionFraction(float fx, float fy) {}
        };
    }

    private static List<EditableWidget> withId(String id) {
        return HudEditorRegistry.widgets().stream().filter(w -> id.equals(w.id())).toList();
    }

    @Test
    void registeringDedupesByIdAndIgnoresNulls() {
        EditableWidget first = widget("test-registry-widget");
        int before = HudEditorRegistry.widgets().size();

        HudEditorRegistry.register(first);
        HudEditorRegistry.register(widget("test-registry-widget"));
        HudEditorRegistry.register(null);
        // A widget whose id is null must be skipped just like a null widget.
        HudEditorRegistry.register(widget(null));

        assertEquals(List.of(first), withId("test-registry-widget"), "first registration wins");
        assertEquals(before + 1, HudEditorRegistry.widgets().size());
        HudEditorRegistry.widgets().clear();
        assertEquals(before + 1, HudEditorRegistry.widgets().size(), "widgets() hands out a copy");
    }
}
