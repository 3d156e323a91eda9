// Stand-in for Fabric API's ResourceManagerHelper: keeps the reload listeners of each resource type and runs them when resources (re)load.
package net.fabricmc.fabric.api.resource;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4013;

public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new EnumMap<>(class_3264.class);

    private final List<IdentifiableResourceReloadListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        listeners.add(listener);
    }

    /** Runs every registered listener against {@code manager}, as a resource reload does. */
    public void reload(class_3300 manager) {
        for (IdentifiableResourceReloadListener l : listeners) {
            if (l instanceof class_4013 sync) sync.method_14491(manager);
        }
    }
}
