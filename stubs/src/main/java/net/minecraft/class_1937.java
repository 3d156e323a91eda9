// Stand-in for Minecraft's class_1937 (a world): its dimension, registries, blocks and block entities.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_1937 implements class_1922 {
    private final class_5321<class_1937> dimension;
    /** True for the client's world. */
    public boolean field_9236;
    private final class_5455 registries = new class_5455();
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    /** The entities in the world. */
    public final List<class_1297> entities = new CopyOnWriteArrayList<>();

    public class_1937(class_5321<class_1937> dimension) {
        this.dimension = dimension;
    }

    public class_5321<class_1937> method_27983() { return dimension; }

    /** Time of day in ticks (0 = sunrise, 6000 = noon), and the weather, as the server last sent them. */
    public long timeOfDay;
    public boolean raining, thundering;

    public long method_8532() { return timeOfDay; }

    /** Rain strength 0..1 for drawing (here: full while it rains); isRaining is read from it, as in the game. */
    public float method_8430(float delta) { return raining ? 1f : 0f; }

    public float method_8478(float delta) { return thundering ? 1f : 0f; }

    public boolean method_8419() { return method_8430(1f) > 0.2f; }

    public boolean method_8546() { return method_8478(1f) > 0.9f; }

    /** The biome every position reports (null when none was set). */
    public class_6880<class_1959> biome;

    public class_6880<class_1959> method_23753(class_2338 pos) { return biome; }

    public class_5455 method_30349() { return registries; }

    @Override public class_2680 method_8320(class_2338 pos) {
        class_2680 s = blocks.get(pos);
        return s == null ? class_2246.field_10124.method_9564() : s;
    }

    @Override public class_2586 method_8321(class_2338 pos) { return blockEntities.get(pos); }

    /** Entities other than {@code except} whose box meets {@code box}. */
    public List<class_1297> method_8335(class_1297 except, class_238 box) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : entities) if (e != except && !e.removed && e.method_5829().method_994(box)) out.add(e);
        return out;
    }

    public boolean method_8501(class_2338 pos, class_2680 state, int flags) {
        blocks.put(pos, state);
        return true;
    }

    public void setBlockEntity(class_2338 pos, class_2586 entity) {
        blockEntities.put(pos, entity);
    }
}
