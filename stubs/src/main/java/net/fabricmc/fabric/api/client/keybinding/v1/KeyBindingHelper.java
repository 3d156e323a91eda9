// Stand-in for Fabric API's KeyBindingHelper: the mod's key bindings, which the host can press by name.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class KeyBindingHelper {
    private static final List<class_304> BINDINGS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 binding) {
        BINDINGS.add(binding);
        return binding;
    }

    public static class_3675.class_306 getBoundKeyOf(class_304 binding) {
        return binding.boundKey();
    }

    /** Every registered binding, in order. */
    public static List<class_304> bindings() {
        return List.copyOf(BINDINGS);
    }
}
