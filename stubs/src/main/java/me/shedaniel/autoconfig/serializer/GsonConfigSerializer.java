// Stand-in for Cloth Config's AutoConfig GsonConfigSerializer: keeps the config as <config folder>/<name>.json through Gson.
package me.shedaniel.autoconfig.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import net.fabricmc.loader.api.FabricLoader;

public class GsonConfigSerializer<T extends ConfigData> implements ConfigSerializer<T> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Config definition;
    private final Class<T> configClass;

    public GsonConfigSerializer(Config definition, Class<T> configClass) {
        this.definition = definition;
        this.configClass = configClass;
    }

    private Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(definition.name() + ".json");
    }

    @Override
    public void serialize(T config) throws IOException {
        Path p = path();
        Files.createDirectories(p.getParent());
        try (Writer w = Files.newBufferedWriter(p)) {
            GSON.toJson(config, w);
        }
    }

    @Override
    public T deserialize() throws IOException {
        Path p = path();
        if (!Files.exists(p)) return createDefault();
        try (Reader r = Files.newBufferedReader(p)) {
            T read = GSON.fromJson(r, configClass);
            return read == null ? createDefault() : read;
        } catch (com.google.gson.JsonParseException e) {
            // In this stub, unreadable JSON comes out as an IOException; Cloth Config's serializer
            // throws its own ConfigSerializer.SerializationException instead.
            throw new IOException(e);
        }
    }

    @Override
    public T createDefault() {
        try {
            Constructor<T> c = configClass.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
