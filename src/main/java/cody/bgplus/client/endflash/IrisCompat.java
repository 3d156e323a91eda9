package cody.bgplus.client.endflash;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * The few things asked of Iris (the shader mod), reached by reflection so the mod runs without
 * it: whether a shader pack is in use, and switching to a pack with a hot reload. Without Iris
 * both answer false.
 */
@Environment(EnvType.CLIENT)
public final class IrisCompat {
    private IrisCompat() {}

    static boolean present() { return FabricLoader.getInstance().isModLoaded("iris"); }

    /** True while Iris draws with a shader pack. */
    public static boolean shadersActive() {
        if (!present()) return false;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object inst = api.getMethod("getInstance").invoke(null);
            return (Boolean) api.getMethod("isShaderPackInUse").invoke(inst);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Selects {@code packName} in Iris's config, turns shaders on and reloads them; true when Iris
     * did so.
     */
    public static boolean reloadWithPack(String packName) {
        if (!present() || packName == null || packName.isBlank()) return false;
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            Object config = iris.getMethod("getIrisConfig").invoke(null);
            config.getClass().getMethod("setShaderPackName", String.class).invoke(config, packName);
            config.getClass().getMethod("setShadersEnabled", boolean.class).invoke(config, true);
            config.getClass().getMethod("save").invoke(config);
            iris.getMethod("reload").invoke(null);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
