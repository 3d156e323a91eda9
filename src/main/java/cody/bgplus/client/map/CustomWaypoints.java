package cody.bgplus.client.map;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * The player's own waypoints, kept in {@code bgplus/custom-waypoints.json}, and the waypoints other
 * community members share (fetched on join, held in memory only). Dimensions are ids such as
 * {@code minecraft:resource}.
 */
@Environment(EnvType.CLIENT)
public final class CustomWaypoints {
    private CustomWaypoints() {}

    /** One of the player's own waypoints. */
    @Environment(EnvType.CLIENT)
    public static final class Waypoint {
        public String name = "";
        public String dim = "";
        public int x, y, z;
        public long createdMs;
    }

    /** A waypoint someone shared through the community server. */
    @Environment(EnvType.CLIENT)
    public static final class SharedWP {
        public String name, dim, by;
        public int x, y, z;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static List<Waypoint> own;
    private static List<SharedWP> shared = new ArrayList<>();

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/custom-waypoints.json");
    }

    private static List<Waypoint> own() {
        if (own == null) {
            own = new ArrayList<>();
            try {
                if (Files.exists(file())) {
                    List<Waypoint> l = GSON.fromJson(Files.readString(file()), new TypeToken<List<Waypoint>>() {}.getType());
                    if (l != null) for (Waypoint w : l) if (w != null && w.dim != null) own.add(w);
                }
            } catch (Exception e) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] custom-waypoints.json unreadable: {}", e.toString());
            }
        }
        return own;
    }

    private static void save() {
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(own()));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Couldn't save custom waypoints: {}", e.toString());
        }
    }

    public static synchronized List<Waypoint> all() { return new ArrayList<>(own()); }

    public static synchronized List<SharedWP> shared() { return new ArrayList<>(shared); }

    /** Adds a waypoint (a blank name becomes "Waypoint N") and saves. */
    public static synchronized Waypoint add(String name, String dim, int x, int y, int z) {
        Waypoint w = new Waypoint();
        w.name = name == null || name.isBlank() ? "Waypoint " + (own().size() + 1) : name.trim();
        w.dim = dim; w.x = x; w.y = y; w.z = z;
        w.createdMs = System.currentTimeMillis();
        own().add(w);
        save();
        MapWaypoints.refresh();
        return w;
    }

    public static synchronized boolean remove(Waypoint w) {
        boolean removed = own().remove(w);
        if (removed) { save(); MapWaypoints.refresh(); }
        return removed;
    }

    /** Replaces the shared set with what the server sent. */
    public static synchronized void setShared(List<SharedWP> list) {
        shared = list == null ? new ArrayList<>() : new ArrayList<>(list);
        MapWaypoints.refresh();
    }

    /**
     * Removes the own and shared waypoints in a dimension, named by its full id or its path
     * ("resource" matches {@code minecraft:resource}); returns how many went.
     */
    public static synchronized int removeByDim(String dim) {
        int before = own().size() + shared.size();
        own().removeIf(w -> inDim(w.dim, dim));
        shared.removeIf(w -> inDim(w.dim, dim));
        int removed = before - own().size() - shared.size();
        if (removed > 0) { save(); MapWaypoints.refresh(); }
        return removed;
    }

    static boolean inDim(String wpDim, String dim) {
        if (wpDim == null || dim == null) return false;
        return wpDim.equals(dim) || wpDim.endsWith(":" + dim) || dim.endsWith(":" + wpDim);
    }
}
