// Stand-in for Cloth Config's AutoConfig: registers a config class once and hands out its holder.
package me.shedaniel.autoconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.serializer.ConfigSerializer;
import net.minecraft.class_437;

public final class AutoConfig {
    private static final Map<Class<?>, ConfigHolder<?>> HOLDERS = new ConcurrentHashMap<>();

    private AutoConfig() {}

    public static <T extends ConfigData> ConfigHolder<T> register(Class<T> configClass, ConfigSerializer.Factory<T> factory) {
        Config definition = configClass.getAnnotation(Config.class);
        if (definition == null) throw new IllegalArgumentException(configClass + " has no @Config");
        if (HOLDERS.containsKey(configClass)) throw new IllegalStateException(configClass + " is already registered");
        ConfigHolder<T> holder = new ConfigHolder<>(configClass, factory.create(definition, configClass));
        HOLDERS.put(configClass, holder);
        return holder;
    }

    /** The generated settings screen of a registered config class. */
    public static <T extends ConfigData> Supplier<class_437> getConfigScreen(Class<T> configClass, class_437 parent) {
        ConfigHolder<T> holder = getConfigHolder(configClass);
        // Cloth Config builds its screen from a GUI registry; this stub instead gives its own
        // ConfigScreen, which ignores the Tooltip and EnumHandler annotations.
        return () -> new ConfigScreen<>(holder, configClass, parent);
    }

    @SuppressWarnings("unchecked")
    public static <T extends ConfigData> ConfigHolder<T> getConfigHolder(Class<T> configClass) {
        ConfigHolder<T> holder = (ConfigHolder<T>) HOLDERS.get(configClass);
        if (holder == null) throw new RuntimeException("Config '" + configClass + "' has not been registered");
        return holder;
    }
}
