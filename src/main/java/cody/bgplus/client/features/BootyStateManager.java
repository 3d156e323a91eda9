package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.LootStatsTracker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

/**
 * The store of Booty chest waypoints: every Booty chest found in the Myrk, whether it has been
 * looted, grouped into clusters (one cluster ≈ one structure) of chests within
 * {@link ModConfig#clusterRadius} blocks of each other horizontally. A cluster's
 * {@link Cluster#structureName} is filled in from the loot recorder once its loot names the
 * structure. Kept in {@code bgplus/booty-state.json}; chests from before the current Myrk cycle are
 * pruned when the cycle start is known.
 */
@Environment(EnvType.CLIENT)
public final class BootyStateManager {

    /** One Booty chest. */
    @Environment(EnvType.CLIENT)
    public static final class Chest {
        public String dim;
        public int x, y, z;
        public long foundMs;
        public boolean looted;
        public long lootedMs;
    }

    /** Chests close enough together to be one structure. */
    @Environment(EnvType.CLIENT)
    public static final class Cluster {
        public int id;
        /** The structure's name once known, else null. */
        @Nullable public String structureName;
        public List<Chest> chests = new ArrayList<>();
    }

    private static final class Store {
        int nextId = 1;
        List<Cluster> clusters = new ArrayList<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static BootyStateManager instance;

    private Store store = new Store();

    private BootyStateManager() {}

    /** The one store, loaded from disk on first use. */
    public static synchronized BootyStateManager get() {
        if (instance == null) {
            instance = new BootyStateManager();
            instance.load();
        }
        return instance;
    }

    static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/booty-state.json");
    }

    synchronized void load() {
        store = new Store();
        Path p = file();
        if (!Files.exists(p)) return;
        try {
            Store read = GSON.fromJson(Files.readString(p), Store.class);
            if (read != null && read.clusters != null) {
                for (Cluster c : read.clusters) {
                    if (c == null || c.chests == null) continue;
                    c.chests.removeIf(ch -> ch == null);
                    if (!c.chests.isEmpty()) store.clusters.add(c);
                }
                store.nextId = read.nextId;
                for (Cluster c : store.clusters) store.nextId = Math.max(store.nextId, c.id + 1);
            }
        } catch (IOException | RuntimeException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not read {}: {}", p, e.toString());
        }
    }

    private void save() {
        Path p = file();
        try {
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(store));
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not write {}: {}", p, e.toString());
        }
    }

    private static boolean near(Chest c, int x, int z, int radius) {
        long dx = c.x - x, dz = c.z - z;
        return dx * dx + dz * dz <= (long) radius * radius;
    }

    private static int radius() {
        return Math.max(1, ModConfig.get().clusterRadius);
    }

    /** The cluster holding a chest within the cluster radius of (x, z), or null. */
    @Nullable
    public synchronized Cluster getClusterAt(int x, int z) {
        int r = radius();
        for (Cluster c : store.clusters)
            for (Chest ch : c.chests) if (near(ch, x, z, r)) return c;
        return null;
    }

    @Nullable
    private Chest find(String dim, int x, int y, int z) {
        for (Cluster c : store.clusters)
            for (Chest ch : c.chests)
                if (ch.x == x && ch.y == y && ch.z == z && ch.dim.equals(dim)) return ch;
        return null;
    }

    /**
     * Adds a chest to the cluster it falls in; a chest that reaches several clusters joins them into
     * the oldest one, which keeps the first known name. Returns false if the chest was known.
     */
    private boolean insert(Chest chest) {
        if (find(chest.dim, chest.x, chest.y, chest.z) != null) return false;
        int r = radius();
        List<Cluster> hits = new ArrayList<>();
        for (Cluster c : store.clusters)
            for (Chest ch : c.chests) if (near(ch, chest.x, chest.z, r)) { hits.add(c); break; }
        Cluster into;
        if (hits.isEmpty()) {
            into = new Cluster();
            into.id = store.nextId++;
            store.clusters.add(into);
        } else {
            into = hits.get(0);
            for (Cluster other : hits) if (other.id < into.id) into = other;
            for (Cluster other : hits) {
                if (other == into) continue;
                into.chests.addAll(other.chests);
                if (into.structureName == null) into.structureName = other.structureName;
                store.clusters.remove(other);
            }
        }
        into.chests.add(chest);
        return true;
    }

    /** Records a Booty chest as found. Returns true if it was new. */
    public synchronized boolean markFound(String dim, int x, int y, int z) {
        Chest c = new Chest();
        c.dim = dim; c.x = x; c.y = y; c.z = z;
        c.foundMs = System.currentTimeMillis();
        boolean added = insert(c);
        if (added) save();
        return added;
    }

    /** Records a Booty chest as looted (found too, if it was not yet). Returns true if this changed it. */
    public synchronized boolean markLooted(String dim, int x, int y, int z) {
        Chest c = find(dim, x, y, z);
        if (c == null) {
            markFound(dim, x, y, z);
            c = find(dim, x, y, z);
        } else if (c.looted) {
            return false;
        }
        c.looted = true;
        c.lootedMs = System.currentTimeMillis();
        save();
        return true;
    }

    /** Names the cluster at (x, z) after the structure its loot identified. */
    public synchronized void autoLabelCluster(int x, int z, String name) {
        if (name == null || name.isBlank()) return;
        Cluster c = getClusterAt(x, z);
        if (c == null || name.equals(c.structureName)) return;
        c.structureName = name;
        save();
    }

    /** Removes chests found before the current Myrk cycle began. Returns how many were removed. */
    public synchronized int pruneOldCycle() {
        long start = LootStatsTracker.currentMyrkCycleStartMs();
        int removed = 0;
        for (Cluster c : store.clusters) {
            int before = c.chests.size();
            c.chests.removeIf(ch -> ch.foundMs < start);
            removed += before - c.chests.size();
        }
        store.clusters.removeIf(c -> c.chests.isEmpty());
        if (removed > 0) save();
        return removed;
    }

    /** Forgets every chest and cluster. */
    public synchronized void clearChests() {
        store.clusters.clear();
        save();
    }

    public synchronized int chestCount() {
        int n = 0;
        for (Cluster c : store.clusters) n += c.chests.size();
        return n;
    }

    public synchronized int lootedCount() {
        int n = 0;
        for (Cluster c : store.clusters) for (Chest ch : c.chests) if (ch.looted) n++;
        return n;
    }

    public synchronized int clusterCount() {
        return store.clusters.size();
    }

    /** Every chest, for export. */
    public synchronized List<Chest> chests() {
        List<Chest> out = new ArrayList<>();
        for (Cluster c : store.clusters) out.addAll(c.chests);
        return out;
    }

    /**
     * Adds chests from another instance's export; a chest already known keeps its state, except that
     * a looted mark is taken over. Returns how many chests were new.
     */
    public synchronized int importChests(List<Chest> chests) {
        int added = 0;
        for (Chest c : chests) {
            if (c == null || c.dim == null) continue;
            Chest known = find(c.dim, c.x, c.y, c.z);
            if (known == null) {
                if (insert(c)) added++;
            } else if (c.looted && !known.looted) {
                known.looted = true;
                known.lootedMs = c.lootedMs;
            }
        }
        save();
        return added;
    }
}
