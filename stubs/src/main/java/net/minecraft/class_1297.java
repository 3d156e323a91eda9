// Stand-in for Minecraft's class_1297 (entity): an id, a position and a 0.6x1.8 box.
package net.minecraft;

import java.util.concurrent.atomic.AtomicInteger;

public class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    public double x, y, z;
    /** Set when the entity is gone from the world. */
    public boolean removed;

    public int method_5628() { return id; }

    public double method_23317() { return x; }

    public double method_23318() { return y; }

    public double method_23321() { return z; }

    public class_238 method_5829() {
        return new class_238(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    public boolean method_5805() { return !removed; }

    /** Air supply in ticks (300 = full), as the game's breath meter counts it. */
    public int air = 300;

    public int method_5669() { return air; }

    public int method_5748() { return 300; }

    /** The entity's motion per tick. */
    public class_243 velocity = class_243.field_1353;

    public class_243 method_18798() { return velocity; }

    /** The world the entity is in (the host sets it when the entity joins a world). */
    public class_1937 world;

    public class_1937 method_37908() { return world; }
}
