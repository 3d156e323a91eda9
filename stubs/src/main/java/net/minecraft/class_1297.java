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

    /** Facing, in degrees (0 = south, 90 = west). */
    public float yaw;

    public float method_36454() { return yaw; }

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

    /** Whether the entity is in water: the block at its position is water. */
    public boolean method_5799() {
        return world != null && world.method_8320(new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)))
                .method_26204().toString().equals("minecraft:water");
    }

    /** The entity's id across the network. */
    public java.util.UUID uuid = java.util.UUID.randomUUID();

    public java.util.UUID method_5667() { return uuid; }

    /** The name shown over it; empty when it has none. */
    public String name = "";

    public class_2561 method_5476() { return class_2561.method_43470(name); }

    /** What kind of entity it is. */
    public class_1299<?> type;

    public class_1299<?> method_5864() { return type; }

    public boolean method_31481() { return removed; }

    public float height = 1.8f;

    public float method_17682() { return height; }

    public boolean sneaking;

    public boolean method_5715() { return sneaking; }

    public float pitch, headYaw;
    public boolean onGround = true;
    public boolean field_5976;

    public float method_36455() { return pitch; }
    public void method_36456(float yaw) { this.yaw = yaw; }
    public void method_36457(float pitch) { this.pitch = pitch; }
    public void method_5847(float headYaw) { this.headYaw = headYaw; }
    public boolean method_24828() { return onGround; }
    public double method_23320() { return y + height * 0.85; }
    public class_243 method_19538() { return new class_243(x, y, z); }
}
