/*
 * Keeps one static list of editable widgets, at most one per id, plus a flag recording whether the
 * HUD editor is open; readers get a copy of the list.
 */
package cody.bgplus.client.hud;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Tracks which {@link EditableWidget}s exist and whether the HUD editor is
 * currently open.
 */
@Environment(EnvType.CLIENT)
public final class HudEditorRegistry {

    private HudEditorRegistry() {}

    private static final List<EditableWidget> WIDGETS = new ArrayList<>();
    private static volatile boolean editorOpen = false;

    public static synchronized void register(EditableWidget w) {
        if (w == null || w.id() == null) return;
        for (EditableWidget existing : WIDGETS) {
            // The first widget registered under an id wins; later widgets with that id are
            // ignored.
            if (w.id().equals(existing.id())) return; // dedupe by id
        }
        WIDGETS.add(w);
    }

    public static synchronized List<EditableWidget> widgets() {
        // A copy lets callers iterate without holding the lock.
        return new ArrayList<>(WIDGETS);
    }

    public static boolean isEditorOpen() {
        return editorOpen;
    }

    public static void setEditorOpen(boolean open) {
        editorOpen = open;
    }
}
