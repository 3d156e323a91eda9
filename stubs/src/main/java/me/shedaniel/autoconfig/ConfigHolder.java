// Stand-in for Cloth Config's AutoConfig ConfigHolder: the one loaded instance of a config and its save.
package me.shedaniel.autoconfig;

import me.shedaniel.autoconfig.serializer.ConfigSerializer;

public final class ConfigHolder<T extends ConfigData> {
    private final ConfigSerializer<T> serializer;
    private T config;

    ConfigHolder(Class<T> configClass, ConfigSerializer<T> serializer) {
        this.serializer = serializer;
        load();
    }

    public T getConfig() {
        return config;
    }

    /** Reads the file, falling back to the defaults when it is missing or unreadable. */
    public boolean load() {
        try {
            config = serializer.deserialize();
            config.validatePostLoad();
            return true;
        } catch (java.io.IOException e) {
            config = serializer.createDefault();
            return false;
        }
    }

    public void save() {
        try {
            serializer.serialize(config);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("could not save config", e);
        }
    }
}
