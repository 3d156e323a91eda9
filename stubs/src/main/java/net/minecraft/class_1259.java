// Stand-in for Minecraft's class_1259 (a boss bar): its name and fill.
package net.minecraft;

import java.util.UUID;

public abstract class class_1259 {
    private final UUID uuid;
    protected class_2561 field_5777;
    protected float field_5774;

    /**
     * The game's constructor also takes a colour and a style.
     */
    protected class_1259(UUID uuid, class_2561 name) {
        this.uuid = uuid;
        this.field_5777 = name;
        this.field_5774 = 1f;
    }

    public UUID method_5407() { return uuid; }

    public class_2561 method_5414() { return field_5777; }

    public float method_5412() { return field_5774; }

    public void method_5408(float percent) { this.field_5774 = percent; }
}
