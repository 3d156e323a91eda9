package cody.bgplus.client.map;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Custom marker pictures: a PNG in {@code bgplus/marker-icons/} named after a map category
 * ({@code Booty Chests.png}) replaces that category's dot on the map and minimap while
 * {@code mapMarkerIcons} is on.
 */
@Environment(EnvType.CLIENT)
public final class MarkerIcons {
    private MarkerIcons() {}

    private static final Map<String, class_2960> icons = new HashMap<>();
    private static boolean loaded;

    static Path dir() { return FabricLoader.getInstance().getGameDir().resolve("bgplus/marker-icons"); }

    /** Re-reads the folder into the texture manager, dropping the previous icons; returns how many were loaded. */
    public static synchronized int reload() {
        loaded = true;
        class_1060 textures = class_310.method_1551().method_1531();
        icons.values().forEach(textures::method_4615);
        icons.clear();
        if (!Files.isDirectory(dir())) return 0;
        try (Stream<Path> s = Files.list(dir())) {
            s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png")).forEach(p -> {
                String name = p.getFileName().toString();
                String category = name.substring(0, name.length() - 4);
                String path = "marker-icons/" + category.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
                class_2960 id = class_2960.method_60655("bgplus", path);
                try (InputStream in = Files.newInputStream(p)) {
                    textures.method_4616(id, new class_1043(class_1011.method_4309(in)));
                } catch (Exception e) { return; }
                icons.put(category.toLowerCase(Locale.ROOT), id);
            });
        } catch (Exception ignored) {}
        return icons.size();
    }

    /** The icon for a category (case-insensitive), or null to draw the plain dot. */
    public static synchronized class_2960 icon(String category) {
        if (!loaded) reload();
        return category == null ? null : icons.get(category.toLowerCase(Locale.ROOT));
    }
}
